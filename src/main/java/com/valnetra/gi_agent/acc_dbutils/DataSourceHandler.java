package com.valnetra.gi_agent.acc_dbutils;

import com.valnetra.gi_agent.AgentApp;
import com.valnetra.gi_agent.conf.DbConnectionPoolProperties;
import com.valnetra.gi_agent.model.db.DbColumn;
import com.valnetra.gi_agent.model.db.DbForeignKey;
import com.valnetra.gi_agent.model.db.DbIndex;
import com.valnetra.gi_agent.model.db.DbSqlBasedObject;
import com.valnetra.gi_agent.model.db.DbTable;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads catalogue metadata of a database over a HikariCP pool; size and server time are Oracle's. Subclasses
 * give the driver, the URL form and the vendor catalogue SQL; the defaults below use
 * INFORMATION_SCHEMA. Every query takes its values as JDBC parameters. Methods may be called from
 * several threads once initDataSource has returned; failures are thrown as AccException.
 */
public abstract class DataSourceHandler {

    protected final DataSourceRecord dataSourceRecord;
    private final String driverClassName;
    /**
     * String.format pattern with host, port and database name.
     */
    private final String urlFormat;
    private HikariDataSource dataSource;

    /**
     * () → schema name.
     */
    protected String schemasSql;
    /**
     * (schema) → table name.
     */
    protected String tablesSql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME";
    /**
     * (schema, table) → column name, data type, nullable as 1/0.
     */
    protected String columnsSql = "SELECT COLUMN_NAME, DATA_TYPE, CASE WHEN IS_NULLABLE = 'YES' THEN 1 ELSE 0 END FROM INFORMATION_SCHEMA.COLUMNS "
            + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
    /**
     * (schema, table) → key name, column, referenced schema, referenced table, referenced column;
     * ordered by key name and position.
     */
    protected String foreignKeysSql;
    /**
     * (schema, table, 'PRIMARY KEY' or 'UNIQUE') → constraint name, column; ordered by name and
     * position.
     */
    protected String keysSql = "SELECT tc.CONSTRAINT_NAME, kcu.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc "
            + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu ON kcu.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND kcu.CONSTRAINT_NAME = tc.CONSTRAINT_NAME "
            + "AND kcu.TABLE_SCHEMA = tc.TABLE_SCHEMA AND kcu.TABLE_NAME = tc.TABLE_NAME "
            + "WHERE tc.TABLE_SCHEMA = ? AND tc.TABLE_NAME = ? AND tc.CONSTRAINT_TYPE = ? ORDER BY tc.CONSTRAINT_NAME, kcu.ORDINAL_POSITION";
    /**
     * (schema, table) → index name, column of the indexes that back no primary key or unique
     * constraint; ordered by name and position.
     */
    protected String indexesSql;
    /**
     * (schema) → table, trigger name, definition of the enabled triggers.
     */
    protected String triggersSql;
    /**
     * (schema, 'FUNCTION' or 'PROCEDURE') → name, definition.
     */
    protected String routinesSql = "SELECT ROUTINE_NAME, ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = ?";
    /**
     * (schema) → view name, definition.
     */
    protected String viewsSql = "SELECT TABLE_NAME, VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ?";
    /**
     * Opening and closing identifier quote; a closing quote inside a name is doubled.
     */
    protected String identifierQuotes = "\"\"";
    /**
     * (quoted schema, quoted table) → exact row count.
     */
    protected String rowCountSql = "SELECT COUNT(*) FROM %s.%s";

    protected DataSourceHandler(DataSourceRecord dataSourceRecord, String driverClassName, String urlFormat) {
        this.dataSourceRecord = dataSourceRecord;
        this.driverClassName = driverClassName;
        this.urlFormat = urlFormat;
    }

    /**
     * Opens the pool: at most poolSize connections, capped by the dbConnectionPool size configured
     * for this type (else its defaultPoolSize); timeoutMs is the wait for a connection.
     */
    public void initDataSource(int poolSize) {
        DatabaseConnectionParameters parameters = dataSourceRecord.getDbParameters();
        DbConnectionPoolProperties pool = AgentApp.getConfiguration().getDbConnectionPoolProperties();
        int maxPoolSize = CollectionUtils.emptyIfNull(pool.getDbPoolSize()).stream()
                .filter(size -> size.getDbType() == dataSourceRecord.getDataSourceType())
                .findFirst()
                .map(size -> NumberUtils.toInt(size.getPoolSize(), pool.getDefaultPoolSize()))
                .orElse(pool.getDefaultPoolSize());
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(driverClassName);
        config.setJdbcUrl(String.format(urlFormat, parameters.getHost(), parameters.getPort(), StringUtils.defaultString(parameters.getDbName())));
        config.setUsername(parameters.getUsername());
        config.setPassword(parameters.getPassword());
        config.setConnectionTimeout(pool.getTimeoutMs());
        config.setMaximumPoolSize(Math.min(poolSize, maxPoolSize));
        try {
            dataSource = new HikariDataSource(config);
        } catch (RuntimeException e) {
            throw new AccException(e.getMessage(), e);
        }
    }

    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    public List<String> getSchemas() {
        return query(schemasSql, rs -> rs.getString(1));
    }

