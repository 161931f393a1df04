/*
 * Maps a record's data source type to one of four handlers (MySQL, PostgreSQL, Oracle, MSSQL),
 * each constructed from that same record.
 */
package com.valnetra.gi_agent.acc_dbutils;

import java.text.MessageFormat;

/**
 * Creates {@link DataSourceHandler} based on the provided {@link DataSourceRecord}
 */
public class DataSourceHandlerFactory {

    public static DataSourceHandler createHandler(DataSourceRecord dataSourceRecord) {
        DataSourceType dataSourceType = dataSourceRecord.getDataSourceType();
        switch (dataSourceType) {
            case MYSQL:
                return new MySqlHandler(dataSourceRecord);
            case POSTGRESQL:
                return new PostgreSqlHandler(dataSourceRecord);
            case ORACLE:
                return new OracleHandler(dataSourceRecord);
            case MSSQL:
                return new MSSqlHandler(dataSourceRecord);
            default:
                // Every other type ends here, including MARIADB, H2, DB2, SAP_HANA, MONGODB and
                // the file types; a null type fails earlier, because switching on a null enum
                // throws NullPointerException.
                throw new UnsupportedOperationException(MessageFormat.format("The Database type ''{0}'' is not supported", dataSourceType));
        }
    }

    private DataSourceHandlerFactory() {
    }
}
