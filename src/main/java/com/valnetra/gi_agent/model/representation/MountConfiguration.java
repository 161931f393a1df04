/*
 * Describes a network share to mount: a validated IPv4 address, a source path and a target path,
 * plus optional storage type and credentials. buildSource combines ip and source into a remote
 * path that depends on the operating system, and normaliseData trims both paths. storagePassword
 * is reported as sensitive data so that it can be masked. Lombok generates chained accessors, both
 * constructors, and an equals/hashCode that ignores mountOpt.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.SensitiveDataHolder;
import com.valnetra.gi_agent.utils.Utils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.SystemUtils;

@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class MountConfiguration implements SensitiveDataHolder{
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$", message = "invalid ip address")
    private String ip;
    /**
     * The lookahead rejects empty or whitespace-only values, such as "   ".
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String source;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String target;
    /**
     * Left out of equals/hashCode, so two configurations that differ only in mount options compare
     * equal.
     */
    @EqualsAndHashCode.Exclude
    private String mountOpt = "";
    @Size(max = 50)
    private String storageType;
    @Size(max = 255)
    private String iqn;
    @Size(max = 50)
    private String storageUser;
    @Size(max = 255)
    private String storagePassword;
    private String instanceName;
    private long poolFreeSpace;

    public String buildSource() {
        if (SystemUtils.IS_OS_UNIX) {
            return ip + ":" + source;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return MessageFormat.format("{0}{0}{1}{2}", File.separator, ip, source.replaceAll("/", "\\\\"));
        } else {
            throw new IllegalArgumentException(MessageFormat.format("''{0}'' OS is not supported!",
                    System.getProperty("os.name")));
        }
    }

    /**
     * Throws a NullPointerException if source or target is null, so call it only after validation
     * has passed.
     */
    public void normaliseData() {
        source = Utils.removeTrailingSlash(source.trim());
        target = Utils.removeTrailingSlash(target.trim());
    }

    /**
     * Always returns one element, which is null when no storage password was set.
     */
    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(storagePassword);
    }
}
