/*
 * Holds the port, service, SID, user and password for an Oracle database request, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class OraclePdbRequest {
    @NotNull(message = "should not be empty.")
    private Integer dbPort;
    @NotNull(message = "should not be empty.")
    private String dbService;
    @NotNull(message = "should not be empty.")
    private String dbSid;
    @NotNull(message = "should not be empty.")
    private String dbUser;
    @NotNull(message = "should not be empty.")
    private String dbPassword;
}
