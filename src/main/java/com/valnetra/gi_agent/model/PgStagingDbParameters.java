/*
 * Holds the staging database password, port, OS user and SQL binaries path, and reports the
 * password as its only sensitive value. Under validation, strings must be non-blank and the port
 * must lie in 1–65535.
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
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class PgStagingDbParameters implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String vdbPassword;
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    Integer port=5432;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String osUser;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    String sqlBinariesPath;

    /**
     * vdbPassword is left out, so printing the object does not reveal it; the output is labelled
     * PgIntermediateDbParameters.
     */
    @Override
    public String toString() {
        return "PgIntermediateDbParameters{" +
                "port='" + port + '\'' +
                ", osUser='" + osUser + '\'' +
                ", sqlBinariesPath='" + sqlBinariesPath + '\'' +
                '}';
    }

    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(vdbPassword);
    }
}
