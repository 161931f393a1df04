/*
 * Names the SQL Server instance and database that a restart request targets.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

@Data
public class MssqlRestartDbConfiguration {
    /**
     * Both names must hold a character other than whitespace.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String instanceName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String databaseName;
}
