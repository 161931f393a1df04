/*
 * Pairs each vendor with a JDBC URL template and a trivial query for checking a connection. The
 * template's arguments go in host, port, database-name order, with %d needing an integer port. For
 * example, ORACLE with db1, 1521 and ORCL gives jdbc:oracle:thin:@//db1:1521/ORCL.
 */
package com.valnetra.gi_agent.model;

public enum DbVendor {


    /**
     * Oracle needs FROM dual for a constant SELECT; the other two vendors accept a bare SELECT.
     */
    ORACLE("jdbc:oracle:thin:@//%s:%d/%s", "SELECT 1 AS dummy_column FROM dual"),
    POSTGRES("jdbc:postgresql://%s:%d/%s", "SELECT 1 AS dummy_column"),
    MSSQL("jdbc:sqlserver://%s:%d;databaseName=%s", "SELECT 1 AS dummy_column");

    private final String jdbcUrlTemplate;
    private final String validationSql;

    DbVendor(String jdbcUrlTemplate, String validationSql) {
        this.jdbcUrlTemplate = jdbcUrlTemplate;
        this.validationSql = validationSql;

    }

    public String getJdbcUrlTemplate() {
        return jdbcUrlTemplate;
    }

    public String getValidationSql() {
        return validationSql;
    }

}
