package com.valnetra.gi_agent.model.db;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * An object defined by SQL text: type TRIGGER, FUNCTION, PROCEDURE or VIEW.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class DbSqlBasedObject {
    private final String name;
    private final String type;
    private final String sql;
}
