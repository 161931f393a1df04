/*
 * Holds the user, password, hostname, port and service name for an Oracle database, and reports
 * the password as its only sensitive value. Setters return this, so calls can be chained. Bean
 * validation rejects null or blank strings and any port outside 1–65535.
 */
package com.valnetra.gi_agent.model;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter@Setter@NoArgsConstructor@AllArgsConstructor
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class OracleRDSParameters implements SensitiveDataHolder {
    /**
     * The lookahead fails when the whole value is blank, so "" and "   " are rejected while " a"
     * passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String user;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String password;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String hostname;
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    int port;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String serviceName;

    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(password);
    }
}
