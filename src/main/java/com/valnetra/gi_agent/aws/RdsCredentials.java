/*
 * Holds the user, password, endpoint and port of an RDS database connection.
 */
package com.valnetra.gi_agent.aws;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RdsCredentials {
    private final String username;
    private final String password;
    private final String endpoint;
    private final int port;
}
