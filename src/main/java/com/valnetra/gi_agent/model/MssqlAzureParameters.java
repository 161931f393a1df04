/*
 * Connection fields of an Azure SQL Managed Instance, checked by Bean Validation, plus the storage
 * settings the backup writes to. getSensitiveData hands out the password and SAS token.
 */
package com.valnetra.gi_agent.model;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.ToString;

/**
 * Azure SQL Managed Instance connection and the storage account the backup is written to.
 */
@Data
public class MssqlAzureParameters implements SensitiveDataHolder {
    /**
     * The pattern rejects empty and whitespace-only text: "  " fails, " a" passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String endpoint;

    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String databaseName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String user;

    /**
     * Kept out of the Lombok toString.
     */
    @ToString.Exclude
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String password;

    /**
     * Storage fields are needed by the backup only, not by the connectivity and version checks.
     */
    private String storageAccountName;
    private String blobContainerName;
    @ToString.Exclude
    private String sasToken;
    private long maxTransferBlockSizeBytes;
    private boolean compressedBackup;
    private boolean keepIntermediateInstanceRunning;

    @Override
    public List<String> getSensitiveData() {
        // Both secrets are listed; either may be null, since the storage fields carry no checks.
        return Stream.of(password, sasToken).collect(Collectors.toList());
    }
}
