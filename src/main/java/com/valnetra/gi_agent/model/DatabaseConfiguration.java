/*
 * Holds the connection settings for one database target: port, credentials, either a service name
 * or a SID, the Oracle OS-level variables, and the vendor and host used for connectivity checks.
 * Bean-validation annotations cover the port range and non-blank credentials. Three separate
 * validate methods check the field combinations that each use needs, and two of them return this
 * so they can be chained after the fluent setters. Equality and hashing use only port, service,
 * sid, username and password; service, sid and username are compared ignoring case.
 * getSensitiveData exposes the password alone.
 */
package com.valnetra.gi_agent.model;

import com.valnetra.gi_agent.model.representation.OracleVariables;
import com.valnetra.gi_agent.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DatabaseConfiguration implements SensitiveDataHolder {
    /**
     * Stored as a long but constrained to 1..65535 when validated, so 0 or 70000 is rejected.
     */
    @SuppressWarnings("NullableProblems")
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65_535, message = "should not be greater than 65535")
    private long port;

    /**
     * The negative lookahead rejects a value that is empty or only whitespace: "" and "   " fail,
     * " a" passes. The password uses the same rule.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String username;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String password;

    private String tnsAlias;

    /**
     * validateSidAndService requires exactly one of service and sid to be non-null; an empty
     * string still counts as defined.
     */
    private String service;
    private String sid;


    /**
     * These three feed toDatabaseVariables and must be non-blank for validateOracleVariables to
     * pass; dbSid is separate from sid above.
     */
    private String osUser;
    private String dbSid;
    private String dbHomeDir;

    @SuppressWarnings("NullableProblems")
    private boolean compression;

    /**
     * May be null in general, but validatePingParameters rejects a null dbVendor and a blank host.
     */
    @Nullable
    private DbVendor dbVendor;

    @Nullable
    private String host;

    /**
     * Leaves sid null, so the object passes validateSidAndService only when service is non-null;
     * the given dbSid fills the Oracle variable field, not sid.
     */
    public DatabaseConfiguration(long port, String service, String dbSid, String username, String password) {
        this.port = port;
        this.service = service;
        this.dbSid = dbSid;
        this.username = username;
        this.password = password;
    }

    /**
     * Checks for null only, not blankness: service "" with sid null passes, while both null or
     * both set throws IllegalArgumentException.
     */
    public DatabaseConfiguration validateSidAndService() {
        if (service != null && sid != null) {
            throw new IllegalArgumentException("Both service and sid cannot be defined, only one of them must be defined");
        }
        if (service == null && sid == null) {
            throw new IllegalArgumentException("both service and sid cannot be empty, only one of them must be defined");
        }
        return this;
    }

    /**
     * isBlank makes null, empty and whitespace-only values all fail; checks run in the order
     * osUser, dbSid, dbHomeDir and the first failure is thrown.
     */
    public DatabaseConfiguration validateOracleVariables() {
        if (StringUtils.isBlank(osUser)) {
            throw new IllegalArgumentException("'osUser' cannot be undefined!");
        }
        if (StringUtils.isBlank(dbSid)) {
            throw new IllegalArgumentException("'oraSid' cannot be undefined!");
        }
        if (StringUtils.isBlank(dbHomeDir)) {
            throw new IllegalArgumentException("'oraHomeDir' cannot be undefined!");
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatabaseConfiguration)) {
            return false;
        }

        DatabaseConfiguration that = (DatabaseConfiguration) o;

        if (!Objects.equals(port, that.port)) {
            return false;
        }
        // A null field equals only a null field, and non-null values compare ignoring case, so
        // service "ORCL" equals "orcl"; the password below must match exactly.
        if (service != null ? !service.equalsIgnoreCase(that.service) : that.service != null) {
            return false;
        }
        if (sid != null ? !sid.equalsIgnoreCase(that.sid) : that.sid != null) {
            return false;
        }
        if (username != null ? !username.equalsIgnoreCase(that.username) : that.username != null) {
            return false;
        }
        return Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit port into an int by XOR of its high and low halves, the same mix
        // Long.hashCode uses; port 1521 yields 1521.
        int result = (int) (port ^ (port >>> 32));
        // service, sid and username hash in lower case, as equals compares them ignoring case.
        result = 31 * result + (service != null ? service.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (sid != null ? sid.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (username != null ? username.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password goes through Utils.maskPassword instead of being printed raw; a null
        // password prints as the word null.
        return "DatabaseConfiguration{" +
                ", port=" + port +
                ", service='" + service + '\'' +
                ", sid='" + sid + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password != null ? Utils.maskPassword(password) : "null") +
                '}';
    }

    /**
     * Builds the Oracle variables from dbHomeDir, dbSid and osUser without checking them, so call
     * validateOracleVariables first when they must be present.
     */
    public OracleVariables toDatabaseVariables() {
        return new OracleVariables(
                "",
                dbHomeDir,
                dbSid,
                osUser
        );
    }

    /**
     * The password is the only sensitive value reported; the list is immutable and holds null if
     * no password is set.
     */
    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(password);
    }

    /**
     * Unlike the other validators it returns nothing. Username and password use isEmpty, so
     * whitespace-only values pass here, whereas host uses isBlank; the port is not checked.
     */
    public void validatePingParameters() {
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Username and password must not be empty");
        }
        if (dbVendor == null) {
            throw new IllegalArgumentException("Database vendor must not be empty");
        }
        if (StringUtils.isBlank(host)) {
            throw new IllegalArgumentException("Host must not be empty");
        }
    }

    public long getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getTnsAlias() {
        return tnsAlias;
    }

    public String getService() {
        return service;
    }

    public String getSid() {
        return sid;
    }

    public String getOsUser() {
        return osUser;
    }

    public String getDbSid() {
        return dbSid;
    }

    public String getDbHomeDir() {
        return dbHomeDir;
    }

    public boolean isCompression() {
        return compression;
    }

    @Nullable
    public DbVendor getDbVendor() {
        return dbVendor;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    /**
     * Each setter returns this, so calls chain, e.g. new
     * DatabaseConfiguration().setService("ORCL").setPort(1521).validateSidAndService().
     */
    public DatabaseConfiguration setPort(long port) {
        this.port = port;
        return this;
    }

    public DatabaseConfiguration setUsername(String username) {
        this.username = username;
        return this;
    }

    public DatabaseConfiguration setPassword(String password) {
        this.password = password;
        return this;
    }

    public DatabaseConfiguration setTnsAlias(String tnsAlias) {
        this.tnsAlias = tnsAlias;
        return this;
    }

    public DatabaseConfiguration setService(String service) {
        this.service = service;
        return this;
    }

    public DatabaseConfiguration setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public DatabaseConfiguration setOsUser(String osUser) {
        this.osUser = osUser;
        return this;
    }

    public DatabaseConfiguration setDbSid(String dbSid) {
        this.dbSid = dbSid;
        return this;
    }

    public DatabaseConfiguration setDbHomeDir(String dbHomeDir) {
        this.dbHomeDir = dbHomeDir;
        return this;
    }

    public DatabaseConfiguration setCompression(boolean compression) {
        this.compression = compression;
        return this;
    }

    public DatabaseConfiguration setDbVendor(@Nullable DbVendor dbVendor) {
        this.dbVendor = dbVendor;
        return this;
    }

    public DatabaseConfiguration setHost(@Nullable String host) {
        this.host = host;
        return this;
    }

    public DatabaseConfiguration() {
    }

    /**
     * Sets every field, including both service and sid, so passing both yields an object that
     * validateSidAndService rejects.
     */
    public DatabaseConfiguration(long port, String username, String password, String tnsAlias, String service, String sid, String osUser, String dbSid, String dbHomeDir, boolean compression, @Nullable DbVendor dbVendor, @Nullable String host) {
        this.port = port;
        this.username = username;
        this.password = password;
        this.tnsAlias = tnsAlias;
        this.service = service;
        this.sid = sid;
        this.osUser = osUser;
        this.dbSid = dbSid;
        this.dbHomeDir = dbHomeDir;
        this.compression = compression;
        this.dbVendor = dbVendor;
        this.host = host;
    }
}
