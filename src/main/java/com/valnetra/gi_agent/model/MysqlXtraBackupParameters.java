/*
 * Holds the settings for running XtraBackup against a local MySQL instance: credentials, host and
 * port, binary and parameter-file paths, and optional tuning flags. The same Bean Validation rules
 * as the RDS parameters reject blank strings and ports outside 1 to 65535.
 * generateUseMemoryParameter turns the optional memory setting into a command-line fragment, and
 * getSensitiveData reports the two passwords.
 */
package com.valnetra.gi_agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Jackson ignores any JSON property named registerRedoLogConsumer on both read and write; the flag
 * travels only under the explicit name set on its field.
 */
@JsonIgnoreProperties("registerRedoLogConsumer")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MysqlXtraBackupParameters implements SensitiveDataHolder {

    /**
     * User to be used to connect to the DB.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser;

    /**
     * OS user.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    /**
     * db user's password.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String password;

    /**
     * vdbPassword follows the same non-blank rule and is one of the two values returned by
     * getSensitiveData.
     */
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
     * Path to parameter file.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String parameterFilePath;

    /**
     * Path to Xtrabackup binaries.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String pxbBinariesPath;

    /**
     * Being a boxed Boolean, it defaults to false but can become null if JSON supplies null or the
     * all-args constructor receives null.
     */
    @JsonProperty("isRegisterRedoLogConsumer")
    private Boolean isRegisterRedoLogConsumer = false;

    /**
     * Optional parameter.
     */
    private String useMemory;

    /**
     * Optional parameter.
     */
    private boolean useSsl;

    /**
     * Returns the fragment with a leading space so it can be appended straight to a command:
     * useMemory "2G" gives " --use-memory=2G", while null, empty or whitespace-only gives "".
     */
    public String generateUseMemoryParameter() {
        return StringUtils.isNotBlank(useMemory) ? MessageFormat.format(" --use-memory={0}", useMemory) : "";
    }

    @Override
    public List<String> getSensitiveData() {
        // Only password and vdbPassword are listed, in that order; the users, host and paths are
        // not, and an unset password appears as null.
        return Stream.of(password, vdbPassword).collect(Collectors.toList());
    }
}
