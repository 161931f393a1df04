/*
 * Request model for activating a live Oracle database. The four Oracle and OS identity strings
 * must be non-blank. The remaining connection fields are optional. getSensitiveData exposes
 * dbPassword.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.SensitiveDataHolder;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ActivateLiveDBOracleVariables implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleBase;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleHome;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleSid;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;
    /**
     * The fields from here down have no constraints, so null or blank values pass validation.
     */
    private String liveTargetPath;
    private String dbPassword;
    private String service;
    /**
     * A primitive, so it is 0 rather than null when not supplied.
     */
    private int port;
    private String instanceName;

    @Override
    public List<String> getSensitiveData() {
        // Holds exactly one entry, null when dbPassword is unset.
        return Collections.singletonList(dbPassword);
    }
}
