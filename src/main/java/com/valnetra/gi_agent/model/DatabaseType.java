package com.valnetra.gi_agent.model;

/**
 * Renaming a constant changes what name() and valueOf() use. Reordering constants changes
 * ordinal().
 */
public enum DatabaseType {
    GI_LIVE,


    /**
     * Oracle DB Backup is managed by RMAN only
     */
    GI_RMAN,
    GI_RMAN_STANDBY,

    /**
     * Postgres SQL
     */
    PG_GI_LIVE,
    PG_GI_NATIVE_BACKUP,

    /**
     * MSSQL Box (Not RMAN)
     */
    MSSQL_GI_LIVE,
    MSSQL_GI_NATIVE_BACKUP,

    /**
     * Oracle DB Backup
     */

    RDS_ORA_GI_RMAN,
    /**
     * MSSQL BACKUP
     */
    RDS_MSSQL_GI_BACKUP,
    /**
     * MSSQL AZURE BACKUP
     */
    AZURE_MSSQL_GI_BACKUP,

    /**
     * MySql Xtrabackup
     */
    MYSQL_GI_XTRA_BACKUP,

    /**
     * Mysql RDS
     */
    RDS_MYSQL_GI;


}
