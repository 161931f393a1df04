/*
 * Request settings for stopping an MSSQL database: instance and database names are required and
 * must not be blank, while dropDatabase and the GI id are optional.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MssqlStopDbConfiguration {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String instanceName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String databaseName;

    /**
     * Primitive, so an absent value reads as false.
     */
    private boolean dropDatabase;

    /**
     * Optional: when set, the backup tables' rows of this GI id are deleted too.
     */
    private String clearBackupTablesForGiId;
}
