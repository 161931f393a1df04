/*
 * Request model for activating a live MS SQL database from a storage host. Bean Validation checks
 * the fields. buildFullSourcePath joins zfsIp and sourcePath into a Windows network path.
 * getSensitiveData exposes storagePassword through SensitiveDataHolder.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.DatabaseType;
import com.valnetra.gi_agent.model.MssqlAzureParameters;
import com.valnetra.gi_agent.model.SensitiveDataHolder;
import com.valnetra.gi_agent.validaton.BelongsToEnum;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.SystemUtils;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ActivateLiveDBMsSqlVariables implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$",
            message = "invalid ip address")
    private String zfsIp;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String sourcePath;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbName;

    /**
     * Kept as a String, but BelongsToEnum limits it to DatabaseType member names.
     */
    @NotBlank
    @BelongsToEnum(enumClass = DatabaseType.class, message = "Must be a member of SourceDatabaseType")
    private String type;

    @Size(max = 50)
    private String storageType;

    @Size(max = 255)
    private String iqn;

    @Size(max = 50)
    private String storageUser;

    @Size(max = 255)
    private String storagePassword;

    @Size(max = 255)
    private String instanceName;

    @NotNull(message = "should not be empty.")
    private MssqlAzureParameters mssqlAzureParameters;

    @Valid
    private MountConfiguration mountConfiguration;

    public String buildFullSourcePath() throws AgentException {
        if (SystemUtils.IS_OS_WINDOWS) {
            return MessageFormat.format("{0}{0}{1}{2}", File.separator, zfsIp, sourcePath.replaceAll("/","\\\\"));
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    @Override
    public List<String> getSensitiveData() {
        // Always one element, which is null if no storage password was set.
        return Collections.singletonList(storagePassword);
    }
}
