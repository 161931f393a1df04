/*
 * Holds the agent's settings, which Dropwizard binds from YAML with Jackson. Each top-level key
 * maps through @JsonProperty to a field, and the setter carries the same name, so Jackson treats
 * the two as a single property. Bean validation rejects a configuration that is missing
 * authConfiguration or dbConnectionPool before run is called. A missing numeric key leaves its
 * field at 0 and a missing section leaves it null. The one exception is
 * oracleRmanCleanDuplicatesScriptExecution, which stays true. AgentApp keeps the parsed instance
 * in a static field and hands it to its Guice module.
 */
package com.valnetra.gi_agent;

import com.valnetra.gi_agent.conf.AppConfiguration;
import com.valnetra.gi_agent.conf.AuthenticationConfiguration;
import com.valnetra.gi_agent.conf.DbConnectionPoolProperties;
import com.valnetra.gi_agent.conf.PostgresConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;

import javax.validation.constraints.NotNull;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok builds toString from every instance field except jwtTokenSecret; static fields such as
 * the logger are never included.
 */
@ToString
public class GeneratorAppConfiguration extends Configuration {
    private static final Logger logger = LoggerFactory.getLogger(GeneratorAppConfiguration.class);
    /**
     * Required: if it is missing or null, validation fails and the agent does not start.
     */
    @NotNull
    @JsonProperty("authConfiguration")
    private AuthenticationConfiguration authenticationConfiguration;

    /**
     * Public and not validated; AgentApp's Swagger bundle changes its view configuration in place,
     * so it must be present.
     */
    @JsonProperty("swagger")
    public SwaggerBundleConfiguration swaggerBundleConfiguration;

    /**
     * Public and optional; it is null when the app key is absent.
     */
    @JsonProperty("app")
    public AppConfiguration appConfiguration;

    // kept out of toString so the secret never ends up in logs
    @ToString.Exclude
    @JsonProperty("jwtTokenSecret")
    private String jwtTokenSecret;

    /**
     * Left at 0 when the key is absent, since the config class gives it no initializer.
     */
    @JsonProperty("attemptsToUnmount")
    private int attemptsToUnmount;

    @JsonProperty("waitPeriodBeforeRetryUnmountSec")
    private int waitPeriodBeforeRetryUnmountSec;

    @JsonProperty("waitPeriodBeforeForceStopSec")
    private int waitPeriodBeforeForceStopSec;

    /**
     * Jackson treats defaultValue as metadata only and fills nothing from it, so the field is null
     * when the postgres key is absent.
     */
    @JsonProperty(value="postgres", defaultValue = "false")
    public PostgresConfiguration postgresConfiguration;

    @JsonProperty("attemptsToS3Copy")
    private int attemptsToS3Copy;

    @JsonProperty("waitPeriodBeforeCheckStatusOfS3Copy")
    private int waitPeriodBeforeCheckStatusOfS3Copy;

    /**
     * Declared long so byte sizes above the int range, such as 3000000000, still bind.
     */
    @JsonProperty("azureMssqlStripeSizeBytes")
    private long azureMssqlStripeSizeBytes;

    @JsonProperty("attemptsToCrosscheckArchivedLogs")
    private int attemptsToCrosscheckArchivedLogs;

    @JsonProperty("mysqlStartTotalSecBeforeFail")
    private int mysqlStartTotalSecBeforeFail;

    @JsonProperty("mysqlWaitPeriodBetweenProcessCheckSec")
    private int mysqlWaitPeriodBetweenProcessCheckSec;

    @JsonProperty("mysqlStopTotalSecBeforeFail")
    private int mysqlStopTotalSecBeforeFail;

    /**
     * Initialized to true, so only an explicit false in the YAML turns it off.
     */
    @JsonProperty("oracleRmanCleanDuplicatesScriptExecution")
    private boolean oracleRmanCleanDuplicatesScriptExecution = true;

    /**
     * Left at 0 when absent, like the other counters here; code reading it sees 0 rather than an
     * error.
     */
    @JsonProperty("postgresRecoverySuccessfulAttempts")
    private int postgresRecoverySuccessfulAttempts;

