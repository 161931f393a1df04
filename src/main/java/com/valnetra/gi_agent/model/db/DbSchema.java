package com.valnetra.gi_agent.model.db;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.Getter;

/**
 * A schema: its tables and its triggers, functions, procedures and views. Filled from several
 * threads at once.
 */
@Getter
public class DbSchema {
    private final String name;
    private final Set<DbTable> tables;
    private final Set<DbSqlBasedObject> sqlBasedObjects;

    public DbSchema(String name, Set<DbTable> tables, Set<DbSqlBasedObject> sqlBasedObjects) {
        this.name = name;
        this.tables = Collections.synchronizedSet(tables);
        this.sqlBasedObjects = Collections.synchronizedSet(sqlBasedObjects);
    }

    public void addTable(DbTable table) {
        tables.add(table);
    }

    public void addSqlBasedObjects(Collection<DbSqlBasedObject> objects) {
        sqlBasedObjects.addAll(objects);
    }
}
