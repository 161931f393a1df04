/*
 * Names the intermediate database in an MSSQL configuration; dbName must be non-null, while
 * sourceDbName is optional and unchecked, and equality compares both fields.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class MssqlIntermediateDbConfiguration {
    @NotNull(message = "should not be empty.")
    private String dbName;

    private String sourceDbName;
}
