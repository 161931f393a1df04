/*
 * Request describing how to reach a database to read its version: a required type, connection
 * details, and optional parameter objects for each engine.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.DatabaseType;
import com.valnetra.gi_agent.model.MssqlAzureParameters;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.PgSourceDbParameters;
import com.valnetra.gi_agent.model.PgStagingDbParameters;
import com.valnetra.gi_agent.validaton.BelongsToEnum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import javax.validation.constraints.NotBlank;

@Data
@NoArgsConstructor
@Accessors(chain = true)
@AllArgsConstructor
public class DbVersionRequest {
	/**
	 * The value must be non-blank and must also pass BelongsToEnum against DatabaseType.
	 */
	@NotBlank
	@BelongsToEnum(enumClass = DatabaseType.class, message = "Must be a member of DatabaseType")
	private String databaseType;
	private String osUser;
	/**
	 * These start as empty strings with the no-args constructor, so omitted JSON fields are not
	 * null. The all-args constructor overwrites them with whatever it is given.
	 */
	private String dbHome = "";
	private String dbUser ="";
	private String dbPassword ="";
	/**
	 * Stays 0 when not supplied.
	 */
	private int port;
	private String service;
	private String instanceName;
	private MssqlAzureParameters mssqlAzureParameters;
	private MysqlXtraBackupParameters mysqlXtraBackupParameters;
	private MysqlRdsConnectivityParameters masterConnectivityParameters;
	private PgSourceDbParameters pgSourceDbParameters;
	private PgStagingDbParameters pgStagingDbParameters;
	private boolean usingSqlOnly;
}