    @JsonProperty("postgresRecoveryWaitPeriodBetweenRecheckMillis")
    private int postgresRecoveryWaitPeriodBetweenRecheckMillis;

    /**
     * Required like authConfiguration; a missing dbConnectionPool section stops startup at
     * validation.
     */
    @NotNull
    @JsonProperty("dbConnectionPool")
    public DbConnectionPoolProperties dbConnectionPoolProperties;

    /**
     * Setters and fields carry the same property names, so renaming a key means changing both
     * annotations together.
     */
    @JsonProperty("authConfiguration")
    public void setAuthenticationConfiguration(final AuthenticationConfiguration authenticationConfiguration) {
        this.authenticationConfiguration = authenticationConfiguration;
    }

    @JsonProperty("swagger")
    public void setSwaggerBundleConfiguration(final SwaggerBundleConfiguration swaggerBundleConfiguration) {
        this.swaggerBundleConfiguration = swaggerBundleConfiguration;
    }

    @JsonProperty("app")
    public void setAppConfiguration(final AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    @JsonProperty("jwtTokenSecret")
    public void setJwtTokenSecret(final String jwtTokenSecret) {
        this.jwtTokenSecret = jwtTokenSecret;
    }

    @JsonProperty("attemptsToUnmount")
    public void setAttemptsToUnmount(int attemptsToUnmount) {
        this.attemptsToUnmount = attemptsToUnmount;
    }

    @JsonProperty("waitPeriodBeforeRetryUnmountSec")
    public void setWaitPeriodBeforeRetryUnmountSec(int waitPeriodBeforeRetryUnmountSec) {
        this.waitPeriodBeforeRetryUnmountSec = waitPeriodBeforeRetryUnmountSec;
    }

    @JsonProperty("waitPeriodBeforeForceStopSec")
    public void setWaitPeriodBeforeForceStopSec(int waitPeriodBeforeForceStopSec) {
        this.waitPeriodBeforeForceStopSec = waitPeriodBeforeForceStopSec;
    }

    /**
     * Repeats the field's defaultValue, which again has no effect on deserialization.
     */
    @JsonProperty(value="postgres", defaultValue = "false")
    public void setPostgresConfiguration(PostgresConfiguration postgresConfiguration) {
        this.postgresConfiguration = postgresConfiguration;
    }

    @JsonProperty("attemptsToS3Copy")
    public void setAttemptsToS3Copy(int attemptsToS3Copy) {
        this.attemptsToS3Copy = attemptsToS3Copy;
    }

    @JsonProperty("waitPeriodBeforeCheckStatusOfS3Copy")
    public void setWaitPeriodBeforeCheckStatusOfS3Copy(int waitPeriodBeforeCheckStatusOfS3Copy) {
        this.waitPeriodBeforeCheckStatusOfS3Copy = waitPeriodBeforeCheckStatusOfS3Copy;
    }

    /**
     * Takes a long, matching the field, so large YAML numbers are not truncated.
     */
    @JsonProperty("azureMssqlStripeSizeBytes")
    public void setAzureMssqlStripeSizeBytes(long azureMssqlStripeSizeBytes) {
        this.azureMssqlStripeSizeBytes = azureMssqlStripeSizeBytes;
    }

    @JsonProperty("attemptsToCrosscheckArchivedLogs")
    public void setAttemptsToCrosscheckArchivedLogs(int attemptsToCrosscheckArchivedLogs) {
        this.attemptsToCrosscheckArchivedLogs = attemptsToCrosscheckArchivedLogs;
    }

    @JsonProperty("mysqlStartTotalSecBeforeFail")
    public void setMysqlStartTotalSecBeforeFail(int mysqlStartTotalSecBeforeFail) {
        this.mysqlStartTotalSecBeforeFail = mysqlStartTotalSecBeforeFail;
    }

    @JsonProperty("mysqlWaitPeriodBetweenProcessCheckSec")
    public void setMysqlWaitPeriodBetweenProcessCheckSec(int mysqlWaitPeriodBetweenProcessCheckSec) {
        this.mysqlWaitPeriodBetweenProcessCheckSec = mysqlWaitPeriodBetweenProcessCheckSec;
    }

    @JsonProperty("mysqlStopTotalSecBeforeFail")
    public void setMysqlStopTotalSecBeforeFail(int mysqlStopTotalSecBeforeFail) {
        this.mysqlStopTotalSecBeforeFail = mysqlStopTotalSecBeforeFail;
    }

    /**
     * Called only when the key is present; otherwise the field keeps its initial true.
     */
    @JsonProperty("oracleRmanCleanDuplicatesScriptExecution")
    public void setOracleRmanCleanDuplicatesScriptExecution(boolean oracleRmanCleanDuplicatesScriptExecution) {
        this.oracleRmanCleanDuplicatesScriptExecution = oracleRmanCleanDuplicatesScriptExecution;
    }

    @JsonProperty("postgresRecoverySuccessfulAttempts")
    public void setPostgresRecoverySuccessfulAttempts(int postgresRecoverySuccessfulAttempts) {
        this.postgresRecoverySuccessfulAttempts = postgresRecoverySuccessfulAttempts;
    }

    @JsonProperty("postgresRecoveryWaitPeriodBetweenRecheckMillis")
    public void setPostgresRecoveryWaitPeriodBetweenRecheckMillis(int postgresRecoveryWaitPeriodBetweenRecheckMillis) {
        this.postgresRecoveryWaitPeriodBetweenRecheckMillis = postgresRecoveryWaitPeriodBetweenRecheckMillis;
    }

    @JsonProperty("dbConnectionPool")
    public void setDbConnectionPoolProperties(DbConnectionPoolProperties dbConnectionPoolProperties) {
        this.dbConnectionPoolProperties = dbConnectionPoolProperties;
    }

    /**
     * Getters return the stored references directly, so any change to a nested object is seen by
     * every holder of this configuration.
     */
    public AuthenticationConfiguration getAuthenticationConfiguration() {
        return authenticationConfiguration;
    }

    public SwaggerBundleConfiguration getSwaggerBundleConfiguration() {
        return swaggerBundleConfiguration;
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    /**
     * This is the only way to read the secret, because toString leaves it out.
     */
    public String getJwtTokenSecret() {
        return jwtTokenSecret;
    }

    public int getAttemptsToUnmount() {
        return attemptsToUnmount;
    }

    public int getWaitPeriodBeforeRetryUnmountSec() {
        return waitPeriodBeforeRetryUnmountSec;
    }

    public int getWaitPeriodBeforeForceStopSec() {
        return waitPeriodBeforeForceStopSec;
    }

    public PostgresConfiguration getPostgresConfiguration() {
        return postgresConfiguration;
    }

    public int getAttemptsToS3Copy() {
        return attemptsToS3Copy;
    }

    public int getWaitPeriodBeforeCheckStatusOfS3Copy() {
        return waitPeriodBeforeCheckStatusOfS3Copy;
    }

    /**
     * Returns 0 when the key was absent, so callers get no stripe size unless one is configured.
     */
    public long getAzureMssqlStripeSizeBytes() {
        return azureMssqlStripeSizeBytes;
    }

    public int getAttemptsToCrosscheckArchivedLogs() {
        return attemptsToCrosscheckArchivedLogs;
    }

    public int getMysqlStartTotalSecBeforeFail() {
        return mysqlStartTotalSecBeforeFail;
    }

    public int getMysqlWaitPeriodBetweenProcessCheckSec() {
        return mysqlWaitPeriodBetweenProcessCheckSec;
    }

    public int getMysqlStopTotalSecBeforeFail() {
        return mysqlStopTotalSecBeforeFail;
    }

    /**
     * Uses the is-prefix because the property is a primitive boolean.
     */
    public boolean isOracleRmanCleanDuplicatesScriptExecution() {
        return oracleRmanCleanDuplicatesScriptExecution;
    }

    public int getPostgresRecoverySuccessfulAttempts() {
        return postgresRecoverySuccessfulAttempts;
    }

    public int getPostgresRecoveryWaitPeriodBetweenRecheckMillis() {
        return postgresRecoveryWaitPeriodBetweenRecheckMillis;
    }

    public DbConnectionPoolProperties getDbConnectionPoolProperties() {
        return dbConnectionPoolProperties;
    }
}
