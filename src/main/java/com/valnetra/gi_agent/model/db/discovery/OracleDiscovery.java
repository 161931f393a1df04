package com.valnetra.gi_agent.model.db.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A running Oracle instance; port is null when not known.
 */
@Data
@AllArgsConstructor
public class OracleDiscovery {
    private String oracleHome;
    private String oracleSid;
    private String oracleOwner;
    private Integer port;
}
