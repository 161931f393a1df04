/*
 * Column name, data type and nullability; equality covers all three, so identical columns collapse
 * in a set.
 */
package com.valnetra.gi_agent.model.db;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class DbColumn {
    private final String name;
    private final String dataType;
    private final boolean nullable;
}
