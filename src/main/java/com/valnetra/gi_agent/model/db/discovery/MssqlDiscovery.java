package com.valnetra.gi_agent.model.db.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A database found by the MSSQL discovery script: name, version, size in MB.
 */
@Data
@AllArgsConstructor
public class MssqlDiscovery {
    private String databaseName;
    private String databaseVersion;
    private long databaseSizeMb;
}
