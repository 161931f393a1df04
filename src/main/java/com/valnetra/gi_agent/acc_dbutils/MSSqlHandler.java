/*
 * SQL Server setup of the shared catalogue reader: the driver, a URL filled with host, port and
 * database name, and sys catalogue queries that replace the INFORMATION_SCHEMA defaults for
 * schemas, foreign keys, indexes, triggers, routines and views. Tables, columns, primary and
 * unique keys keep the base-class queries, and every query keeps the parameter order the base
 * class binds.
 */
package com.valnetra.gi_agent.acc_dbutils;

/**
 * SQL Server catalogue queries; the server certificate is trusted as with Invoke-Sqlcmd
 * -TrustServerCertificate.
 */
public class MSSqlHandler extends DataSourceHandler {

    public MSSqlHandler(DataSourceRecord dataSourceRecord) {
        super(dataSourceRecord, "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://%s:%d;databaseName=%s;trustServerCertificate=true");
        // schema_id below 16384 leaves out the schemas of the fixed database roles, and the named
        // system schemas are dropped too.
        schemasSql = "SELECT name FROM sys.schemas WHERE schema_id < 16384 AND name NOT IN ('sys', 'INFORMATION_SCHEMA', 'guest') ORDER BY name";
        // One row per column pair; ordering by constraint_column_id keeps columns and referenced
        // columns in step, since the base class appends both lists row by row.
        foreignKeysSql = "SELECT fk.name, c.name, SCHEMA_NAME(rt.schema_id), rt.name, rc.name FROM sys.foreign_keys fk "
                + "JOIN sys.foreign_key_columns fkc ON fkc.constraint_object_id = fk.object_id "
                + "JOIN sys.tables t ON t.object_id = fk.parent_object_id "
                + "JOIN sys.columns c ON c.object_id = fkc.parent_object_id AND c.column_id = fkc.parent_column_id "
                + "JOIN sys.tables rt ON rt.object_id = fk.referenced_object_id "
                + "JOIN sys.columns rc ON rc.object_id = fkc.referenced_object_id AND rc.column_id = fkc.referenced_column_id "
                + "WHERE SCHEMA_NAME(t.schema_id) = ? AND t.name = ? AND fk.is_disabled = 0 ORDER BY fk.name, fkc.constraint_column_id";
        // type 0 is a heap, so type > 0 drops it; indexes behind a primary key or unique
        // constraint are excluded because those come from keysSql.
        indexesSql = "SELECT i.name, c.name FROM sys.indexes i JOIN sys.tables t ON t.object_id = i.object_id "
                + "JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id "
                + "JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id "
                + "WHERE SCHEMA_NAME(t.schema_id) = ? AND t.name = ? AND i.is_primary_key = 0 AND i.is_unique_constraint = 0 "
                + "AND i.is_disabled = 0 AND i.type > 0 ORDER BY i.name, ic.index_column_id";
        triggersSql = "SELECT t.name, tr.name, m.definition FROM sys.triggers tr JOIN sys.tables t ON t.object_id = tr.parent_id "
                + "JOIN sys.sql_modules m ON m.object_id = tr.object_id WHERE SCHEMA_NAME(t.schema_id) = ? AND tr.is_disabled = 0";
        // The CASE turns the object type into the word the base class binds: P gives PROCEDURE;
        // FN, IF and TF give FUNCTION; any other type gives NULL and never matches.
        routinesSql = "SELECT o.name, m.definition FROM sys.objects o JOIN sys.sql_modules m ON m.object_id = o.object_id "
                + "WHERE SCHEMA_NAME(o.schema_id) = ? AND CASE WHEN o.type = 'P' THEN 'PROCEDURE' WHEN o.type IN ('FN', 'IF', 'TF') THEN 'FUNCTION' END = ?";
        viewsSql = "SELECT v.name, m.definition FROM sys.views v JOIN sys.sql_modules m ON m.object_id = v.object_id WHERE SCHEMA_NAME(v.schema_id) = ?";
        // With brackets a closing ] in a name is doubled, so a]b is quoted as [a]]b].
        identifierQuotes = "[]";
        // COUNT_BIG returns bigint, so counts past the int range still reach getLong intact.
        rowCountSql = "SELECT COUNT_BIG(*) FROM %s.%s";
    }
}
