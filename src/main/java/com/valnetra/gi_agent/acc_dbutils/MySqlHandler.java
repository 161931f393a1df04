/*
 * MySQL setup of the shared catalogue reader; it keeps the INFORMATION_SCHEMA defaults for tables,
 * columns, keys, routines and views.
 */
package com.valnetra.gi_agent.acc_dbutils;

/**
 * MySQL catalogue queries (Connector/J; MariaDB answers them too). A schema is a MySQL database: the
 * record's dbName when set, else every non-system one.
 */
public class MySqlHandler extends DataSourceHandler {

    public MySqlHandler(DataSourceRecord dataSourceRecord) {
        super(dataSourceRecord, "com.mysql.cj.jdbc.Driver", "jdbc:mysql://%s:%d/%s");
        // AND binds before OR; with no dbName the URL ends in "/", DATABASE() is NULL and the
        // second branch applies.
        schemasSql = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = DATABASE() "
                + "OR DATABASE() IS NULL AND SCHEMA_NAME NOT IN ('mysql', 'information_schema', 'performance_schema', 'sys') ORDER BY SCHEMA_NAME";
        foreignKeysSql = "SELECT CONSTRAINT_NAME, COLUMN_NAME, REFERENCED_TABLE_SCHEMA, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME "
                + "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND REFERENCED_TABLE_NAME IS NOT NULL "
                + "ORDER BY CONSTRAINT_NAME, ORDINAL_POSITION";
        // NON_UNIQUE = 1 leaves out PRIMARY and unique indexes, which keysSql already reports.
        indexesSql = "SELECT INDEX_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.STATISTICS "
                + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND NON_UNIQUE = 1 ORDER BY INDEX_NAME, SEQ_IN_INDEX";
        triggersSql = "SELECT EVENT_OBJECT_TABLE, TRIGGER_NAME, ACTION_STATEMENT FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA = ?";
        // Backticks: a`b is quoted as `a``b`.
        identifierQuotes = "``";
    }
}
