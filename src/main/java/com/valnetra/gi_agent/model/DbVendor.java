package com.valnetra.gi_agent.model;

public enum DbVendor {


    ORACLE("jdbc:oracle:thin:@//%s:%d/%s", "SELECT 1 AS dummy_column FROM dual"),
    POSTGRES("jdbc:postgresql://%s:%d/%s", "SELECT 1 AS dummy_column"),
    MSSQL("jdbc:sqlserver://%s:%d;databaseName=%s", "SELECT 1 AS dummy_column");

    private final String jdbcUtrTemplate;
    private final String validationSql;

    DbVendor(String jdbcUtrTemplate, String validationSql) {
        this.jdbcUtrTemplate = jdbcUtrTemplate;
        this.validationSql = validationSql;

    }

    public String getJdbcUtrTemplate() {
        return jdbcUtrTemplate;
    }

    public String getValidationSql() {
        return validationSql;
    }

}
