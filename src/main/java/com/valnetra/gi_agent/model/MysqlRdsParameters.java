/*
 * Holds the settings for a MySQL RDS setup: master and replica connectivity, database and OS user,
 * passwords, local host and port, and paths to the mysql and shell binaries. Bean Validation
 * annotations reject null or whitespace-only strings and out-of-range ports. Lombok generates the
 * accessors and constructors. getSensitiveData gathers the secrets from both connectivity objects,
 * plus the two passwords, into one list.
 */
package com.valnetra.gi_agent.model;

import com.valnetra.gi_agent.model.representation.MysqlRdsConnectivityParameters;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DB Parameters for RDS instances.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MysqlRdsParameters implements SensitiveDataHolder {

    @NotNull(message = "should not be empty.")
    private MysqlRdsConnectivityParameters masterConnectivityParameters;

    @NotNull(message = "should not be empty.")
    private MysqlRdsConnectivityParameters replicaConnectivityParameters;

    /**
     * The pattern needs at least one character and rejects strings made only of whitespace: "  "
     * fails and " a" passes; the same rule applies to every string field here.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbPassword;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String vdbPassword;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String host = "127.0.0.1";

    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    /**
     * Path to mysql binaries.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String mysqlBinariesPath;

    /**
     * Path to shell binaries.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String shellBinariesPath;

    @Override
    public List<String> getSensitiveData() {
        // Concatenates master secrets, then replica secrets, then dbPassword and vdbPassword in
        // that order; an unset password stays in the list as a null element.
        return Stream.of(
                SensitiveDataHolder.safeExtract(masterConnectivityParameters),
                SensitiveDataHolder.safeExtract(replicaConnectivityParameters),
                Stream.of(dbPassword, vdbPassword).collect(Collectors.toList())
        ).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
