/*
 * PostgreSQL setup of the shared catalogue reader, reading pg_catalog for schemas, foreign keys,
 * indexes and triggers and keeping the INFORMATION_SCHEMA defaults for the rest.
 */
package com.valnetra.gi_agent.acc_dbutils;

/**
 * PostgreSQL catalogue queries.
 */
public class PostgreSqlHandler extends DataSourceHandler {

    public PostgreSqlHandler(DataSourceRecord dataSourceRecord) {
        super(dataSourceRecord, "org.postgresql.Driver", "jdbc:postgresql://%s:%d/%s");
        // The Java string yields pg\_%, where \_ is a literal underscore, so pg_catalog, pg_toast
        // and the like are dropped.
        schemasSql = "SELECT nspname FROM pg_namespace WHERE nspname <> 'information_schema' AND nspname NOT LIKE 'pg\\_%' ORDER BY nspname";
        // unnest walks conkey and confkey side by side with ordinality, pairing each column with
        // its referenced column in key order.
        foreignKeysSql = "SELECT c.conname, a.attname, rn.nspname, rt.relname, ra.attname FROM pg_constraint c "
                + "JOIN pg_class t ON t.oid = c.conrelid JOIN pg_namespace n ON n.oid = t.relnamespace "
                + "JOIN pg_class rt ON rt.oid = c.confrelid JOIN pg_namespace rn ON rn.oid = rt.relnamespace "
                + "CROSS JOIN unnest(c.conkey, c.confkey) WITH ORDINALITY k(attnum, refattnum, ord) "
                + "JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.attnum "
                + "JOIN pg_attribute ra ON ra.attrelid = c.confrelid AND ra.attnum = k.refattnum "
                + "WHERE c.contype = 'f' AND n.nspname = ? AND t.relname = ? ORDER BY c.conname, k.ord";
        // pg_get_indexdef with a column number returns that column's name or expression; the
        // series runs over indnatts, so INCLUDE columns appear too.
        indexesSql = "SELECT i.relname, pg_get_indexdef(x.indexrelid, k.n, true) FROM pg_index x "
                + "JOIN pg_class i ON i.oid = x.indexrelid JOIN pg_class t ON t.oid = x.indrelid JOIN pg_namespace n ON n.oid = t.relnamespace "
                + "CROSS JOIN generate_series(1, x.indnatts) k(n) "
                + "WHERE n.nspname = ? AND t.relname = ? AND x.indisvalid "
                + "AND NOT EXISTS (SELECT 1 FROM pg_constraint c WHERE c.conindid = x.indexrelid AND c.contype IN ('p', 'u')) ORDER BY i.relname, k.n";
        // tgisinternal drops the triggers that enforce constraints, and tgenabled D is a disabled
        // trigger.
        triggersSql = "SELECT c.relname, t.tgname, pg_get_triggerdef(t.oid) FROM pg_trigger t "
                + "JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace "
                + "WHERE n.nspname = ? AND NOT t.tgisinternal AND t.tgenabled <> 'D'";
    }
}
