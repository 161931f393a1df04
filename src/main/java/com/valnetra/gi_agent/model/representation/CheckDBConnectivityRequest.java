/*
 * Groups four optional connectivity parameter sets into one request. Nothing here chooses among
 * them or requires any to be present. Chaining setters return this, so a request can be built in
 * one expression.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.MssqlAzureParameters;
import com.valnetra.gi_agent.model.MysqlRdsIntermediateParameters;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Accessors(chain = true)
public class CheckDBConnectivityRequest {
    private CheckMsSqlConnectivityVariables msSqlVariables;
    private MssqlAzureParameters mssqlAzureParameters;
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;
    private MysqlRdsIntermediateParameters mysqlRdsIntermediateParameters;
}
