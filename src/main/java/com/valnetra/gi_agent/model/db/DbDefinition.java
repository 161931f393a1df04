/*
 * Names a database and keeps the caller's schema set, which addSchema writes into directly.
 */
package com.valnetra.gi_agent.model.db;

import java.util.Set;

import lombok.Getter;

/**
 * Metadata of one database: its schemas.
 */
@Getter
public class DbDefinition {
    private final String dbName;
    private final Set<DbSchema> schemas;

    public DbDefinition(String dbName, Set<DbSchema> schemas) {
        this.dbName = dbName;
        this.schemas = schemas;
    }

    /**
     * The set passed to the constructor must be mutable for this to succeed.
     */
    public void addSchema(DbSchema schema) {
        schemas.add(schema);
    }
}
