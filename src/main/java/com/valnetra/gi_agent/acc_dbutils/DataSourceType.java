/*
 * Lists every supported source kind, both databases and files, with a case-sensitive name lookup
 * and classification helpers. The helpers overlap: MONGODB counts as a database but not as SQL,
 * and a null type counts as a database because it is not a file type.
 */
package com.valnetra.gi_agent.acc_dbutils;

public enum DataSourceType {
    H2_IN_MEMORY,
    ORACLE,
    DB2_LUW,
    DB2_ZOS,
    POSTGRESQL,
    MSSQL,
    MYSQL,
    MARIADB,
    SAP_HANA,
    MONGODB,

    CSV,
    FIXED_SIZE_FILE,
    EXCEL;


    /**
     * Matches the exact constant name, so "mysql" or null returns null instead of throwing as
     * valueOf would.
     */
    public static DataSourceType fromString(String text) {
        for (DataSourceType b : DataSourceType.values()) {
            if (b.name().equals(text)) {
                return b;
            }
        }
        return null;
    }


    public static boolean isDatabaseType(DataSourceType dataSourceType) {
        return !isFileType(dataSourceType);
    }


    public static boolean isFileType(DataSourceType dataSourceType) {

        return dataSourceType == CSV ||
                dataSourceType == FIXED_SIZE_FILE ||
                dataSourceType == EXCEL;
    }

    public static boolean isNoSQLType(DataSourceType dataSourceType) {
        return dataSourceType == MONGODB;
    }

    /**
     * True for H2, Oracle, both DB2 kinds, PostgreSQL, MSSQL, SAP HANA and the MySQL family;
     * MONGODB, the file types and null give false.
     */
    public static boolean isSQLType(DataSourceType dataSourceType) {
        return dataSourceType == H2_IN_MEMORY ||
                dataSourceType == ORACLE ||
                dataSourceType == DB2_LUW ||
                dataSourceType == DB2_ZOS ||
                dataSourceType == POSTGRESQL ||
                dataSourceType == MSSQL ||
                isMySqlFamily(dataSourceType) ||
                dataSourceType == SAP_HANA;
    }

    public static boolean isMySqlFamily(DataSourceType dataSourceType) {
        return dataSourceType == MYSQL ||
                dataSourceType == MARIADB;
    }

}
