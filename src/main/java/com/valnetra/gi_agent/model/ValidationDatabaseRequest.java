/*
 * Oracle SID, Oracle home and OS user for a validation request, each required non-null and holding
 * at least one non-whitespace character; oracleBase is the one optional field.
 */
package com.valnetra.gi_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

@Data
public class ValidationDatabaseRequest {
    /**
     * For example "  " fails the pattern while " ORCL" passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleSid;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleHome;

    /**
     * Optional; it is prefixed to oracleHome in ORACLE_HOME, so an absent value stays empty.
     */
    private String oracleBase = "";

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;
}
