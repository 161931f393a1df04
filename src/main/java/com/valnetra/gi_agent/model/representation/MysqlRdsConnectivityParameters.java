/*
 * Connection settings of an RDS MySQL database: hostname, database name, user and password must be
 * non-blank, the port lies in 1 to 65535, and the password is the value reported as sensitive.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.SensitiveDataHolder;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.ToString;

@Data
public class MysqlRdsConnectivityParameters implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String hostname;

    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser;

    @ToString.Exclude
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbPassword;

    /**
     * Optional; false unless set.
     */
    private boolean useSsl;

    /**
     * Yields an immutable one-element list with the password, null included if it was never set.
     */
    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(dbPassword);
    }
}
