/*
 * Lists the volume kinds as constants. isStandby checks whether a Configuration's volume type
 * string names the standby constant.
 */
package com.valnetra.gi_agent.enums;

import com.valnetra.gi_agent.model.Configuration;

public enum VolumeType {
    VDB, GI_LIVE, GI_RMAN, GI_RMAN_STANDBY,
    CLONE, DUPLICATE, MSSQL_GI_LIVE, MSSQL_GI_NATIVE_BACKUP, AZURE_MSSQL_GI_BACKUP,
    RDS_ORA_GI_RMAN, // RDS: Oracle
    RDS_MSSQL_GI_BACKUP, // RDS: Ms Sql
    MYSQL_GI_XTRA_BACKUP, RDS_MYSQL_GI, // MySQL, RDS: MySQL
    PG_GI_NATIVE_BACKUP, // PostgreSQL
    ;

    public static boolean isStandby(Configuration configuration) {
        // Compares by constant name, so a null volume type gives false, while a null configuration
        // throws NullPointerException.
        return GI_RMAN_STANDBY.name().equals(configuration.getVolumeType());
    }
}
