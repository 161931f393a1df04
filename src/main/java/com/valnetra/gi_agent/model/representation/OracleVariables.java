package com.valnetra.gi_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Environment of an Oracle command: ORACLE_HOME is oracleBase followed by oracleHome.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OracleVariables {
    private String oracleBase = "";
    private String oracleHome;
    private String oracleSid;
    private String osUser;
}
