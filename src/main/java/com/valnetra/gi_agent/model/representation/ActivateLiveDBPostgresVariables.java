/*
 * Holds the settings for a Postgres live-database activation, checked by bean validation
 * annotations. It reports its database password as the sensitive value. Lombok generates chaining
 * setters, getters and both constructors.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.SensitiveDataHolder;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ActivateLiveDBPostgresVariables implements SensitiveDataHolder {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;
    /**
     * The default "" fails this pattern, so a real value must be set before validation passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbHomeDir="";
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbVersion;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String sourcePath;
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    @Size(min = 1, max = 50)
    private String dbUser;
    @Size(min = 1, max = 50)
    private String dbPassword;
    private String clusterName;


    @Override
    public List<String> getSensitiveData() {
        // The list always holds exactly one element, even when dbPassword is null.
        return Collections.singletonList(dbPassword);
    }
}
