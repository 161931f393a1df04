/*
 * The constructor takes only the name and the referenced schema and table; both column lists start
 * empty and are filled through their getters.
 */
package com.valnetra.gi_agent.model.db;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A foreign key: columns[i] references referencedColumns[i] of the referenced table.
 */
@Getter
@RequiredArgsConstructor
@EqualsAndHashCode
public class DbForeignKey {
    private final String name;
    private final String referencedSchema;
    private final String referencedTable;
    /**
     * Equality and hash include these lists, so fill them before putting the key in a hash set.
     */
    private final List<String> columns = new ArrayList<>();
    private final List<String> referencedColumns = new ArrayList<>();
}
