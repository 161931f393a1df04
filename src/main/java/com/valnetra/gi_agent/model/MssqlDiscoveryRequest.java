/*
 * Carries the input of an MSSQL discovery call; validation fails unless instanceName,
 * backupLocation and clientRequestId contain a non-blank character and both flags are present.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class MssqlDiscoveryRequest {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String instanceName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String backupLocation;

    private String backupLogin;

    private String backupPassword;

    @NotNull(message = "should not be empty.")
    private Boolean isLocalBackupFolder;

    @NotNull(message = "should not be empty.")
    private Boolean isCopyOnly;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String clientRequestId;
}
