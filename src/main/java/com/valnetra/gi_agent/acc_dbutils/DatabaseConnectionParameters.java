package com.valnetra.gi_agent.acc_dbutils;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * JDBC connection settings of a data source; the password is left out of toString.
 */
@Data
@Accessors(chain = true)
public class DatabaseConnectionParameters {
    private String host;
    private int port;
    private String dbName;
    private String username;
    @ToString.Exclude
    private String password;
}
