/*
 * Carries the variables for a live-database activation in three optional per-engine groups. It
 * turns whichever group is present into a DbVersionRequest and gathers the sensitive values of all
 * groups into one list. Lombok supplies accessors, chaining setters and constructors.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.DatabaseType;
import com.valnetra.gi_agent.model.SensitiveDataHolder;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ActivateLiveDBRequest implements SensitiveDataHolder{
    private ActivateLiveDBPostgresVariables postgresVariables;
    private ActivateLiveDBMsSqlVariables msSqlVariables;
private ActivateLiveDBOracleVariables oracleVariables;

    /**
     * Checks Postgres first, then Oracle, then MSSQL, so if several groups are set the earliest
     * wins. The Postgres branch passes the positional arguments below with the final flag true.
     */
    public DbVersionRequest toDbVersionRequest() {
        if (postgresVariables != null) {
            return new DbVersionRequest(
                    DatabaseType.PG_GI_LIVE.name(),
                    postgresVariables.getOsUser(),
                    postgresVariables.getDbHomeDir(),
                    null,
                    postgresVariables.getDbPassword(),
                    postgresVariables.getPort(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true
            );
        }
        // Oracle passes osUser in both the second and fourth positions and ends with the flag
        // false.
        if(oracleVariables != null){
            return new DbVersionRequest(
                    DatabaseType.GI_LIVE.name(),
                    oracleVariables.getOsUser(),
                    oracleVariables.getOracleHome(),
                    oracleVariables.getOsUser(),
                    oracleVariables.getDbPassword(),
                    oracleVariables.getPort(),
                    oracleVariables.getService(),
                    oracleVariables.getInstanceName(),
                    null,null,null,
                    null,
                    null,
                    false
            );
        }
        // MSSQL uses the empty constructor and sets only the database type and instance name;
        // every other field keeps its default.
        if (msSqlVariables != null) {
            return new DbVersionRequest()
                    .setDatabaseType(DatabaseType.MSSQL_GI_LIVE.name())
                    .setInstanceName(msSqlVariables.getInstanceName());
        }
        // With no group set the caller receives null.
        return null;
    }

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        return Stream.of(
                        SensitiveDataHolder.safeExtract(postgresVariables),
                        SensitiveDataHolder.safeExtract(msSqlVariables),
                        SensitiveDataHolder.safeExtract(oracleVariables)
                ).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