    public List<DbTable> getAllTablesInSchemas(List<String> schemas) {
        List<DbTable> tables = new ArrayList<>();
        for (String schema : schemas) {
            tables.addAll(query(tablesSql, rs -> new DbTable(rs.getString(1)), schema));
        }
        return tables;
    }

    public List<DbColumn> getColumnsInTable(String schema, String table) {
        return query(columnsSql, rs -> new DbColumn(rs.getString(1), rs.getString(2), rs.getBoolean(3)), schema, table);
    }

    public Collection<DbForeignKey> getEnabledForeignKeysInTable(String schema, String table) {
        Map<String, DbForeignKey> keys = new LinkedHashMap<>();
        query(foreignKeysSql, rs -> {
            String name = rs.getString(1);
            String referencedSchema = rs.getString(3);
            String referencedTable = rs.getString(4);
            DbForeignKey key = keys.computeIfAbsent(name, n -> new DbForeignKey(n, referencedSchema, referencedTable));
            key.getColumns().add(rs.getString(2));
            return key.getReferencedColumns().add(rs.getString(5));
        }, schema, table);
        return keys.values();
    }

    /**
     * @return the primary key, or null when the table has none
     */
    public DbIndex getEnabledPrimaryKey(String schema, String table) {
        return indexes(keysSql, "PRIMARY KEY", schema, table, "PRIMARY KEY").stream().findFirst().orElse(null);
    }

    public Collection<DbIndex> getEnabledUniqueConstraints(String schema, String table) {
        return indexes(keysSql, "UNIQUE", schema, table, "UNIQUE");
    }

    public Collection<DbIndex> getEnabledIndexes(String schema, String table) {
        return indexes(indexesSql, "INDEX", schema, table);
    }

    /**
     * @return the enabled triggers by table name
     */
    public Map<String, Set<DbSqlBasedObject>> getEnabledTriggersInSchema(String schema) {
        Map<String, Set<DbSqlBasedObject>> triggers = new LinkedHashMap<>();
        query(triggersSql, rs -> {
            String table = rs.getString(1);
            return triggers.computeIfAbsent(table, t -> new LinkedHashSet<>()).add(new DbSqlBasedObject(rs.getString(2), "TRIGGER", rs.getString(3)));
        }, schema);
        return triggers;
    }

    public List<DbSqlBasedObject> getFunctionsInSchema(String schema) {
        return sqlBasedObjects(routinesSql, "FUNCTION", schema, "FUNCTION");
    }

    public List<DbSqlBasedObject> getProceduresInSchema(String schema) {
        return sqlBasedObjects(routinesSql, "PROCEDURE", schema, "PROCEDURE");
    }

    public List<DbSqlBasedObject> getViewsInSchema(String schema) {
        return sqlBasedObjects(viewsSql, "VIEW", schema);
    }

    /**
     * @param tableNames unused: the only caller passes null, and every table of the schema is counted
     * @return exact row counts by table name
     */
    public Map<String, Long> getAllTablesRowsCount(String schema, List<String> tableNames) {
        Map<String, Long> rowCounts = new HashMap<>();
        for (DbTable table : getAllTablesInSchemas(List.of(schema))) {
            String sql = String.format(rowCountSql, quote(schema), quote(table.getName()));
            rowCounts.put(table.getName(), query(sql, rs -> rs.getLong(1)).get(0));
        }
        return rowCounts;
    }

    /**
     * @return the database size in bytes; read for Oracle sources only
     */
    public long getDbSize() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the server time; read for Oracle sources only
     */
    public Timestamp getTimestamp() {
        throw new UnsupportedOperationException();
    }

    private String quote(String identifier) {
        String close = identifierQuotes.substring(1);
        return identifierQuotes.charAt(0) + identifier.replace(close, close + close) + close;
    }

    private List<DbSqlBasedObject> sqlBasedObjects(String sql, String type, Object... parameters) {
        return query(sql, rs -> new DbSqlBasedObject(rs.getString(1), type, rs.getString(2)), parameters);
    }

    /**
     * Builds one index per name from rows (name, column).
     */
    private Collection<DbIndex> indexes(String sql, String type, Object... parameters) {
        Map<String, DbIndex> indexes = new LinkedHashMap<>();
        query(sql, rs -> {
            String name = rs.getString(1);
            return indexes.computeIfAbsent(name, n -> new DbIndex(n, type)).getColumns().add(rs.getString(2));
        }, parameters);
        return indexes.values();
    }

    protected <T> List<T> query(String sql, RowMapper<T> mapper, Object... parameters) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<T> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.map(rs));
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new AccException(e.getMessage(), e);
        }
    }

    protected interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
