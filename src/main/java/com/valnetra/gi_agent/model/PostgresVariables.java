/*
 * Describes a Postgres cluster and how to reach it: cluster name, OS user and group, home
 * directory, database credentials, version and port. Equality and hash code ignore osGroup and
 * dbVersion, so two instances that differ only in those fields compare equal. Lombok's toString
 * prints every field, dbPassword included, while getSensitiveData reports only the password.
 */
package com.valnetra.gi_agent.model;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter@Setter
@Accessors(chain = true)@NoArgsConstructor@AllArgsConstructor@EqualsAndHashCode@ToString
public class PostgresVariables implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String clusterName;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;
    @EqualsAndHashCode.Exclude
    private String osGroup = "";
    /**
     * The "" defaults still fail the non-blank pattern, so these fields must be set before
     * validation passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbHomeDir = "";
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser = "";
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbPassword = "";
    @EqualsAndHashCode.Exclude
    private String dbVersion;
    @NotNull(message = "should not be empty.")
  	@Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private long port;

    // Leading part of dbVersion, cut at the first '.' or ','
    public String getMajorDbVersion() {
        // The dot split runs first, so "13.4" gives "13", "9,6.1" gives "9", and "15" stays "15".
        return dbVersion != null ? dbVersion.split("\\.")[0].split(",")[0] : null;
    }

  	@Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(dbPassword);
    }
}
