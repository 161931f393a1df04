/*
 * Oracle setup of the shared catalogue reader, plus the three reads that only this type answers:
 * database size, server time and block change tracking. The constructor replaces every catalogue
 * query, reading all_* dictionary views by owner, and the extra methods go through the inherited
 * query, so initDataSource must have opened the pool first. getDbSize builds its SQL at call time
 * from the PDB names of the record.
 */
package com.valnetra.gi_agent.acc_dbutils;

import com.valnetra.gi_agent.model.representation.OraclePdb;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Oracle catalogue queries (thin driver, service name in dbName). A schema is a user that Oracle
 * does not maintain; SQL definitions come from DBMS_METADATA.
 */
public class OracleHandler extends DataSourceHandler {

    /**
     * Datafiles, tempfiles, online redo logs and control files; %s filters the first two by
     * container.
     */
    private static final String DB_SIZE_SQL = "SELECT SUM(bytes) FROM (SELECT COALESCE(bytes, 0) AS bytes FROM v$datafile%1$s "
            + "UNION ALL SELECT COALESCE(bytes, 0) AS bytes FROM v$tempfile%1$s UNION ALL SELECT bytes FROM v$log "
            + "UNION ALL SELECT block_size * file_size_blks AS bytes FROM v$controlfile)";

    public OracleHandler(DataSourceRecord dataSourceRecord) {
        // The thin URL takes host, port and service name as //host:port/service.
        super(dataSourceRecord, "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@//%s:%d/%s");
        schemasSql = "SELECT username FROM all_users WHERE oracle_maintained = 'N' ORDER BY username";
        // IOT overflow and nested table storage tables cannot be queried on their own
        tablesSql = "SELECT table_name FROM all_tables WHERE owner = ? AND dropped = 'NO' AND NVL(iot_type, 'IOT') = 'IOT' AND nested = 'NO' ORDER BY table_name";
        // column_id keeps the table's column order; nullable Y maps to 1, which getBoolean reads
        // as true.
        columnsSql = "SELECT column_name, data_type, CASE WHEN nullable = 'Y' THEN 1 ELSE 0 END FROM all_tab_columns "
                + "WHERE owner = ? AND table_name = ? ORDER BY column_id";
        // Referenced columns are joined on the same position, so each row pairs a key column with
        // the column it refers to, in key order.
        foreignKeysSql = "SELECT c.constraint_name, cc.column_name, r.owner, r.table_name, rc.column_name FROM all_constraints c "
                + "JOIN all_cons_columns cc ON cc.owner = c.owner AND cc.constraint_name = c.constraint_name "
                + "JOIN all_constraints r ON r.owner = c.r_owner AND r.constraint_name = c.r_constraint_name "
                + "JOIN all_cons_columns rc ON rc.owner = r.owner AND rc.constraint_name = r.constraint_name AND rc.position = cc.position "
                + "WHERE c.owner = ? AND c.table_name = ? AND c.constraint_type = 'R' AND c.status = 'ENABLED' ORDER BY c.constraint_name, cc.position";
        // DECODE maps the word the base class binds: PRIMARY KEY gives P, anything else gives U.
        keysSql = "SELECT c.constraint_name, cc.column_name FROM all_constraints c "
                + "JOIN all_cons_columns cc ON cc.owner = c.owner AND cc.constraint_name = c.constraint_name "
                + "WHERE c.owner = ? AND c.table_name = ? AND c.constraint_type = DECODE(?, 'PRIMARY KEY', 'P', 'U') AND c.status = 'ENABLED' "
                + "ORDER BY c.constraint_name, cc.position";
        // UNUSABLE indexes are dropped, as are those backing an enabled primary key or unique
        // constraint, which keysSql already reports.
        indexesSql = "SELECT ic.index_name, ic.column_name FROM all_indexes i "
                + "JOIN all_ind_columns ic ON ic.index_owner = i.owner AND ic.index_name = i.index_name "
                + "WHERE i.table_owner = ? AND i.table_name = ? AND i.status <> 'UNUSABLE' AND NOT EXISTS (SELECT 1 FROM all_constraints c "
                + "WHERE c.index_owner = i.owner AND c.index_name = i.index_name AND c.constraint_type IN ('P', 'U') AND c.status = 'ENABLED') "
                + "ORDER BY ic.index_name, ic.column_position";
        // Definitions are the DDL from DBMS_METADATA.GET_DDL, not stored source text.
        triggersSql = "SELECT table_name, trigger_name, DBMS_METADATA.GET_DDL('TRIGGER', trigger_name, owner) FROM all_triggers "
                + "WHERE table_owner = ? AND base_object_type = 'TABLE' AND status = 'ENABLED'";
        routinesSql = "SELECT object_name, DBMS_METADATA.GET_DDL(object_type, object_name, owner) FROM all_objects WHERE owner = ? AND object_type = ?";
        viewsSql = "SELECT view_name, DBMS_METADATA.GET_DDL('VIEW', view_name, owner) FROM all_views WHERE owner = ?";
    }

    /**
     * When the record names PDBs, the datafiles and tempfiles of the other PDBs (con_id > 2) are
     * left out.
     */
    @Override
    public long getDbSize() {
        // Blank names are dropped and the rest upper-cased to match UPPER(name): ["sales", " "]
        // becomes ["SALES"].
        List<String> pdbNames = CollectionUtils.emptyIfNull(dataSourceRecord.getOraclePdbParameters()).stream()
                .map(OraclePdb::getPdbName).filter(StringUtils::isNotBlank).map(String::toUpperCase).collect(Collectors.toList());
        // One ? per name; with no names the filter is empty and every file counts.
        String filter = pdbNames.isEmpty() ? "" : " WHERE con_id NOT IN (SELECT con_id FROM v$pdbs WHERE con_id > 2 AND UPPER(name) NOT IN ("
                + String.join(", ", Collections.nCopies(pdbNames.size(), "?")) + "))";
        // The filter fills %1$s twice in DB_SIZE_SQL, so the names are bound twice: two PDBs give
        // four parameters.
        List<String> parameters = new ArrayList<>(pdbNames);
        parameters.addAll(pdbNames);
        // SUM yields exactly one row; getLong reads SQL NULL as 0.
        return query(String.format(DB_SIZE_SQL, filter), rs -> rs.getLong(1), parameters.toArray()).get(0);
    }

    @Override
    public Timestamp getTimestamp() {
        // SYSDATE is the database server's clock, not the agent's.
        return query("SELECT SYSDATE FROM dual", rs -> rs.getTimestamp(1)).get(0);
    }

    /**
     * @return whether block change tracking is ENABLED
     */
    public boolean getBlockChangeTracking() {
        // The view answers one row; any status but ENABLED gives false.
        return "ENABLED".equals(query("SELECT status FROM v$block_change_tracking", rs -> rs.getString(1)).get(0));
    }
}
