/*
 * Request body with a volume id and optional backup settings for each engine. Only the Postgres
 * and MySQL RDS settings feed getSensitiveData.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.MysqlRdsParameters;
import com.valnetra.gi_agent.model.PostgresVariables;
import com.valnetra.gi_agent.model.SensitiveDataHolder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Data
@NoArgsConstructor
@Accessors(chain = true)
@AllArgsConstructor
public class DbBackupRequest implements SensitiveDataHolder {
	private String volumeId;

	private OracleVariables oracleVariables;

	private PostgresVariables postgresVariables;
	private MsSQLBackupVariables msSqlBackupVariables;
	private MysqlRdsParameters mysqlRdsParameters;

	@JsonIgnore
	@Override
	public List<String> getSensitiveData() {
		// Each holder goes through safeExtract, and the returned collections are joined into one
		// list, with Postgres entries first.
		return Stream.of(
				SensitiveDataHolder.safeExtract(postgresVariables),
				SensitiveDataHolder.safeExtract(mysqlRdsParameters)
		).flatMap(Collection::stream).collect(Collectors.toList());
	}
}
