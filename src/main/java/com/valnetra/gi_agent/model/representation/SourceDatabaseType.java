/*
 * Source database kinds, each mapped by toDatabaseType to one of four DataSourceType values.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.acc_dbutils.DataSourceType;

/**
 * Same names as model.DatabaseType.
 */
public enum SourceDatabaseType {
    GI_LIVE,
    GI_RMAN,
    GI_RMAN_STANDBY,
    PG_GI_LIVE,
    PG_GI_NATIVE_BACKUP,
    MSSQL_GI_LIVE,
    MSSQL_GI_NATIVE_BACKUP,
    RDS_ORA_GI_RMAN,
    RDS_MSSQL_GI_BACKUP,
    AZURE_MSSQL_GI_BACKUP,
    MYSQL_GI_XTRA_BACKUP,
    RDS_MYSQL_GI;

    /**
     * The PostgreSQL, MSSQL and MySQL kinds are listed explicitly; GI_LIVE, GI_RMAN,
     * GI_RMAN_STANDBY and RDS_ORA_GI_RMAN fall to the default and map to ORACLE, as would any
     * constant added later without its own case. A null argument throws NullPointerException at
     * the switch.
     */
    public static DataSourceType toDatabaseType(SourceDatabaseType sourceDatabaseType) {
        switch (sourceDatabaseType) {
            case PG_GI_LIVE:
            case PG_GI_NATIVE_BACKUP:
                return DataSourceType.POSTGRESQL;
            case MSSQL_GI_LIVE:
            case MSSQL_GI_NATIVE_BACKUP:
            case RDS_MSSQL_GI_BACKUP:
            case AZURE_MSSQL_GI_BACKUP:
                return DataSourceType.MSSQL;
            case MYSQL_GI_XTRA_BACKUP:
            case RDS_MYSQL_GI:
                return DataSourceType.MYSQL;
            default:
                return DataSourceType.ORACLE;
        }
    }
}
