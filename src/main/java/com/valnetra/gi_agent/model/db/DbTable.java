package com.valnetra.gi_agent.model.db;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A table with its columns, foreign keys, keys and indexes. Filled from several threads at once.
 */
@Getter
public class DbTable {
    private final String name;
    @Setter
    private long rowCount;
    private final Set<DbColumn> columns = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<DbForeignKey> foreignKeys = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<DbIndex> indices = Collections.synchronizedSet(new LinkedHashSet<>());

    public DbTable(String name) {
        this.name = name;
    }

    public void addColumns(Collection<DbColumn> newColumns) {
        columns.addAll(newColumns);
    }

    public void addForeignKeys(Collection<DbForeignKey> newForeignKeys) {
        foreignKeys.addAll(newForeignKeys);
    }

    /**
     * A null index (a table without primary key) is skipped.
     */
    public void addIndex(DbIndex index) {
        if (index != null) {
            indices.add(index);
        }
    }

    public void addIndices(Collection<DbIndex> newIndices) {
        indices.addAll(newIndices);
    }
}
