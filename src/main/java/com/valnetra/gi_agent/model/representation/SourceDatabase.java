/*
 * Describes a source database for several request kinds; only type is validated, and the other
 * fields, including the nested per-type parameter objects, carry no constraints here and may be
 * null.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.MssqlAzureParameters;
import com.valnetra.gi_agent.model.MssqlRdsParameters;
import com.valnetra.gi_agent.model.MysqlRdsParameters;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.OracleRDSParameters;
import com.valnetra.gi_agent.model.PgNativeBackupParameters;
import com.valnetra.gi_agent.validaton.BelongsToEnum;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.ToString;

/**
 * Source database of the size, timestamp and block change tracking requests. Which fields are
 * read depends on type.
 */
@Data
public class SourceDatabase {
    @NotBlank
    @BelongsToEnum(enumClass = SourceDatabaseType.class, message = "Must be a member of SourceDatabaseType")
    private String type;
    private String dbHomeDir;
    private String osUser;
    private String dbUser;
    /**
     * Excluded from toString so the password is not printed.
     */
    @ToString.Exclude
    private String dbPassword;
    /**
     * Primitive, so an omitted port reads as 0.
     */
    private int dbPort;
    private String dbSid;
    private String dbService;
    private String sourceDbName;
    private String instanceName;
    private List<OraclePdb> oraclePdbParameters;
    private OracleRDSParameters oracleRdsParameters;
    private PgNativeBackupParameters pgNativeBackupParameters;
    private MssqlRdsParameters mssqlRdsParameters;
    private MssqlAzureParameters mssqlAzureParameters;
    private MysqlRdsParameters mysqlRdsParameters;
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;
}
