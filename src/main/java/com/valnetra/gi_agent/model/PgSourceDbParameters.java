/*
 * Connection settings of a source PostgreSQL server, with host, user, password and database name
 * required and not blank, and the port in 1 to 65535; getSensitiveData reports the password as the
 * holder's only sensitive value.
 */
package com.valnetra.gi_agent.model;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Source PostgreSQL server of a native backup GI.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PgSourceDbParameters implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String host;
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    Integer port = 5432;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String dbUser;
    @ToString.Exclude
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String dbPassword;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String dbName;

    /**
     * Returns an immutable one-element list holding the password, even when the password is null.
     */
    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(dbPassword);
    }
}
