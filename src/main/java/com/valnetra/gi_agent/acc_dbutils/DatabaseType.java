/*
 * Eight database kinds; unlike DataSourceType, there is no H2, MariaDB or file kind, and
 * fromString returns null for an unknown or null name.
 */
package com.valnetra.gi_agent.acc_dbutils;

public enum DatabaseType {
    DB2_LUW,
    DB2_ZOS,
    MONGODB,
    MSSQL,
    MYSQL,
    ORACLE,
    POSTGRESQL,
    SAP_HANA;

    public static DatabaseType fromString(String text) {
        for (DatabaseType b : DatabaseType.values()) {
            if (b.name().equals(text)) {
                return b;
            }
        }
        return null;
    }
}
