/*
 * One database found in a backup folder, with its name, version and size in megabytes. Each field
 * is marked required, and Lombok supplies chained accessors.
 */
package com.valnetra.gi_agent.model.representation;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class MssqlBackupFolderDatabaseListResponse {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String databaseName;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String databaseVersion;
    /**
     * The size is stored in megabytes as a boxed Long, so it stays null until it is set.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private Long databaseSizeMb;
}
