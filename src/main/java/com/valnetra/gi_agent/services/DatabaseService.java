/*
 * Gathers facts about source databases and drives backup-phase actions on them for Oracle,
 * PostgreSQL, Microsoft SQL Server and MySQL. It chooses the database family from a type string or
 * from whichever parameter block of a request is non-null. Most operations either open a JDBC
 * connection (through DBUtils or a data-source handler) or build a shell or PowerShell command,
 * run it through CommandLineExecutor, and filter its output through ProcessService's error-line
 * methods before parsing a version, size or timestamp. Script-based actions copy a bundled script
 * to a temp directory, make it executable, run it, record progress and an UP or ERROR state in a
 * GIStatus, and delete the copy in a finally block. No request state is shared between calls.
 */
package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.acc_dbutils.AccException;
import com.valnetra.gi_agent.acc_dbutils.DataSourceHandler;
import com.valnetra.gi_agent.acc_dbutils.DataSourceRecord;
import com.valnetra.gi_agent.acc_dbutils.DataSourceType;
import com.valnetra.gi_agent.acc_dbutils.DatabaseConnectionParameters;
import com.valnetra.gi_agent.acc_dbutils.OracleHandler;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.DatabaseConfiguration;
import com.valnetra.gi_agent.model.DatabaseType;
import com.valnetra.gi_agent.model.DbState;
import com.valnetra.gi_agent.model.DbVendor;
import com.valnetra.gi_agent.model.MssqlAzureParameters;
import com.valnetra.gi_agent.model.MysqlRdsParameters;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.OraclePdbRequest;
import com.valnetra.gi_agent.model.PgSourceDbParameters;
import com.valnetra.gi_agent.model.PgStagingDbParameters;
import com.valnetra.gi_agent.model.PostgresVariables;
import com.valnetra.gi_agent.model.ValidationDatabaseRequest;
import com.valnetra.gi_agent.model.db.DbDefinition;
import com.valnetra.gi_agent.model.db.DbSchema;
import com.valnetra.gi_agent.model.db.DbSqlBasedObject;
import com.valnetra.gi_agent.model.db.DbTable;
import com.valnetra.gi_agent.model.representation.DbBackupRequest;
import com.valnetra.gi_agent.model.representation.DbPingResponse;
import com.valnetra.gi_agent.model.representation.DbVersionRequest;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MsSQLBackupVariables;
import com.valnetra.gi_agent.model.representation.MsSqlInstanceResponse;
import com.valnetra.gi_agent.model.representation.MssqlBackupFolderDatabaseListRequest;
import com.valnetra.gi_agent.model.representation.MssqlBackupFolderDatabaseListResponse;
import com.valnetra.gi_agent.model.representation.MysqlRdsConnectivityParameters;
import com.valnetra.gi_agent.model.representation.OraclePdb;
import com.valnetra.gi_agent.model.representation.OracleVariables;
import com.valnetra.gi_agent.model.representation.SourceDatabase;
import com.valnetra.gi_agent.model.representation.SourceDatabaseType;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valnetra.gi_agent.acc_dbutils.DataSourceHandlerFactory.createHandler;
import static com.valnetra.gi_agent.enums.Constants.ABSTRACT_VERSION_WITH_SUFFIX_PATTERN;
import static com.valnetra.gi_agent.enums.Constants.getFullInstanceName;
import static com.valnetra.gi_agent.utils.DBUtils.closeConnection;
import static com.valnetra.gi_agent.utils.DBUtils.openLocalJdbcConnection;
import static com.valnetra.gi_agent.utils.DBUtils.parseDbVersionFromLastLine;
import static com.valnetra.gi_agent.utils.Utils.checkRequiredField;
import static com.valnetra.gi_agent.utils.Utils.currentTimestampBlock;
import static com.valnetra.gi_agent.utils.Utils.initializeScriptsDirectoryPath;
import static com.valnetra.gi_agent.utils.Utils.removeFilesSilently;
import static com.valnetra.gi_agent.validaton.ValidationUtils.validate;

/**
 * Keeps no per-request state in fields. Every public method builds its own connections, commands
 * and temporary files from its arguments, so the two injected services are the only collaborators
 * shared across calls.
 */
public class DatabaseService {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseService.class);
    /**
     * Copies bundled scripts out of the resources, marks them executable and runs them with Oracle
     * environment parameters. It also supplies the error-line filters for Oracle, PostgreSQL,
     * PowerShell, bash and MySQL output that most methods here consult before trusting a result.
     */
    private final ProcessService processService;
    /**
     * Used only by prelaunchChecks, to list current mount points and to unmount volumes reported
     * by the pre-launch script.
     */
    private final FileSystemService fileSystemService;

    @Inject
    public DatabaseService(ProcessService processService, FileSystemService fileSystemService) {
        this.processService = processService;
        this.fileSystemService = fileSystemService;
    }

    /**
     * Succeeds exactly when openLocalJdbcConnection returns without throwing. Nothing is queried
     * and the connection is closed at once, so this checks credentials and reachability only.
     */
    public void testConnection(DatabaseConfiguration configuration) throws SQLException {
        Connection connection = openLocalJdbcConnection(configuration, null);
        closeConnection(connection);
    }

    /**
     * The resources close in reverse order (result set, statement, connection) even on failure.
     * Every exception, including the empty-result AgentException raised inside, is caught and
     * rewrapped, so callers always get an AgentException that quotes the inner message. For an
     * empty result the text reads: Failed to query Oracle version. Message: 'Oracle version query
     * returned nothing.'
     */
    public String queryOracleVersion(DatabaseConfiguration configuration) throws AgentException {
        try (Connection connection = openLocalJdbcConnection(configuration, null);
                Statement statement = connection.createStatement();
                ResultSet rs = getVersionQueryResultSet(statement)) {
            if (!rs.next()) {
                throw new AgentException("Oracle version query returned nothing.");
            }
            // Both query variants alias their column as VERSION, so this read works whichever of
            // them produced the result set.
            return rs.getString("VERSION");
        } catch (Exception e) {
            logger.error("Error during oracle version", e);
            throw new AgentException(
                    MessageFormat.format("Failed to query Oracle version. Message: ''{0}''", e.getMessage()));
        }
    }

    /**
     * NVL also covers a row whose VERSION_FULL is null by returning VERSION in its place. The
     * retry reuses the same Statement, and an exception from the second query reaches
     * queryOracleVersion's catch.
     */
    private ResultSet getVersionQueryResultSet(Statement statement) throws SQLException {
        try {
            // First, try to query for the VERSION_FULL column
            return statement.executeQuery("SELECT NVL(VERSION_FULL, VERSION) AS VERSION FROM V$INSTANCE");
        } catch (Exception e) {
            // If that query failed, fall back to querying for the standard VERSION column
            return statement.executeQuery("SELECT VERSION FROM V$INSTANCE");
        }
    }

    /**
     * Validates first, then dispatches on the type string in a fixed order: PostgreSQL live,
     * PostgreSQL native backup, any type containing mssql in any case, MySQL XtraBackup, MySQL
     * RDS, and finally everything else through the Oracle path. Validation calls
     * DatabaseType.valueOf, so an unrecognised type string fails before any dispatch.
     */
    public String getDbVersion(DbVersionRequest versionRequest) throws AgentException {
        logger.debug("getDbVersion versionRequest {}", versionRequest);

        validateDbVersionRequest(versionRequest);
        if (DatabaseType.PG_GI_LIVE.name().equals(versionRequest.getDatabaseType())) {
            return getPgVersion(versionRequest);
        } else if (DatabaseType.PG_GI_NATIVE_BACKUP.name().equals(versionRequest.getDatabaseType())) {
            // Source parameters win when both blocks are present, and the version then comes from
            // the source server over JDBC. Staging parameters alone lead to the psql-based command
            // in getPgVersion.
            if (versionRequest.getPgSourceDbParameters() != null) {
                return getSourcePgNativeBackupVersion(versionRequest.getPgSourceDbParameters());
            } else if (versionRequest.getPgStagingDbParameters() != null) {
                return getPgVersion(versionRequest);
            } else {
                throw new AgentException("Neither PgSourceDbParameters nor PgStagingDbParameters are provided");
            }
        } else if (StringUtils.containsIgnoreCase(versionRequest.getDatabaseType(), "mssql")) {
            return getMsDbVersionUsingSqlcmd(versionRequest.getInstanceName(), versionRequest.getMssqlAzureParameters());
        } else if (DatabaseType.MYSQL_GI_XTRA_BACKUP.name().equals(versionRequest.getDatabaseType())) {
            return getMysqlXtraBackupDbVersion(versionRequest.getMysqlXtraBackupParameters());
        } else if (DatabaseType.RDS_MYSQL_GI.name().equals(versionRequest.getDatabaseType())) {
            return getVersionRdsMysqlDb(versionRequest.getMasterConnectivityParameters());
        }
        // With isUsingSqlOnly the JDBC query is used. Otherwise sqlplus -v runs under the database
        // OS user. An AgentException from either path leads to the JDBC query in the catch, so a
        // host where the shell command cannot run can still report a version over the listener.
        try {
            return versionRequest.isUsingSqlOnly() ? getOracleVersion(versionRequest) : getOraVersion(versionRequest);
        } catch (AgentException e) {
            return getOracleVersion(versionRequest);
        }
    }

    /**
     * Staging parameters select the staging binaries command; otherwise the request's own home and
     * OS user are used. The captured output is reduced to its first dotted number. An
     * AgentException from parsing passes through unchanged, so its message (which quotes the raw
     * output) is not wrapped twice. Any other exception is wrapped with its message.
     */
    public String getPgVersion(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        try {
            String command;
            if (dbHomeVersionRequest.getPgStagingDbParameters() != null) {
                command = GenericCommandBuilder.buildPgStagingVersionCommand(dbHomeVersionRequest.getPgStagingDbParameters());
            } else {
                command = GenericCommandBuilder.buildPgHomeVersionCommand(dbHomeVersionRequest);
            }
            String output = CommandLineExecutor.executeCommandLine(command, true, null);
            return parsePgVersionOutput(output);
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AgentException(
                    MessageFormat.format("Failed to get Oracle Home Version. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Returns the first major.minor pair found anywhere in the text. Tracing: psql (PostgreSQL)
     * 14.9 yields 14.9, and a three-part 15.4.1 yields 15.4. Text that holds only an integer, such
     * as 16, has no match and throws an AgentException quoting the whole output. The method is
     * static and touches no instance state.
     */
    static String parsePgVersionOutput(String output) throws AgentException {
        Matcher matcher = Pattern.compile("(\\d+\\.\\d+)").matcher(output);
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new AgentException(
                MessageFormat.format("Failed to find a version number in output: ''{0}''", output));
    }

    /**
     * Reads the version from the source server itself over JDBC, so no local client binaries take
     * part. The text is cut at the first opening parenthesis, then every character other than a
     * digit or dot is removed. Example: 16.2 (extra build text) becomes 16.2 after the cut and
     * stays 16.2 after stripping.
     */
    private static String getSourcePgNativeBackupVersion(PgSourceDbParameters pgSourceDbParameters) throws AgentException {
        try {
            String versionOutput = null;
            try (Connection connection = DBUtils.openConnectionToPostgres(pgSourceDbParameters.getHost(),
                    pgSourceDbParameters.getPort(), pgSourceDbParameters.getDbName(),
                    pgSourceDbParameters.getDbUser(), pgSourceDbParameters.getDbPassword());
                    Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SHOW server_version")) {
                // No returned row leaves versionOutput null, which the blank check below turns
                // into an AgentException.
                if (rs.next()) {
                    versionOutput = rs.getString(1);
                }
            }
            if (StringUtils.isBlank(versionOutput)) {
                throw new AgentException(
                        "No output on extracting PostgreSQL Native Backup source database version");
            }
            String osMarker = "(";
            int osPos = versionOutput.indexOf(osMarker);
            // The check is greater than zero, so a parenthesis at index 0 is not treated as the
            // marker, and such text is only stripped of non-digit characters.
            if (osPos > 0) {
                versionOutput = versionOutput.substring(0, osPos);
            }
            versionOutput = versionOutput.trim().replaceAll("[^\\d.]", "");
            return versionOutput;
        } catch (Exception e) {
            // AgentExceptions raised above are rethrown as they are. Only driver or other failures
            // get the generic wrapper with their message.
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            throw new AgentException(MessageFormat.format(
                    "Failed to extract PostgreSQL Native Backup source database version. Error: ''{0}''",
                    e.getMessage()));
        }
    }

    /**
     * Builds a PowerShell Invoke-Sqlcmd call. With no Azure parameters it targets the named local
     * instance without explicit credentials and trusts the server certificate. With Azure
     * parameters it connects to endpoint,port with explicit SQL credentials and no query timeout.
     * Header-less table formatting leaves just the value, which is trimmed and returned without
     * any error-line check.
     */
    public String getMsDbVersionUsingSqlcmd(String instanceName, MssqlAzureParameters mssqlAzureParameters)
            throws AgentException {
        String fullInstanceName = getFullInstanceName(instanceName);
        // The doubled quotes are not collapsed: MessageFormat inserts an argument literally, and
        // the pattern's ''{1}'' wraps it in single quotes. PowerShell therefore receives -Query
        // 'SELECT SERVERPROPERTY(''productversion'') as version', where '' is its escape for one
        // quote inside a single-quoted string.
        String versionQuery = "SELECT SERVERPROPERTY(''productversion'') as version";
        // {1,number,#} prints the port without grouping separators, so 1433 stays 1433 rather than
        // becoming 1,433.
        String versionCommand = mssqlAzureParameters == null
                ? MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                fullInstanceName, versionQuery)
                : MessageFormat.format(
                        "Invoke-Sqlcmd -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -Query ''{5}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                        mssqlAzureParameters.getEndpoint(), mssqlAzureParameters.getPort(),
                        mssqlAzureParameters.getDatabaseName(), mssqlAzureParameters.getUser(),
                        mssqlAzureParameters.getPassword(), versionQuery);
        String rawVersionData = CommandLineExecutor.executeCommandLine(versionCommand);
        return rawVersionData.trim();
    }

    /**
     * Only the service, user, password and port are copied from the request into the configuration
     * handed to queryOracleVersion. Every other connection field keeps its DatabaseConfiguration
     * default.
     */
    private String getOracleVersion(DbVersionRequest versionRequest) throws AgentException {
        DatabaseConfiguration configuration = new DatabaseConfiguration();
        configuration.setService(versionRequest.getService());
        configuration.setUsername(versionRequest.getDbUser());
        configuration.setPassword(versionRequest.getDbPassword());
        configuration.setPort(versionRequest.getPort());

        return queryOracleVersion(configuration);
    }

    /**
     * Runs sqlplus -v as the Oracle OS user, keeps the text from the first Version keyword onward,
     * then drops every character that is not a digit or dot. Example: a banner ending in Version
     * 19.3.0.0.0 yields 19.3.0.0.0. A banner with only Release 12.1.0.2.0 - Production has no
     * keyword, so the whole text is stripped and gives 12.1.0.2.0. Every exception, including the
     * unsupported-OS one, is wrapped, which lets getDbVersion fall back to JDBC.
     */
    private static String getOraVersion(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        try {
            String output = CommandLineExecutor
                    .executeCommandLine(buildOraHomeVersionCommand(dbHomeVersionRequest));
            int pos = output.indexOf("Version");
            if (pos > 0) {
                output = output.substring(pos);
            }
            output = output.trim().replaceAll("[^\\d.]", "");
            return output;
        } catch (Exception e) {
            throw new AgentException(
                    MessageFormat.format("Failed to get Oracle Home Version. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Picks the database family from the first non-null variables block, in the order Oracle,
     * PostgreSQL, MSSQL, MySQL RDS. A request with none of them returns without touching the
     * status. Only the MySQL branch can let an AgentException escape; the other branches record
     * failures in status.
     */
    public void beginBackup(@Valid DbBackupRequest dbBackupRequest, GIStatus status) {
        if (dbBackupRequest.getOracleVariables() != null) {
            beginOracleBackup(dbBackupRequest, status);
        } else if (dbBackupRequest.getPostgresVariables() != null) {
            switchPostgresBackup(dbBackupRequest, status, true);
        } else if (dbBackupRequest.getMsSqlBackupVariables() != null) {
            beginMsSQLBackup(dbBackupRequest, status);
        } else if (dbBackupRequest.getMysqlRdsParameters() != null) {
            executeMysqlRdsBackup(dbBackupRequest, status, true);
        }
    }

    /**
     * Uses the same dispatch order as beginBackup. The MSSQL begin phase only checks that the
     * database is online and changes nothing, so this branch just marks the status UP and logs
     * that no action was taken.
     */
    public void endBackup(@Valid DbBackupRequest dbBackupRequest, GIStatus status) {
        if (dbBackupRequest.getOracleVariables() != null) {
            endOracleBackup(dbBackupRequest, status);
        } else if (dbBackupRequest.getPostgresVariables() != null) {
            switchPostgresBackup(dbBackupRequest, status, false);
        } else if (dbBackupRequest.getMsSqlBackupVariables() != null) {
            String msg = "EndBackup (dummy) is completed (without any actions).";
            logger.debug(msg);
            status.setStatus(Status.UP).getLogs().add(currentTimestampBlock(msg));
        } else if (dbBackupRequest.getMysqlRdsParameters() != null) {
            executeMysqlRdsBackup(dbBackupRequest, status, false);
        }
    }

    /**
     * Copies beginBackup.sh to the system temp directory under that fixed name, marks it
     * executable, runs it with the default backup parameters for the SID, and inspects the output,
     * where ORA-01123 lines do not count as failures. The copy is listed in rmList before it runs,
     * so the finally block deletes it even when execution throws. updateDetails then stamps the
     * request onto the status whatever the outcome.
     */
    private void beginOracleBackup(DbBackupRequest dbBackupRequest, GIStatus status) {
        List<String> rmList = new ArrayList<>();
        try {
            OracleVariables oracleVariables = dbBackupRequest.getOracleVariables();

            File beginBackupScript = processService.copyResourceFile("beginBackup.sh",
                    FileUtils.getTempDirectoryPath(), "beginBackup.sh");
            rmList.add(beginBackupScript.getAbsolutePath());
            processService.changeFileMod(beginBackupScript);
            // The start line is logged before the script runs, so the status shows the attempt
            // even if execution throws.
            status.getLogs().add(currentTimestampBlock("Start beginBackup on DB: " + oracleVariables.getOracleSid()));

            String scriptOutput = processService.executeScript(oracleVariables,
                    beginBackupScript.getAbsolutePath(),
                    ProcessService.getDefaultBackupScriptParameters(oracleVariables),
                    status.getLogs());

            List<String> excludeErrorCodes = Collections.singletonList("ORA-01123");
            List<String> beginBackupExecutionErrors = processService.getAnyErrorLines(scriptOutput, excludeErrorCodes);
            if (!beginBackupExecutionErrors.isEmpty()) {
                String msg = MessageFormat.format("Oracle errors during beginBackup execution: {0}",
                        StringUtils.join(beginBackupExecutionErrors, "\r\n"));
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
            } else {
                logger.debug("beginBackup on DB: " + oracleVariables.getOracleSid() + " is completed. Script output: " + scriptOutput);
                status.setStatus(Status.UP).getLogs()
                        .add(currentTimestampBlock("BeginBackup script completed execution on DB " + oracleVariables.getOracleSid()));
            }
        } catch (Exception e) {
            logger.error("Error during beginBackup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during beginBackup execution:" + e.getMessage(), "ERROR"));
        } finally {
            Utils.removeFilesSilently(rmList, status);
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * No script is copied here; ProcessService's online check is the whole begin phase. An empty
     * answer is read as the database not being online. Non-empty output is then scanned for
     * PowerShell error lines before the status becomes UP.
     */
    private void beginMsSQLBackup(@Valid DbBackupRequest dbBackupRequest, GIStatus status) {
        try {
            MsSQLBackupVariables msSQLBackupVariables = dbBackupRequest.getMsSqlBackupVariables();
            String commandOutput = processService.checkIfMsSqlDbIsOnline(msSQLBackupVariables);
            if (commandOutput.isEmpty()) {
                String msg = MessageFormat.format("MsSQL Database {0} is not online", msSQLBackupVariables.getDatabaseName());
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
            } else {
                List<String> beginBackupExecutionErrors = processService.getPowerShellErrorLines(commandOutput);
                if (!beginBackupExecutionErrors.isEmpty()) {
                    String msg = MessageFormat.format("MsSQL errors during beginBackup execution: {0}",
                            StringUtils.join(beginBackupExecutionErrors, "\r\n"));
                    logger.error(msg);
                    status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
                } else {
                    logger.debug("beginBackup on DB: " + msSQLBackupVariables.getDatabaseName() + " is completed. Script output: " + commandOutput);
                    status.setStatus(Status.UP).getLogs()
                            .add(currentTimestampBlock("BeginBackup script completed execution on DB " + msSQLBackupVariables.getDatabaseName()));
                }
            }
        } catch (Exception e) {
            logger.error("Error during beginMsSQLBackup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during beginMsSQLBackup execution: " + e.getMessage(), "ERROR"));
        } finally {
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * Follows the same flow as beginOracleBackup but runs endBackup.sh, and ORA-01142 lines are
     * excluded from the failure check instead of ORA-01123.
     */
    private void endOracleBackup(DbBackupRequest dbBackupRequest, GIStatus status) {
        List<String> rmList = new ArrayList<>();
        try {
            OracleVariables oracleVariables = dbBackupRequest.getOracleVariables();
            File endBackupScript = processService.copyResourceFile("endBackup.sh",
                    FileUtils.getTempDirectoryPath(), "endBackup.sh");
            rmList.add(endBackupScript.getAbsolutePath());
            processService.changeFileMod(endBackupScript);
            status.getLogs().add(currentTimestampBlock("Start endBackup on DB: " + oracleVariables.getOracleSid()));

            String scriptOutput = processService.executeScript(oracleVariables,
                    endBackupScript.getAbsolutePath(),
                    ProcessService.getDefaultBackupScriptParameters(oracleVariables),
                    status.getLogs());

            List<String> excludeErrorCodes = Collections.singletonList("ORA-01142");
            List<String> endBackupExecutionErrors = processService.getAnyErrorLines(scriptOutput,
                    excludeErrorCodes);
            if (!endBackupExecutionErrors.isEmpty()) {
                String msg = MessageFormat.format("Oracle errors during endBackup execution: {0}",
                        StringUtils.join(endBackupExecutionErrors, "\r\n"));
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
            } else {
                logger.debug("EndBackup on DB: " + oracleVariables.getOracleSid() + " is completed. Script output: " + scriptOutput);
                status.setStatus(Status.UP).getLogs()
                        .add(currentTimestampBlock("EndBackup script completed execution on DB " + oracleVariables.getOracleSid()));
            }
        } catch (Exception e) {
            logger.error("Error during endBackup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during endBackup execution: " + e.getMessage(), "ERROR"));
        } finally {
            Utils.removeFilesSilently(rmList, status);
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * Handles primary and standby clusters differently. On a primary, begin starts start_backup.sh
     * in a background thread, and end only rewrites a lock file whose path the running script was
     * given. On a standby, begin pauses WAL replay and end resumes it with a single psql call, and
     * begin then confirms the pause took effect. Failures on the calling thread become an ERROR
     * status rather than exceptions.
     */
    private void switchPostgresBackup(DbBackupRequest dbBackupRequest, GIStatus status, boolean isBeginBackup) {
        String backupPhaseName = isBeginBackup ? "begin" : "end";
        LinkedList<String> rmList = new LinkedList<>();
        try {
            // Scripts and the lock file live in a fixed subdirectory of the system temp directory,
            // created on first use. createDirectory needs the temp directory itself to exist
            // already.
            Path accTempDirectoryPath = Paths.get(FileUtils.getTempDirectoryPath() + "/valnetra_temp");
            if (!accTempDirectoryPath.toAbsolutePath().toFile().exists()) {
                Files.createDirectory(accTempDirectoryPath);
            }
            PostgresVariables postgresVariables = dbBackupRequest.getPostgresVariables();

            // The lock file name uses the volume id when one is given and the port otherwise, so
            // begin and end for the same cluster agree on one file. Example: no volume id and port
            // 5432 give acc_backup_5432.txt.
            String uniqueId = StringUtils.isNotBlank(dbBackupRequest.getVolumeId()) ? dbBackupRequest.getVolumeId() :
                    String.valueOf(dbBackupRequest.getPostgresVariables().getPort());

            File accBackupLockFile = new File(MessageFormat.format("{0}/acc_backup_{1}.txt", accTempDirectoryPath, uniqueId));

            // Decided by pg_is_in_recovery on every call. A query error or unexpected output
            // throws and ends in the catch below as an ERROR status.
            boolean isPrimaryDb = isPrimaryPostgresDb(postgresVariables);
            if (isPrimaryDb) {
                if (isBeginBackup) {
                    // Special case - execute just script
                    FileUtils.deleteQuietly(accBackupLockFile);
                    FileUtils.writeStringToFile(accBackupLockFile, "0", StandardCharsets.UTF_8);
                    rmList.add(accBackupLockFile.getAbsolutePath());
                    // A random file name means two begin calls never share a script copy in the
                    // shared temp subdirectory.
                    String targetFileName = UUID.randomUUID() + ".sh";
                    File destinationFile = processService.copyResourceFile("postgresql/start_backup.sh",
                            accTempDirectoryPath.toString(), targetFileName);
                    processService.changeFileMod(destinationFile);
                    rmList.add(destinationFile.getAbsolutePath());
                    // The arguments, in order, are: the port, the database user, the password
                    // wrapped by singleQuoteShellArgument, the lock file path and the database
                    // home. The port is concatenated with an empty string rather than formatted as
                    // a number, so no grouping separators appear.
                    String backupSqlCommand = MessageFormat.format(
                            "{0} {1} {2} {3} {4} {5}",
                            destinationFile.getAbsoluteFile(),
                            (postgresVariables.getPort()) + "",
                            postgresVariables.getDbUser(),
                            ProcessService.singleQuoteShellArgument(postgresVariables.getDbPassword()),
                            accBackupLockFile,
                            postgresVariables.getDbHomeDir());
                    List<String> backupBashSqlCommandsAsUser = GenericCommandBuilder.buildBashCommandsExecuteAsUser(
                            postgresVariables.getOsUser(),
                            backupSqlCommand);
                    // Shared with the background thread. Its value after the three-second wait
                    // decides whether this call reports the script as started. The script runs
                    // detached so that the begin call can return while the backup is still in
                    // progress.
                    AtomicBoolean hasError = new AtomicBoolean(false);
                    // Runs the command as the database OS user. If the launch fails, the thread
                    // logs the error, flags hasError, sets ERROR, deletes the queued files and
                    // throws, but the throw only ends this thread and never reaches the caller.
                    // When the script exits, the thread sets hasError from the PostgreSQL error
                    // lines, logs success or failure into status, and deletes the lock file and
                    // script copy. These status updates can arrive after switchPostgresBackup has
                    // returned.
                    Thread backUpThread = new Thread(() -> {
                        String backupSqlCommandOutput;
                        try {
                            backupSqlCommandOutput = CommandLineExecutor.executeCommand(backupBashSqlCommandsAsUser, false);
                        } catch (Exception commandError) {
                            String errorMsg = MessageFormat.format("Postgres backup script for GI ''{0}'' on port {1,number,#} startup failed:\n{2}",
                                    postgresVariables.getClusterName(), (postgresVariables.getPort()), commandError.getMessage());
                            logger.error(errorMsg, commandError);
                            hasError.set(true);
                            status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(errorMsg, "ERROR"));
                            // The thread does its own cleanup on both paths, because the calling
                            // method returns long before the script ends and has no finally block
                            // that deletes these files.
                            Utils.removeFilesSilently(rmList, null);
                            throw new AgentException(errorMsg, commandError);
                        }
                        List<String> errors = processService.getPostgresErrorLines(backupSqlCommandOutput);
                        hasError.set(!errors.isEmpty());
                        if (!errors.isEmpty()) {
                            String failureMsg = MessageFormat.format("Postgres backup script for GI ''{0}'' on port {1,number,#} execution failed:\n{2}",
                                    postgresVariables.getClusterName(), (postgresVariables.getPort()), StringUtils.join(errors, "\r\n"));
                            logger.error(failureMsg);
                            status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(failureMsg, "ERROR"));
                        } else {
                            String successMsg = MessageFormat.format("Postgres backup script for GI ''{0}'' on port {1,number,#} executed successfully, output: {2}",
                                    postgresVariables.getClusterName(), (postgresVariables.getPort()), backupSqlCommandOutput.trim());
                            logger.info(successMsg);
                            status.getLogs().add(currentTimestampBlock(successMsg));
                        }
                        Utils.removeFilesSilently(rmList, null);
                    });
                    // A daemon thread does not keep the JVM alive, so shutting the agent down does
                    // not wait for the script.
                    backUpThread.setDaemon(true);
                    backUpThread.start();
                    // Gives the script three seconds to fail fast. An error reported within that
                    // window makes this method return before setting UP. A script still running at
                    // that point is treated as started, and if it fails later, the thread turns
                    // the status to ERROR after UP was already set.
                    Thread.sleep(3000);
                    if (hasError.get()) {
                        return;
                    }
                    String msg = MessageFormat.format(
                            "Postgres begin backup script for GI ''{0}'' on port {1,number,#} is started",
                            postgresVariables.getClusterName(),
                            (postgresVariables.getPort()));
                    logger.info(msg);
                    status.getLogs().add(currentTimestampBlock(msg));
                } else {
                    // End on a primary neither waits for the script nor checks its result: it
                    // overwrites the lock file with 1 and reports success. writeStringToFile
                    // creates the file if begin never ran.
                    FileUtils.writeStringToFile(accBackupLockFile, "1", StandardCharsets.UTF_8);
                    String msg = MessageFormat.format("Postgres end backup notification for GI ''{0}'' on port {1,number,#} is passed successfully",
                            postgresVariables.getClusterName(), (postgresVariables.getPort()));
                    logger.info(msg);
                    status.getLogs().add(currentTimestampBlock(msg));
                }
            } else {
                // database cluster is in slave configuration. Need to switch pause/wal_replay also on slave
                String sqlText = isBeginBackup ? "select pg_wal_replay_pause();" : "select pg_wal_replay_resume();";
                if (isBeginBackup) {
                    String message = MessageFormat.format("Postgres GI ''{0}'' on port {1,number,#} in slave mode!", postgresVariables.getClusterName(), (postgresVariables.getPort()));
                    logger.info(message);
                    status.getLogs().add(currentTimestampBlock(message));
                }
                // The psql call runs as the database OS user with the password and SQL inlined by
                // GenericCommandBuilder. Any PostgreSQL error line in the output makes this phase
                // return with ERROR before the pause is verified.
                String backupSqlCommand = GenericCommandBuilder.buildPostgresInlineSqlFullCommand(postgresVariables.getDbHomeDir(),
                        Math.toIntExact(postgresVariables.getPort()), postgresVariables.getDbUser(), postgresVariables.getDbPassword(), sqlText);
                List<String> backupBashSqlCommandsAsUser = GenericCommandBuilder.buildBashCommandsExecuteAsUser(postgresVariables.getOsUser(), backupSqlCommand);
                String backupSqlCommandOutput = CommandLineExecutor.executeCommand(backupBashSqlCommandsAsUser, false);

                List<String> errors = processService.getPostgresErrorLines(backupSqlCommandOutput);
                if (!errors.isEmpty()) {
                    String msg = MessageFormat.format("Postgres backup command ''{0}'' for GI (in slave mode) ''{1}'' on port {2,number,#} execution failed:\n{3}",
                            sqlText, postgresVariables.getClusterName(), (postgresVariables.getPort()), StringUtils.join(errors, "\r\n"));
                    logger.error(msg);
                    status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
                    return;
                } else {
                    String msg = MessageFormat.format("Postgres backup command ''{0}'' for GI (in slave mode) ''{1}'' on port {2,number,#} executed successfully, output: {3}",
                            sqlText, postgresVariables.getClusterName(), (postgresVariables.getPort()), backupSqlCommandOutput.trim());
                    logger.info(msg);
                    status.getLogs().add(currentTimestampBlock(msg));
                }
            }

            if (isBeginBackup && !isPrimaryDb) {
                // database cluster is in slave configuration. Need to check it was swiched successfully
                String checkReplicationSqlCommand = GenericCommandBuilder.buildPostgresInlineSqlFullCommand(postgresVariables.getDbHomeDir(),
                        Math.toIntExact(postgresVariables.getPort()), postgresVariables.getDbUser(), postgresVariables.getDbPassword(),
                        "select pg_is_wal_replay_paused ();");
                // The trimmed output must end with t. For example, an output of just t passes,
                // while f, blank output or a PostgreSQL error line returns early with ERROR and
                // skips the final UP.
                String checkReplicationCommandOutput = CommandLineExecutor.executeBashCommand(GenericCommandBuilder.buildBashExecuteAsUser(postgresVariables.getOsUser(), checkReplicationSqlCommand), false, status).trim();
                List<String> checkReplicationErrors = processService.getPostgresErrorLines(checkReplicationCommandOutput);
                if (!checkReplicationErrors.isEmpty()) {
                    String msg = MessageFormat.format("Postgres replication status verification for GI ''{0}'' on port {1,number,#} execution failed:\n{2}",
                            postgresVariables.getClusterName(), (postgresVariables.getPort()), StringUtils.join(checkReplicationErrors, "\r\n"));
                    logger.error(msg);
                    status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
                    return;
                }
                if (StringUtils.isBlank(checkReplicationCommandOutput) || !checkReplicationCommandOutput.endsWith("t")) {
                    String msg = MessageFormat.format("Postgres replication status for GI ''{0}'' on port {1,number,#} was not switched to ''t'', current status: {2}",
                            postgresVariables.getClusterName(), (postgresVariables.getPort()), checkReplicationCommandOutput);
                    logger.error(msg);
                    status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
                    return;
                } else {
                    String msg = MessageFormat.format("Postgres replication status for GI ''{0}'' on port {1,number,#} was switched successfully, current status: {2}",
                            postgresVariables.getClusterName(), (postgresVariables.getPort()), checkReplicationCommandOutput);
                    logger.info(msg);
                    status.getLogs().add(currentTimestampBlock(msg));
                }
            }
            // Reached by every path that did not return early, including a primary begin whose
            // script is still running in the background.
            status.setStatus(Status.UP);
        } catch (Exception e) {
            // Covers failures before the thread starts, an interrupted three-second sleep,
            // lock-file write errors and every standby step. The message names the phase, for
            // example Error during end backup execution: followed by the cause.
            String msg = MessageFormat.format("Error during {0} backup execution: {1}", backupPhaseName, e.getMessage());
            logger.error(msg, e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock(msg, "ERROR"));
        } finally {
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * Runs one SQL statement per phase through psql. On a primary that is the backup start or stop
     * function; on a standby it is the WAL replay pause or resume, followed by the same pause
     * verification as switchPostgresBackup. Nothing runs in the background and no lock file is
     * used.
     */
    private void switchPostgresBackup_old(DbBackupRequest dbBackupRequest, GIStatus status, boolean isBeginBackup) {
        String backupPhaseName = isBeginBackup ? "begin" : "end";
        try {
            PostgresVariables postgresVariables = dbBackupRequest.getPostgresVariables();

            boolean isPrimaryDb = isPrimaryPostgresDb(postgresVariables);
            String majorDbVersion = dbBackupRequest.getPostgresVariables().getMajorDbVersion();
             String procedureStart = "pg_start_backup('');";
             String procedureStop = "pg_stop_backup();";
            // A blank major version keeps the pg_start_backup and pg_stop_backup names. A
            // non-numeric value makes parseInt throw NumberFormatException, which the catch below
            // turns into an ERROR status.
            if (StringUtils.isNotBlank(majorDbVersion)) {
                int version = Integer.parseInt(majorDbVersion);
                // PostgreSQL 15 and 16 uses pg_backup_start and pg_backup_stop procedures
                if (version == 15 || version == 16) {
                    procedureStart = "pg_backup_start('');";
                    procedureStop = "pg_backup_stop();";
                }
            }
            // Example: begin on a standby gives select pg_wal_replay_pause();, and end on a
            // primary with major version 16 gives select pg_backup_stop();.
            String sqlText = isBeginBackup ? (isPrimaryDb ? "select " + procedureStart : "select pg_wal_replay_pause();") : (isPrimaryDb ? "select " + procedureStop : "select pg_wal_replay_resume();");
            logger.debug(MessageFormat.format("Postgres DB is primary - {0}, going to execute command {1}", isPrimaryDb, sqlText));
            String backupSqlCommand = GenericCommandBuilder.buildPostgresInlineSqlFullCommand(postgresVariables.getDbHomeDir(),
                    Math.toIntExact(postgresVariables.getPort()), postgresVariables.getDbUser(), postgresVariables.getDbPassword(), sqlText);
            List<String> backupBashSqlCommandsAsUser = GenericCommandBuilder.buildBashCommandsExecuteAsUser(postgresVariables.getOsUser(), backupSqlCommand);
            String backupSqlCommandOutput = CommandLineExecutor.executeCommand(backupBashSqlCommandsAsUser, false);

            List<String> errors = processService.getPostgresErrorLines(backupSqlCommandOutput);
            if (!errors.isEmpty()) {
                String msg = MessageFormat.format("Postgres errors during {0} backup execution: {1}", backupPhaseName,
                        StringUtils.join(errors, "\r\n"));
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
                return;
            } else {
                String msg = MessageFormat.format("Postgres {0} backup execution completed successfully, output: {1}", backupPhaseName,
                        StringUtils.join(backupSqlCommandOutput, "\r\n"));
                logger.info(msg);
                status.getLogs().add(currentTimestampBlock(msg));
            }

            if (isBeginBackup && !isPrimaryDb) {
                // database cluster is in slave configuration. Need to check it was switched successfully
                String checkReplicationSqlCommand = GenericCommandBuilder.buildPostgresInlineSqlFullCommand(postgresVariables.getDbHomeDir(),
                        Math.toIntExact(postgresVariables.getPort()), postgresVariables.getDbUser(), postgresVariables.getDbPassword(),
                        "select pg_is_wal_replay_paused ();");
                String checkReplicationCommandOutput = CommandLineExecutor.executeBashCommand(GenericCommandBuilder.buildBashExecuteAsUser(postgresVariables.getOsUser(), checkReplicationSqlCommand), false, status).trim();
                List<String> checkReplicationErrors = processService.getPostgresErrorLines(checkReplicationCommandOutput);
                if (!checkReplicationErrors.isEmpty()) {
                    String replicationErrorMsg = MessageFormat.format("Postgres errors during replication status verification: {0}",
                            StringUtils.join(checkReplicationErrors, "\r\n"));
                    logger.error(replicationErrorMsg);
                    status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(replicationErrorMsg, "ERROR"));
                    return;
                }

                if (StringUtils.isBlank(checkReplicationCommandOutput) || !checkReplicationCommandOutput.endsWith("t")) {
                    String notSwitchedMsg = MessageFormat.format(
                            "Postgres replication status was not switched to ''t'', current status: {0}",
                            checkReplicationCommandOutput);
                    logger.error(notSwitchedMsg);
                    status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(notSwitchedMsg, "ERROR"));
                    return;
                } else {
                    String switchedMsg = MessageFormat.format(
                            "Postgres replication status was switched successfully, current status: ''{0}''",
                            checkReplicationCommandOutput);
                    logger.info(switchedMsg);
                    status.getLogs().add(currentTimestampBlock(switchedMsg));
                }
            }

            String completedMsg = MessageFormat.format(
                    "Postgres {0} backup on Source DB running in ''{1}'' is completed. Script output: {2}",
                    backupPhaseName, postgresVariables.getDbHomeDir(), backupSqlCommandOutput);
            logger.debug(completedMsg);
            status.setStatus(Status.UP).getLogs().add(currentTimestampBlock(completedMsg));
        } catch (Exception e) {
            logger.error("Error during endBackup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock(MessageFormat.format("Error during {0} backup execution: {1}",
                            backupPhaseName, e.getMessage()), "ERROR"));
        } finally {
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * Runs select pg_is_in_recovery(); through psql on localhost as the database OS user.
     * MessageFormat turns ''SQL'' into a single-quoted heredoc delimiter, so the shell expands
     * nothing inside the query. The answer is inverted: t means the server is in recovery, a
     * standby, so false is returned, and f means primary. Example: output of a space, f and
     * trailing newlines becomes f after trimming, newline removal and lowercasing, and yields
     * true. Any other ending throws AgentException.
     */
    private boolean isPrimaryPostgresDb(PostgresVariables postgresVariables) throws Exception {
        String sqlCommand = MessageFormat.format("PGPASSWORD=''{0}'' {1}/bin/psql -h {2} -p {3,number,#} -t <<''SQL''\nselect pg_is_in_recovery();\nSQL", postgresVariables.getDbPassword(), postgresVariables.getDbHomeDir(), "localhost", postgresVariables.getPort());
        String sqlCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(postgresVariables.getOsUser(), sqlCommand);
        String output = CommandLineExecutor.executeBashCommandWithMockedLogs(sqlCommandAsUser, false);
        List<String> errors = processService.getPostgresErrorLines(output);
        if (!errors.isEmpty()) {
            String message = MessageFormat.format("Postgres errors during call pg_is_in_recovery() function: {0}",
                    StringUtils.join(errors, "\r\n"));
            logger.error(message);
            throw new AgentException(message);
        }
        output = output.trim().replaceAll("\n", "").toLowerCase();
        if (output.endsWith("t")) {
            return false;
        } else if (output.endsWith("f")) {
            return true;
        } else {
            throw new AgentException(MessageFormat.format("Could not define whether Postgres database primary or slave by retrieved output is ''{0}''. Expected either 't' or 'f' ", output));
        }
    }

    /**
     * Copies and runs kill_all_rman_sessions.sh in the same way as the backup scripts. With
     * ignoreOracleErrors, Oracle error lines are only logged as ERROR entries and the status is
     * left unchanged. Without it, the AgentException thrown is caught by this same method and
     * turns the status to ERROR. In neither case does an exception reach the caller, and this
     * method never sets the status to UP.
     */
    public void killAllRmanSessions(OracleVariables oracleVariables, GIStatus status,
                                    boolean ignoreOracleErrors) {
        List<String> rmList = new ArrayList<>();
        try {
            File killAllRmanSessionsScript = processService.copyResourceFile(
                    "kill_all_rman_sessions.sh",
                    FileUtils.getTempDirectoryPath(), "kill_all_rman_sessions.sh");
            rmList.add(killAllRmanSessionsScript.getAbsolutePath());
            processService.changeFileMod(killAllRmanSessionsScript);
            status.getLogs().add(currentTimestampBlock("Start killing all RMAN sessions on DB: " + oracleVariables.getOracleSid()));

            String scriptOutput = processService.executeScript(oracleVariables,
                    killAllRmanSessionsScript.getAbsolutePath(),
                    ProcessService.getDefaultBackupScriptParameters(oracleVariables),
                    status.getLogs());

            List<String> scriptExecutionErrors = processService.getOracleErrorLines(scriptOutput);
            if (!scriptExecutionErrors.isEmpty()) {
                String msg = MessageFormat.format("Oracle errors during kill all RMAN sessions execution: {0}",
                        StringUtils.join(scriptExecutionErrors, "\r\n"));
                if (ignoreOracleErrors) {
                    status.getLogs().add(currentTimestampBlock(msg, "ERROR"));
                } else {
                    throw new AgentException(msg);
                }
            } else {
                status.getLogs().add(currentTimestampBlock("Kill all RMAN sessions on DB: " + oracleVariables.getOracleSid() + " is completed."));
            }
        } catch (Exception e) {
            logger.error("Error during kill all RMAN sessions execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during kill all RMAN sessions execution: " + e.getMessage(), "ERROR"));
        } finally {
            Utils.removeFilesSilently(rmList, status);
        }
    }

    /**
     * Creates and returns its own GIStatus, so callers read the outcome from the return value
     * rather than passing a status in. Otherwise the flow matches beginOracleBackup using
     * oracle/shutdownOracle.sh: the script copy is deleted and the request details are stamped in
     * the finally block.
     */
    public GIStatus shutdownOracleLiveGi(DbBackupRequest request) {
        GIStatus status = new GIStatus();
        List<String> rmList = new ArrayList<>();
        try {
            OracleVariables oracleVariables = request.getOracleVariables();

            File shutdownScript = processService.copyResourceFile("oracle/shutdownOracle.sh",
                    FileUtils.getTempDirectoryPath(), "shutdownOracle.sh");
            rmList.add(shutdownScript.getAbsolutePath());
            processService.changeFileMod(shutdownScript);
            status.getLogs().add(currentTimestampBlock("Start shutdown on Oracle DB: " + oracleVariables.getOracleSid()));

            String scriptOutput = processService.executeScript(oracleVariables,
                    shutdownScript.getAbsolutePath(),
                    ProcessService.getDefaultBackupScriptParameters(oracleVariables),
                    status.getLogs());

            // Ignore ORA-01034 error: "ORACLE not available"
            List<String> excludeErrorCodes = Collections.singletonList("ORA-01034");
            List<String> errors = processService.getAnyErrorLines(scriptOutput, excludeErrorCodes);
            if (!errors.isEmpty()) {
                String msg = MessageFormat.format("Oracle errors during shutdown execution: {0}",
                        StringUtils.join(errors, "\r\n"));
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
            } else {
                logger.debug("Shutdown on DB: " + oracleVariables.getOracleSid() + " completed. Script output: " + scriptOutput);
                status.setStatus(Status.UP).getLogs()
                        .add(currentTimestampBlock("Shutdown completed on Oracle DB " + oracleVariables.getOracleSid()));
            }
        } catch (Exception e) {
            logger.error("Error during Oracle shutdown execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during Oracle shutdown execution: " + e.getMessage(), "ERROR"));
        } finally {
            Utils.removeFilesSilently(rmList, status);
            status.updateDetails(request);
        }
        return status;
    }

    /**
     * Follows the same flow as shutdownOracleLiveGi using oracle/startupOracle.sh. The returned
     * status is UP only when the output holds no error line outside the excluded list.
     */
    public GIStatus startupOracleLiveGi(DbBackupRequest request) {
        GIStatus status = new GIStatus();
        List<String> rmList = new ArrayList<>();
        try {
            OracleVariables oracleVariables = request.getOracleVariables();

            File startupScript = processService.copyResourceFile("oracle/startupOracle.sh",
                    FileUtils.getTempDirectoryPath(), "startupOracle.sh");
            rmList.add(startupScript.getAbsolutePath());
            processService.changeFileMod(startupScript);
            status.getLogs().add(currentTimestampBlock("Start startup on Oracle DB: " + oracleVariables.getOracleSid()));

            String scriptOutput = processService.executeScript(oracleVariables,
                    startupScript.getAbsolutePath(),
                    ProcessService.getDefaultBackupScriptParameters(oracleVariables),
                    status.getLogs());

            // Error codes that are not treated as startup failures
            List<String> excludeErrorCodes = Arrays.asList("ORA-00279", "ORA-00280", "ORA-00289", "ORA-00278", "ORA-01142", "ORA-01034");
            List<String> errors = processService.getAnyErrorLines(scriptOutput, excludeErrorCodes);
            if (!errors.isEmpty()) {
                String msg = MessageFormat.format("Oracle errors during startup execution: {0}",
                        StringUtils.join(errors, "\r\n"));
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
            } else {
                logger.debug("Startup on DB: " + oracleVariables.getOracleSid() + " completed. Script output: " + scriptOutput);
                status.setStatus(Status.UP).getLogs()
                        .add(currentTimestampBlock("Startup completed on Oracle DB " + oracleVariables.getOracleSid()));
            }
        } catch (Exception e) {
            logger.error("Error during Oracle startup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during Oracle startup execution: " + e.getMessage(), "ERROR"));
        }
        finally {
            Utils.removeFilesSilently(rmList, status);
            status.updateDetails(request);
        }
        return status;
    }

    /**
     * Runs postgresql/stopPostgresLiveGi.sh as the database OS user, with the port and home
     * directory as arguments. Failure is detected only by the literal text ERROR: anywhere in the
     * output, or by an exception. The script copy is removed in finally, and no request details
     * are stamped onto the returned status.
     */
    public GIStatus stopPostgresLiveGi(DbBackupRequest request) {
        GIStatus status = new GIStatus();
        List<String> rmList = new ArrayList<>();
        try {
            PostgresVariables pgVars = request.getPostgresVariables();
            String osUser = pgVars.getOsUser();
            String port = String.valueOf(pgVars.getPort());
            String dbHomeDir = pgVars.getDbHomeDir();
            status.getLogs().add(currentTimestampBlock("Stopping PostgreSQL on port: " + port));

            File script = processService.copyResourceFile("postgresql/stopPostgresLiveGi.sh",
                    FileUtils.getTempDirectoryPath(), "stopPostgresLiveGi.sh");
            rmList.add(script.getAbsolutePath());
            processService.changeFileMod(script);

            String stopOutput = CommandLineExecutor.executeBashCommand(
                    GenericCommandBuilder.buildBashExecuteAsUser(osUser,
                            script.getAbsolutePath() + " " + port + " " + dbHomeDir),
                    true, status);

            if (stopOutput.contains("ERROR:")) {
                String msg = MessageFormat.format("Errors during PostgreSQL stop: {0}", stopOutput.trim());
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
            } else {
                status.setStatus(Status.UP).getLogs()
                        .add(currentTimestampBlock("PostgreSQL on port " + port + " stopped. Output: " + stopOutput.trim()));
            }
        } catch (Exception e) {
            logger.error("Error during PostgreSQL stop: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during PostgreSQL stop: " + e.getMessage(), "ERROR"));
        } finally {
            Utils.removeFilesSilently(rmList, status);
        }
        return status;
    }

    /**
     * Works like stopPostgresLiveGi, but the script runs as root and receives port, home
     * directory, OS user and OS group in that order. Example: port 5432, home /usr/pgsql, user
     * postgres and group postgres give the argument string 5432 /usr/pgsql postgres postgres.
     */
    public GIStatus startPostgresLiveGi(DbBackupRequest request) {
        GIStatus status = new GIStatus();
        List<String> rmList = new ArrayList<>();
        try {
            PostgresVariables pgVars = request.getPostgresVariables();
            String osUser = pgVars.getOsUser();
            String osGroup = pgVars.getOsGroup();
            String port = String.valueOf(pgVars.getPort());
            String dbHomeDir = pgVars.getDbHomeDir();
            status.getLogs().add(currentTimestampBlock("Starting PostgreSQL on port: " + port));

            File script = processService.copyResourceFile("postgresql/startPostgresLiveGi.sh",
                    FileUtils.getTempDirectoryPath(), "startPostgresLiveGi.sh");
            rmList.add(script.getAbsolutePath());
            processService.changeFileMod(script);

            String startOutput = CommandLineExecutor.executeBashCommand(
                    GenericCommandBuilder.buildBashExecuteAsUser("root",
                            script.getAbsolutePath() + " " + port + " " + dbHomeDir + " " + osUser + " " + osGroup),
                    true, status);

            if (startOutput.contains("ERROR:")) {
                String msg = MessageFormat.format("Errors during PostgreSQL start: {0}", startOutput.trim());
                logger.error(msg);
                status.setStatus(Status.ERROR).getLogs().add(currentTimestampBlock(msg, "ERROR"));
            } else {
                status.setStatus(Status.UP).getLogs()
                        .add(currentTimestampBlock("PostgreSQL on port " + port + " started. Output: " + startOutput.trim()));
            }
        } catch (Exception e) {
            logger.error("Error during PostgreSQL start: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(currentTimestampBlock("Error during PostgreSQL start: " + e.getMessage(), "ERROR"));
        } finally {
            Utils.removeFilesSilently(rmList, status);
        }
        return status;
    }

    /**
     * Wraps the single path in a one-element list. The double-brace initializer creates an
     * anonymous ArrayList subclass for this.
     */
    public void removeFileOrDirectory(String absolutePath, GIStatus status) {
        removeFilesOrDirectories(new ArrayList<String>() {{
            add(absolutePath);
        }}, status);
    }

    /**
     * Deletes all paths with one bash command built by GenericCommandBuilder. Failures never
     * propagate; they only add a WARNING line to the status, so callers cannot tell from the
     * return whether anything was removed.
     */
    public void removeFilesOrDirectories(List<String> rmList, GIStatus status) {
        try {
            CommandLineExecutor
                    .executeBashCommand(GenericCommandBuilder.buildRemoveFilesOrDirectoriesCommand(rmList), status);
        } catch (Exception e) {
            status.getLogs().add(currentTimestampBlock("Remove Files command error: " + e.getMessage(), "WARNING"));
        }
    }

    /**
     * Runs prelaunch_checks.sh, copied as <giid>.sh, for the configured SID and home, and builds a
     * DbState from its output. Checks run in this order, and the first failure throws to the
     * caller: any Oracle error line, not exactly one cluster line, not exactly one log-mode line,
     * a log mode other than ARCHIVELOG in any case, then an empty or null spfile value. Stale
     * mounts are cleaned up only after all checks pass. The script copy is deleted in finally
     * whether or not a check threw.
     */
    public DbState prelaunchChecks(Configuration configuration) throws AgentException, IOException, InterruptedException {
        List<String> rmList = new ArrayList<>();
        try {
            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            String targetFileName = configuration.getGiid() + ".sh";

            DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
            OracleVariables oracleVariables = databaseConfiguration.toDatabaseVariables();

            File destinationFile = processService.copyResourceFile("prelaunch_checks.sh", tempDirectoryPath,
                    targetFileName);
            processService.changeFileMod(destinationFile);
            rmList.add(destinationFile.getAbsolutePath());
            configuration.getGiStatus().getLogs().add(currentTimestampBlock(
                    "Run pre-launch checks on DB (cluster type and ARCHIVELOG mode) using script : "
                            + databaseConfiguration.getDbSid()));

            ArrayList<String> params = new ArrayList<String>() {
                {
                    add(oracleVariables.getOracleSid());
                    add(oracleVariables.getOracleHome());
                }
            };

            String scriptOutput = processService.executeScript(oracleVariables,
                    destinationFile.getAbsolutePath(), params, configuration.getGiStatus().getLogs());

            logger.info("prelaunch scriptOutput {}", scriptOutput);

            List<String> oracleExecutionErrors = processService.getOracleErrorLines(scriptOutput);
            if (!oracleExecutionErrors.isEmpty()) {
                throw new AgentException(
                        MessageFormat.format("Oracle errors during pre-launch checks : {0}",
                                StringUtils.join(oracleExecutionErrors, "\r\n")));
            }

            List<String> clusterConfigurationSelectLines = processService
                    .getClusterConfigurationSelectLines(scriptOutput);
            if (clusterConfigurationSelectLines.size() != 1) {
                throw new AgentException(MessageFormat.format("Unexpected check cluster type execution output: {0}", scriptOutput));
            }
            // Boolean.parseBoolean returns true only for the word true in any case, so values such
            // as YES or 1 count as a non-cluster database.
            boolean clusterDB = Boolean.parseBoolean(clusterConfigurationSelectLines.get(0).trim());

            List<String> logModeSelectLines = processService.getLogModeSelectLines(scriptOutput);
            if (logModeSelectLines.size() != 1) {
                throw new AgentException(MessageFormat.format("Unexpected check log mode execution output: {0}", scriptOutput));
            }
            String logMode = logModeSelectLines.get(0).trim();
            if (!"ARCHIVELOG".equalsIgnoreCase(logMode)) {
                throw new AgentException(MessageFormat.format("The source database should be in ARCHIVELOG mode, but it is in {0} mode", logMode));
            }

            // validate spfile parameter is not empty
            List<String> spfileLines = processService.getSpfileSelectLines(scriptOutput);
            // A first spfile line reading null in any case counts as no spfile, the same as a
            // missing or blank line.
            if (spfileLines.isEmpty() || StringUtils.isBlank(spfileLines.get(0)) || spfileLines.get(0).trim().equalsIgnoreCase("null")) {
                throw new AgentException("Spfile is not configured on the source DB.");
            }


            // Unmount the mounted points under the /main_pool/ directory
            List<String> mounts = processService.getMountLines(scriptOutput);
            // Of the mount paths the script reports, only those under /main_pool/ that also appear
            // inside some currently mounted entry are unmounted and then deleted; other paths are
            // left alone. Example: a reported /main_pool/v1 is unmounted only if some listed mount
            // point string contains /main_pool/v1.
            if (!mounts.isEmpty()) {
                List<String> allMountPoints = fileSystemService.getAllMountedPoints();
                for (String mnt : mounts) {
                    if (mnt.startsWith("/main_pool/") && allMountPoints.stream().anyMatch(mountPoint -> mountPoint.contains(mnt))) {
                        fileSystemService.unmount(mnt, false);
                        removeFilesSilently(Collections.singletonList(mnt), configuration.getGiStatus());
                    }
                }
            }
            configuration.getGiStatus().getLogs().add(currentTimestampBlock(MessageFormat.format("The source database passed all required checks: LOG_MODE={0}, CLUSTER={1}", logMode, clusterDB)));
            return new DbState(clusterDB, logMode);
        } finally {
            removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }

    /**
     * Checks only the fields the chosen version path will use. DatabaseType.valueOf throws
     * IllegalArgumentException for an unknown name, so unsupported types are rejected here. For
     * PostgreSQL native backup both parameter blocks are optional at this stage; getDbVersion
     * rejects the case where neither is present. The default branch requires the JDBC fields that
     * the Oracle path needs.
     */
    public void validateDbVersionRequest(DbVersionRequest versionRequest) throws AgentException {
        switch (DatabaseType.valueOf(versionRequest.getDatabaseType())) {
            case AZURE_MSSQL_GI_BACKUP:
                validate(versionRequest.getMssqlAzureParameters());
                break;
            case MSSQL_GI_LIVE:
            case MSSQL_GI_NATIVE_BACKUP:
            case RDS_MSSQL_GI_BACKUP:
                checkRequiredField("instanceName", versionRequest.getInstanceName());
                break;
            case PG_GI_LIVE:
                checkRequiredField("osUser", versionRequest.getOsUser());
                checkRequiredField("dbHome", versionRequest.getDbHome());
                break;
            case MYSQL_GI_XTRA_BACKUP:
                MysqlXtraBackupParameters mysqlXtraBackupParameters = versionRequest.getMysqlXtraBackupParameters();
                if (mysqlXtraBackupParameters == null) {
                    throw new AgentException("Entity mysqlXtraBackupParameters is absent in request body!");
                }
                checkRequiredField("mysqlBinariesPath", mysqlXtraBackupParameters.getMysqlBinariesPath());
                checkRequiredField("host", mysqlXtraBackupParameters.getHost());
                checkRequiredField("port", mysqlXtraBackupParameters.getPort(), 1, 65535);
                checkRequiredField("dbUser", mysqlXtraBackupParameters.getDbUser());
                checkRequiredField("osUser", mysqlXtraBackupParameters.getOsUser());
                checkRequiredField("password", mysqlXtraBackupParameters.getPassword());
                break;
            case RDS_MYSQL_GI:
                MysqlRdsConnectivityParameters masterConnectivityParameters = versionRequest.getMasterConnectivityParameters();
                if (masterConnectivityParameters == null) {
                    throw new AgentException("Entity masterConnectivityParameters is absent in request body!");
                }
                checkRequiredField("dbUser", masterConnectivityParameters.getDbUser());
                checkRequiredField("dbPassword", masterConnectivityParameters.getDbPassword());
                checkRequiredField("hostname", masterConnectivityParameters.getHostname());
                checkRequiredField("port", masterConnectivityParameters.getPort(), 1, 65535);
                checkRequiredField("dbName", masterConnectivityParameters.getDbName());
                break;
            case PG_GI_NATIVE_BACKUP:
                PgSourceDbParameters pgSourceDbParameters = versionRequest.getPgSourceDbParameters();
                if (pgSourceDbParameters != null) {
                    checkRequiredField("host", pgSourceDbParameters.getHost());
                    checkRequiredField("port", pgSourceDbParameters.getPort(), 1, 65535);
                    checkRequiredField("dbUser", pgSourceDbParameters.getDbUser());
                    checkRequiredField("dbPassword", pgSourceDbParameters.getDbPassword());
                    checkRequiredField("dbName", pgSourceDbParameters.getDbName());
                }
                PgStagingDbParameters pgStagingDbParameters = versionRequest.getPgStagingDbParameters();
                if (pgStagingDbParameters != null) {
                    checkRequiredField("port", pgStagingDbParameters.getPort(), 1, 65535);
                    checkRequiredField("osUser", pgStagingDbParameters.getOsUser());
                    checkRequiredField("sqlBinariesPath", pgStagingDbParameters.getSqlBinariesPath());
                }
                break;
            default:
                checkRequiredField("dbUser", versionRequest.getDbUser());
                checkRequiredField("dbPassword", versionRequest.getDbPassword());
                checkRequiredField("port", versionRequest.getPort(), 1, 65535);
                checkRequiredField("service", versionRequest.getService());
        }
    }

    /**
     * Lists instance names from the registry, then runs one Invoke-Sqlcmd version query per
     * instance, one after another, against the local instance. An exception for any instance ends
     * the stream and reaches the caller.
     */
    public List<MsSqlInstanceResponse> getMsSqlInstances() throws AgentException {
        List<String> instanceNames = getMsSqlInstanceNames();
        return instanceNames.stream().map(
                instanceName -> {
                    String version = getMsDbVersionUsingSqlcmd(instanceName, null);
                    return new MsSqlInstanceResponse(instanceName, version);
                }
        ).collect(Collectors.toList());
    }

    /**
     * Windows only. Reads the InstalledInstances value of the SQL Server registry key through
     * PowerShell and returns one entry per output line. Example: output INST1, a newline, then
     * INST2 gives two names. Splitting an empty string yields a one-element array, so the list is
     * never empty; the isBlank test is what catches empty output.
     */
    public List<String> getMsSqlInstanceNames() throws AgentException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new AgentException(
                MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        String instancesCommand = " (get-itemproperty 'HKLM:\\SOFTWARE\\Microsoft\\Microsoft SQL Server').InstalledInstances";
        String instancesCommandOutput = CommandLineExecutor.executeCommandLine(instancesCommand);
        if (!processService.getPowerShellErrorLines(instancesCommandOutput).isEmpty()) {
            throw new AgentException(
                MessageFormat.format("Error on MSSQL instances request: ''{0}'' ", instancesCommandOutput));
        }

        List<String> instancesList = Arrays.asList(instancesCommandOutput.split("\\r?\\n"));

        if (StringUtils.isBlank(instancesCommandOutput) || instancesList.isEmpty()) {
            throw new AgentException("No MSSQL instances were found");
        }
        return instancesList;
    }

    /**
     * Windows only. Copies a PowerShell wrapper and a SQL script into a fresh scripts directory,
     * then runs the wrapper with the SQL file path, shared backup location, login and password.
     * Each output line in the expected shape becomes a response. The password is passed
     * Base64-encoded, so only letters, digits, +, / and = appear inside its single-quoted
     * argument. The whole scripts directory is deleted in finally, and a failed deletion is only
     * logged.
     */
    public List<MssqlBackupFolderDatabaseListResponse> mssqlBackupFolderDatabaseList(
        MssqlBackupFolderDatabaseListRequest request) throws AgentException, IOException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new AgentException(
                MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }

        List<MssqlBackupFolderDatabaseListResponse> result = new ArrayList<>();
        Path scriptsDirectoryPath = null;
        try {
            scriptsDirectoryPath = initializeScriptsDirectoryPath();
            File mssqlBackupFolderDatabaseListWrapperFile = processService.copyResourceFile(
                    "mssql/mssql_backup_folder_database_list.ps1",
                    scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_backup_folder_database_list.ps1");
            File mssqlBackupFolderDatabaseListScriptFile = processService.copyResourceFile(
                    "mssql/mssql_backup_folder_database_list.sql",
                    scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_backup_folder_database_list.sql");
            String encodedBackupPassword = Base64.getEncoder().encodeToString(request.getBackupPassword().getBytes());
            String sourceFilePath = mssqlBackupFolderDatabaseListScriptFile.getAbsolutePath();

            String mssqlBackupFolderDatabaseListRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}''",
                mssqlBackupFolderDatabaseListWrapperFile.getAbsolutePath(), sourceFilePath,
                request.getSharedBackupLocation(), request.getBackupLogin(), encodedBackupPassword);
            String mssqlBackupFolderDatabaseListOutput = CommandLineExecutor.executeCommandLine(
                mssqlBackupFolderDatabaseListRunCommand);

            if (!processService.getPowerShellErrorLines(mssqlBackupFolderDatabaseListOutput).isEmpty()) {
                throw new AgentException(MessageFormat.format(
                    "Error on MSSQL backup folder database list, command output: ''{0}'' ",
                    mssqlBackupFolderDatabaseListOutput));
            }

            // Only lines with exactly three non-blank comma-separated fields are kept. Quotes are
            // stripped from each field, and the third must parse as a long. Example:
            // "db1","x","2048" gives db1, x and 2048. A non-numeric third field throws
            // NumberFormatException, which the catch below rewraps, discarding the results
            // gathered so far.
            String[] databasesList = mssqlBackupFolderDatabaseListOutput.split("\\r?\\n");
            for (String databaseLine : databasesList) {
                String[] lineParts = databaseLine.split(",");
                if (lineParts.length == 3 && StringUtils.isNotBlank(lineParts[0]) && StringUtils.isNotBlank(lineParts[1])
                    && StringUtils.isNotBlank(lineParts[2])) {
                    result.add(
                        new MssqlBackupFolderDatabaseListResponse(lineParts[0].replaceAll("\"", ""),
                            lineParts[1].replaceAll("\"", ""),
                            Long.valueOf(lineParts[2].replaceAll("\"", ""))));
                }
            }

        } catch (Exception e) {
            // Every failure is rewrapped here, including the AgentException for PowerShell errors
            // above, so that message ends up nested inside a second one.
            throw new AgentException(
                MessageFormat.format("Error on MSSQL backup folder database list, command output: ''{0}'' ",
                    e.getMessage()));
        } finally {
            try {
                if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                    FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                }
            } catch (IOException e) {
                logger.error("Cannot remove directory ''{}'', error: {}", scriptsDirectoryPath.toAbsolutePath().toFile(),
                    e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * On AIX it switches user with su - and exports ORACLE_HOME inside the quoted command. On
     * other Unix systems it uses sudo -E with ORACLE_HOME set for the target user. Example: home
     * /u01/db and user oracle give sudo ORACLE_HOME=/u01/db -Eu oracle bash -c
     * '/u01/db/bin/sqlplus -v'. Any other OS throws AgentException, which is unchecked, since the
     * method declares no throws.
     */
    public static String buildOraHomeVersionCommand(DbVersionRequest dbVersionRequest) {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return MessageFormat.format("su - {0} -c ''export ORACLE_HOME={1};{1}/bin/sqlplus -v''", dbVersionRequest.getOsUser(),
                        dbVersionRequest.getDbHome());
            }
            return MessageFormat.format("sudo ORACLE_HOME={0} -Eu {1} bash -c  ''{0}/bin/sqlplus -v''",
                    dbVersionRequest.getDbHome(), dbVersionRequest.getOsUser());
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    /**
     * Copies source_validation.sh under a random name and runs it for the request's SID and home
     * as the given OS user. It throws on any error line except ORA-00904. On success, the Oracle
     * version is extracted from the same script output. Exceptions go to the caller, while the
     * script copy is still deleted in finally.
     */
    public String rmanValidation(ValidationDatabaseRequest request) throws Exception {
        List<String> rmList = new ArrayList<>();
        try {
            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            String targetFileName = UUID.randomUUID() + ".sh";

            File destinationFile = processService.copyResourceFile("source_validation.sh", tempDirectoryPath,
                    targetFileName);
            processService.changeFileMod(destinationFile);
            rmList.add(destinationFile.getAbsolutePath());
            logger.info(currentTimestampBlock("Run oracle validate db on DB using script : " + request.getOracleSid()));

            ArrayList<String> params = new ArrayList<String>() {
                {
                    add(request.getOracleSid());
                    add(request.getOracleHome());
                }
            };

            OracleVariables oracleVariables = new OracleVariables(request.getOracleBase(), request.getOracleHome(),
                    request.getOracleSid(), request.getOsUser());

            // A null log list is passed, so script progress goes into no GIStatus; the output
            // reaches only the logger call below.
            String scriptOutput = processService.executeScript(oracleVariables,
                    destinationFile.getAbsolutePath(), params, null);

            logger.info("validate db scriptOutput {}", scriptOutput);

            List<String> excludeErrorCodes = new ArrayList<>();
            excludeErrorCodes.add("ORA-00904");

            List<String> oracleExecutionErrors = processService.getErrorLines(scriptOutput, excludeErrorCodes, false, true, false, false);
            if (!oracleExecutionErrors.isEmpty()){
                throw new AgentException(
                        MessageFormat.format("Oracle errors during validating oracle db checks : {0}",
                                StringUtils.join(oracleExecutionErrors, "\r\n")));
            }

            return processService.extractOracleVersion(scriptOutput);
        } finally {
            Utils.removeFilesSilently(rmList, null);
        }
    }


    /**
     * Dispatches on SourceDatabaseType. An unknown type name fails in valueOf, and a known type
     * without a case here throws IllegalArgumentException. Oracle live and RMAN types use a JDBC
     * handler, and the standby type adds a sqlplus fallback. PostgreSQL sums per-database sizes
     * through psql, the MSSQL types query sys.database_files through Invoke-Sqlcmd against a local
     * instance, and the MySQL types use the mysql client.
     */
    public long getDbSize(SourceDatabase sourceDatabase) throws Exception {
        SourceDatabaseType sourceDatabaseType = SourceDatabaseType.valueOf(sourceDatabase.getType());
        switch (sourceDatabaseType) {
            case GI_LIVE:
            case GI_RMAN:
            case RDS_ORA_GI_RMAN:
                return getOracleDbSize(sourceDatabase);
            case GI_RMAN_STANDBY:
                return getStandbyOracleDbSize(sourceDatabase);
            case PG_GI_LIVE:
                return getPostgresAllDbSize(sourceDatabase.getDbHomeDir(), sourceDatabase.getOsUser(), sourceDatabase.getDbPassword(), "localhost", sourceDatabase.getDbPort());
            case PG_GI_NATIVE_BACKUP:
                // Native backup sizing uses the staging server's binaries and OS user but the
                // source server's password, host and port, so psql on the staging host connects to
                // the source.
                return getPostgresAllDbSize(sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getSqlBinariesPath(), sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getOsUser(), sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getDbPassword(),sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getHost(), sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getPort());
            case MSSQL_GI_LIVE:
            case MSSQL_GI_NATIVE_BACKUP:
            case RDS_MSSQL_GI_BACKUP:
            case AZURE_MSSQL_GI_BACKUP:
                // RDS MSSQL always uses dbSid. The other three types prefer a non-blank
                // sourceDbName and fall back to dbSid.
                String dbSid;
                if (sourceDatabaseType.equals(SourceDatabaseType.RDS_MSSQL_GI_BACKUP)) {
                    dbSid = sourceDatabase.getDbSid();
                } else {
                    dbSid = StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid();
                }
                return getLocalMssqlDbSize(sourceDatabase.getInstanceName(), dbSid);
            case RDS_MYSQL_GI:
            case MYSQL_GI_XTRA_BACKUP:
                return getMysqlDbSize(sourceDatabase);
            default:
                throw new IllegalArgumentException("Unsupported source database type: " + sourceDatabaseType);
        }
    }

    /**
     * Builds one DbDefinition for the configured database name and fills it concurrently on a
     * fixed pool sized to the processor count. Schemas and their table lists are fetched on the
     * calling thread. Triggers, functions, procedures and views per schema, and columns, foreign
     * keys, primary key, unique constraints and indexes per table, are each fetched in their own
     * task. All tasks are joined once at the end, and any task failure surfaces as a
     * CompletionException from join. The handler is closed and the pool shut down in finally.
     */
    public List<DbDefinition> getDbMetadata(DataSourceRecord dataSourceRecord) throws Exception {
        DataSourceHandler dataSourceHandler = createHandler(dataSourceRecord);
        List<DbDefinition> dbDefinitions = new ArrayList<>();
        // A fixed pool runs at most as many tasks at once as there are processors; the rest queue.
        // For example, a two-core host runs two metadata queries at a time through the shared
        // handler.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {
            dataSourceHandler.initDataSource(4);

            // The returned list always holds exactly this one DbDefinition, named after the
            // connection's database name.
            DbDefinition dbDefinition = new DbDefinition(dataSourceRecord.getDbParameters().getDbName(), new LinkedHashSet<>());
            dbDefinitions.add(dbDefinition);
            List<String> schemas = dataSourceHandler.getSchemas();
            if (!schemas.isEmpty()) {
                List<CompletableFuture<Void>> schemaFutures = new ArrayList<>();
                for (String schemaName : schemas) {
                    DbSchema dbSchema = new DbSchema(schemaName, new LinkedHashSet<>(), new LinkedHashSet<>());
                    dbDefinition.addSchema(dbSchema);
                    // Triggers arrive grouped in a map. The groups are flattened into one set
                    // before being added, so the map keys are discarded.
                    CompletableFuture<Void> enabledTriggersInSchemaFuture = CompletableFuture.runAsync(() -> {
                        Map<String, Set<DbSqlBasedObject>> enabledTriggersInSchema = dataSourceHandler.getEnabledTriggersInSchema(schemaName);
                        Set<DbSqlBasedObject> allTriggers = enabledTriggersInSchema.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        dbSchema.addSqlBasedObjects(allTriggers);
                    }, executor);
                    schemaFutures.add(enabledTriggersInSchemaFuture);

                    CompletableFuture<Void> functionsInSchemaFuture = CompletableFuture.runAsync(
                            () -> dbSchema.addSqlBasedObjects(dataSourceHandler.getFunctionsInSchema(schemaName)), executor);
                    schemaFutures.add(functionsInSchemaFuture);

                    CompletableFuture<Void> proceduresInSchemaFuture = CompletableFuture.runAsync(
                            () -> dbSchema.addSqlBasedObjects(dataSourceHandler.getProceduresInSchema(schemaName)), executor);
                    schemaFutures.add(proceduresInSchemaFuture);

                    CompletableFuture<Void> viewsInSchemaFuture = CompletableFuture.runAsync(
                            () -> dbSchema.addSqlBasedObjects(dataSourceHandler.getViewsInSchema(schemaName)), executor);
                    schemaFutures.add(viewsInSchemaFuture);

                    // Table lists are read synchronously, so each table is added to the schema
                    // before its own detail tasks and the schema's row-count task are created.
                    List<DbTable> allTablesInSchema = dataSourceHandler.getAllTablesInSchemas(new ArrayList<String>() {{
                        add(schemaName);
                    }});
                    if (!allTablesInSchema.isEmpty()) {
                        List<CompletableFuture<Void>> tableFutures = new ArrayList<>();
                        for (DbTable dbTable : allTablesInSchema) {
                            dbSchema.addTable(dbTable);
                            CompletableFuture<Void> columnsInTableFuture = CompletableFuture.runAsync(
                                    () -> dbTable.addColumns(dataSourceHandler.getColumnsInTable(schemaName, dbTable.getName())), executor);
                            tableFutures.add(columnsInTableFuture);

                            CompletableFuture<Void> enabledForeignKeysInTableFuture = CompletableFuture.runAsync(
                                    () -> dbTable.addForeignKeys(dataSourceHandler.getEnabledForeignKeysInTable(schemaName, dbTable.getName())), executor);
                            tableFutures.add(enabledForeignKeysInTableFuture);

                            CompletableFuture<Void> primaryKeyFuture = CompletableFuture.runAsync(
                                    () -> dbTable.addIndex(dataSourceHandler.getEnabledPrimaryKey(schemaName, dbTable.getName())), executor);
                            tableFutures.add(primaryKeyFuture);

                            CompletableFuture<Void> uniqueConstraintsFuture = CompletableFuture.runAsync(
                                    () -> dbTable.addIndices(dataSourceHandler.getEnabledUniqueConstraints(schemaName, dbTable.getName())), executor);
                            tableFutures.add(uniqueConstraintsFuture);

                            CompletableFuture<Void> userIndexesFuture = CompletableFuture.runAsync(() -> dbTable.addIndices(
                                    dataSourceHandler.getEnabledIndexes(schemaName, dbTable.getName())), executor);
                            tableFutures.add(userIndexesFuture);
                        }
                        // Scheduled only after every table of the schema has been added, so the
                        // task sees the full table set. One count query runs per schema, and a
                        // table missing from the returned map gets 0. Example: counts holding only
                        // A=10, for tables A and B, set A to 10 and B to 0.
                        CompletableFuture<Void> allTablesRowsCountFuture = CompletableFuture.runAsync(() -> {
                            Map<String, Long> allTablesRowsCount = dataSourceHandler.getAllTablesRowsCount(schemaName, null);
                            dbSchema.getTables().forEach(table -> table.setRowCount(allTablesRowsCount.getOrDefault(table.getName(), 0L)));
                        }, executor);
                        tableFutures.add(allTablesRowsCountFuture);
                        schemaFutures.addAll(tableFutures);
                    }
                }
                // Waits for every schema and table task at once. This runs only when at least one
                // schema was found.
                CompletableFuture.allOf(schemaFutures.toArray(new CompletableFuture[0])).join();
            }
        } finally {
            dataSourceHandler.close();
            executor.shutdown();
        }
        return dbDefinitions;
    }

    /**
     * Opens a handler for the mapped connection parameters, asks it for the size, and closes it
     * even when the query throws.
     */
    private long getOracleDbSize(SourceDatabase sourceDatabase) throws AccException {
        DataSourceRecord dataSourceRecord = toDatabase(sourceDatabase);
        DataSourceHandler dataSourceHandler = createHandler(dataSourceRecord);
        try {
            dataSourceHandler.initDataSource(1);
            return dataSourceHandler.getDbSize();
        } finally {
            dataSourceHandler.close();
        }
    }

    /**
     * Retrieves database size for standby databases.
     * First tries a JDBC connection, falls back to sqlplus when the JDBC attempt fails
     * (e.g. a database in MOUNT state).
     */
    private long getStandbyOracleDbSize(SourceDatabase sourceDatabase) throws Exception {
        try {
            return getOracleDbSize(sourceDatabase);
        } catch (Exception e) {
            // If the sqlplus attempt also fails, its exception reaches the caller and the JDBC
            // error survives only in this warning.
            logger.warn("JDBC connection to standby DB '{}' failed (database may be in MOUNT state), " +
                "falling back to sqlplus: {}", sourceDatabase.getDbSid(), e.getMessage());
            return getOracleDbSizeViaSqlplus(sourceDatabase);
        }
    }

    /**
     * Retrieves database size by executing a sqlplus query.
     * Uses "/ as sysdba" for OS authentication, run as the database OS user.
     */
    private long getOracleDbSizeViaSqlplus(SourceDatabase sourceDatabase) throws Exception {
        // The script sums data files, temp files, online redo logs and control files, with each
        // control file's size computed as block size times block count. The heading, feedback and
        // page-size settings suppress everything but the value. exit makes sqlplus quit after the
        // query instead of waiting for more input.
        String sqlScript = "set heading off\n" +
                "set feedback off\n" +
                "set pagesize 0\n" +
                "select sum(bytes) from (\n" +
                "  select coalesce(bytes,0) as bytes from v$datafile\n" +
                "  union all select coalesce(bytes,0) as bytes from v$tempfile\n" +
                "  union all select bytes from v$log\n" +
                "  union all select (block_size * file_size_blks) as bytes from v$controlfile\n" +
                ");\n" +
                "exit;\n";

        // Create temp SQL file
        Path tempScript = Files.createTempFile("dbsize_", ".sql");
        try {
            Files.write(tempScript, sqlScript.getBytes(StandardCharsets.UTF_8));
            // Make readable by the database OS user
            tempScript.toFile().setReadable(true, false);

            // Build OracleVariables for command wrapper
            OracleVariables oracleVariables = new OracleVariables(
                "",  // oracleBase not needed
                sourceDatabase.getDbHomeDir(),
                sourceDatabase.getDbSid(),
                sourceDatabase.getOsUser()
            );

            // Build command using OS authentication
            String command = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                oracleVariables,
                sourceDatabase.getDbHomeDir() + "/bin/sqlplus -s / as sysdba @" + tempScript.toAbsolutePath()
            );

            // Runs as the database OS user through the Oracle environment wrapper, using OS
            // authentication. The LinkedList receives the executor's log lines and is then
            // discarded. The temporary SQL file is deleted in finally, even when parsing fails.
            String output = CommandLineExecutor.executeBashCommand(command, true, new LinkedList<>());
            return parseSqlplusDbSize(output);
        } finally {
            Files.deleteIfExists(tempScript);
        }
    }

    /**
     * Parses the database size from sqlplus output:
     * returns the first line that consists of digits only.
     */
    private long parseSqlplusDbSize(String output) throws AccException {
        // Example: output of a blank line followed by 123456789 returns 123456789. A value printed
        // with separators, such as 12,345, is not all digits and is skipped. If no line qualifies,
        // an AccException quoting the output is thrown.
        for (String line : output.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.matches("\\d+")) {
                return Long.parseLong(trimmed);
            }
        }
        throw new AccException("Could not parse database size from sqlplus output: " + output);
    }

    private DataSourceRecord toDatabase(SourceDatabase sourceDatabase) {
        SourceDatabaseType sourceDatabaseType = SourceDatabaseType.valueOf(sourceDatabase.getType());
        DataSourceType dbUtilsDatabaseType = SourceDatabaseType.toDatabaseType(sourceDatabaseType);
        DataSourceRecord dataSourceRecord = new DataSourceRecord();
        dataSourceRecord.setDataSourceType(dbUtilsDatabaseType);
        dataSourceRecord.setOraclePdbParameters(sourceDatabase.getOraclePdbParameters());
        DatabaseConnectionParameters dbParameters = new DatabaseConnectionParameters();
        switch (sourceDatabaseType) {
            case RDS_ORA_GI_RMAN:
                dbParameters.setHost(sourceDatabase.getOracleRdsParameters().getHostname())
                        .setPort(sourceDatabase.getOracleRdsParameters().getPort())
                        .setDbName(sourceDatabase.getOracleRdsParameters().getServiceName())
                        .setUsername(sourceDatabase.getOracleRdsParameters().getUser())
                        .setPassword(sourceDatabase.getOracleRdsParameters().getPassword());
                break;
            case PG_GI_LIVE:
                dbParameters.setHost("0.0.0.0")
                        .setPort(sourceDatabase.getDbPort())
                        .setDbName("")
                        .setUsername(sourceDatabase.getDbUser())
                        .setPassword(sourceDatabase.getDbPassword());
                break;
            case MSSQL_GI_LIVE:
                dbParameters.setHost(getFullInstanceName(sourceDatabase.getInstanceName()))
                        .setDbName(StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid())
                        .setUsername(sourceDatabase.getDbUser())
                        .setPassword(sourceDatabase.getDbPassword());
                break;
            case MSSQL_GI_NATIVE_BACKUP:
                dbParameters.setHost(getFullInstanceName(sourceDatabase.getInstanceName()))
                        .setDbName(StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid())
                        .setUsername(sourceDatabase.getDbUser())
                        .setPassword(sourceDatabase.getDbPassword());
                break;
            case RDS_MSSQL_GI_BACKUP:
                dbParameters.setHost(sourceDatabase.getMssqlRdsParameters().getEndpoint())
                        .setPort(sourceDatabase.getMssqlRdsParameters().getPort())
                        .setDbName(sourceDatabase.getMssqlRdsParameters().getDatabaseName())
                        .setUsername(sourceDatabase.getMssqlRdsParameters().getUser())
                        .setPassword(sourceDatabase.getMssqlRdsParameters().getPassword());
                break;
            case RDS_MYSQL_GI:
                dbParameters.setHost("localhost")
                        .setPort(sourceDatabase.getMysqlRdsParameters().getPort())
                        .setDbName(sourceDatabase.getMysqlRdsParameters().getMasterConnectivityParameters().getDbName())
                        .setUsername(sourceDatabase.getMysqlRdsParameters().getDbUser())
                        .setPassword(sourceDatabase.getMysqlRdsParameters().getDbPassword());
                break;
            case MYSQL_GI_XTRA_BACKUP:
                dbParameters.setHost("localhost")
                        .setPort(sourceDatabase.getMysqlXtraBackupParameters().getPort())
                        .setDbName("")
                        .setUsername(sourceDatabase.getMysqlXtraBackupParameters().getDbUser())
                        .setPassword(sourceDatabase.getMysqlXtraBackupParameters().getPassword());
                break;
            default:
                dbParameters.setHost("0.0.0.0")
                        .setPort(sourceDatabase.getDbPort())
                        .setDbName(sourceDatabase.getDbService())
                        .setUsername(sourceDatabase.getDbUser())
                        .setPassword(sourceDatabase.getDbPassword());
        }
        dataSourceRecord.setDbParameters(dbParameters);
        return dataSourceRecord;
    }

    public long getLocalMssqlDbSize(String instanceName, String dbName) {
        return getMssqlDbSize(instanceName, dbName, null);
    }

    public long getCloudMssqlDbSize(MssqlAzureParameters mssqlAzureParameters) {
        return getMssqlDbSize(null, null, mssqlAzureParameters);
    }

    /**
     * Sums sys.database_files.size, which counts 8 KB pages, and multiplies by 8 and 1024 to get
     * bytes. The CAST to BIGINT happens before summing, so the sum and the product are computed in
     * 64 bits. Example: 1280 pages give 1280 × 8 × 1024 = 10485760 bytes. Blank output or any
     * PowerShell error line throws. So does trimmed output that is not all digits, since
     * StringUtils.isNumeric rejects a minus sign, a decimal point or embedded spaces.
     */
    private long getMssqlDbSize(String instanceName, String dbName, MssqlAzureParameters mssqlAzureParameters) {
        // As with the version query, the doubled quotes reach PowerShell intact and become single
        // quotes inside the single-quoted -Query text, so SQL Server sees 'DB_SIZE' as the column
        // alias.
        String mssqlDbSizeQuery = "SELECT SUM(CAST(size AS BIGINT)) * 8 * 1024 AS ''DB_SIZE'' FROM sys.database_files";
        String databaseName = mssqlAzureParameters == null ? dbName : mssqlAzureParameters.getDatabaseName();
        String dbSizeCommand = mssqlAzureParameters == null
                ? MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Database \"{1}\" -Query ''{2}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                getFullInstanceName(instanceName),
                databaseName, mssqlDbSizeQuery)
                : MessageFormat.format(
                        "Invoke-Sqlcmd -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -Query ''{5}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                        mssqlAzureParameters.getEndpoint(), mssqlAzureParameters.getPort(),
                        mssqlAzureParameters.getDatabaseName(), mssqlAzureParameters.getUser(),
                        mssqlAzureParameters.getPassword(), mssqlDbSizeQuery);
        String fullDbSizeOutput = CommandLineExecutor.executeCommandLine(dbSizeCommand);
        List<String> powerShellErrorLines = processService.getPowerShellErrorLines(fullDbSizeOutput);
        if (StringUtils.isBlank(fullDbSizeOutput) || !powerShellErrorLines.isEmpty()) {
            throw new AgentException(
                    MessageFormat.format("Error on get MSSQL ''{0}'' DB size: ''{1}'' ", databaseName, fullDbSizeOutput));
        }
        String dbSizeOutput = fullDbSizeOutput.trim();
        if (StringUtils.isBlank(dbSizeOutput) || !StringUtils.isNumeric(dbSizeOutput)) {
            throw new AgentException(
                    MessageFormat.format("MSSQL ''{0}'' DB size cannot be extracted: ''{1}'' ", databaseName, fullDbSizeOutput));
        }
        return Long.parseLong(dbSizeOutput);
    }

    /**
     * Lists non-template databases with one psql call, treats each trimmed output line as a
     * database name, and adds up pg_database_size for each in turn. Blank output, an error line or
     * an empty list throws before any size is read. Example: databases postgres and app of 8 MB
     * and 100 MB give 108 MB, expressed in bytes.
     */
    private long getPostgresAllDbSize(String dbHomeDir, String osUser, String dbPassword, String host, int dbPort) throws Exception {
        String postgresDatabasesCommand = GenericCommandBuilder.buildPostgresInlineSqlCommand("SELECT datname FROM pg_database WHERE datistemplate = false", dbHomeDir, host, dbPort, dbPassword);
        String fullPostgresDatabasesOutput = CommandLineExecutor.executeBashCommandWithMockedLogs(GenericCommandBuilder.buildBashExecuteAsUser(osUser, postgresDatabasesCommand));
        List<String> postgresDatabasesErrors = processService.getPostgresErrorLines(fullPostgresDatabasesOutput);
        if (StringUtils.isBlank(fullPostgresDatabasesOutput) || !postgresDatabasesErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on extracting Postgres database list to find the DB size  : ''{0}'' ", fullPostgresDatabasesOutput));
        }
        List<String> postgresDatabases = new BufferedReader(new StringReader(fullPostgresDatabasesOutput))
                .lines()
                .map(String::trim)
                .collect(Collectors.toList());
        if (postgresDatabases.isEmpty()) {
            throw new AgentException(MessageFormat.format("No Postgres database extracted to find the DB size: ''{0}'' ", fullPostgresDatabasesOutput));
        }
        long totalDbSize = 0L;
        for (String dbSid : postgresDatabases) {
            totalDbSize += getPostgresDbSize(dbHomeDir, osUser, dbSid, dbPassword, host, dbPort);
        }
        return totalDbSize;
    }

    /**
     * Runs SELECT pg_database_size('<name>') through psql as the OS user, with a quoted heredoc
     * delimiter so the shell leaves the SQL alone. Only the text after the last hyphen is kept.
     * Example: output 8577827 has no hyphen, so lastIndexOf returns -1 and the whole text is used;
     * output with a dashed line before the value keeps just the value. The trimmed result must be
     * all digits.
     */
    private long getPostgresDbSize(String dbHomeDir, String osUser, String dbSid, String dbPassword, String host, int dbPort) throws Exception {
        String dbSizeCommand = MessageFormat.format("PGPASSWORD=''{0}'' {1}/bin/psql -h {2} -p {3,number,#} -t <<''SQL''\nSELECT pg_database_size(''{4}'');\nSQL", dbPassword, dbHomeDir, host, dbPort, dbSid);
        String dbSizeCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, dbSizeCommand);
        String fullDbSizeOutput = CommandLineExecutor.executeBashCommand(dbSizeCommandAsUser, true, new GIStatus());
        List<String> dbSizeExecutionErrors = processService.getPostgresErrorLines(fullDbSizeOutput);
        if (!dbSizeExecutionErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get Postgres ''{0}'' DB size: ''{1}'' ", dbSid, fullDbSizeOutput));
        }
        String dbSizeOutput = fullDbSizeOutput.substring(fullDbSizeOutput.lastIndexOf('-') + 1).trim();
        if (StringUtils.isBlank(dbSizeOutput) || !StringUtils.isNumeric(dbSizeOutput)) {
            throw new AgentException(MessageFormat.format("Postgres ''{0}'' DB size cannot be extracted: ''{1}'' ", dbSid, fullDbSizeOutput));
        }
        return Long.parseLong(dbSizeOutput);
    }

    /**
     * Oracle types read the time over JDBC, PostgreSQL types through psql, and local or RDS MSSQL
     * through Invoke-Sqlcmd. Any other type, including the MySQL ones, throws AgentException.
     */
    public Timestamp getDbTimestamp(@NotNull @Valid SourceDatabase sourceDatabase) throws Exception {
        SourceDatabaseType sourceDatabaseType = SourceDatabaseType.valueOf(sourceDatabase.getType());
        switch (sourceDatabaseType) {
            case GI_LIVE:
            case GI_RMAN:
            case RDS_ORA_GI_RMAN:
            case GI_RMAN_STANDBY:
                return getOracleDbTimestamp(sourceDatabase);
            case PG_GI_LIVE:
            case PG_GI_NATIVE_BACKUP:
                return getPgDbTimestamp(sourceDatabase);
            case MSSQL_GI_LIVE:
            case MSSQL_GI_NATIVE_BACKUP:
            case RDS_MSSQL_GI_BACKUP:
                return getMssqlDbTimestamp(sourceDatabase);
            default:
                throw new AgentException("Undefined DB type " + sourceDatabase.getType());
        }
    }

    /**
     * Native backup reads from the staging server, using its binaries, port and OS user with the
     * source password; the host is always localhost. TO_CHAR formats the time as YYYY-MM-DD
     * HH24:MI:SS, the pattern Timestamp.valueOf parses. Output in any other shape makes valueOf
     * throw IllegalArgumentException, which is not wrapped.
     */
    private Timestamp getPgDbTimestamp(SourceDatabase sourceDatabase) throws Exception {
        String dbPassword;
        String dbHomeDir;
        int dbPort;
        String osUser;
        if (SourceDatabaseType.PG_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())) {
            dbPassword = sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getDbPassword();
            dbHomeDir = sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getSqlBinariesPath();
            dbPort = sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getPort();
            osUser = sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getOsUser();
        } else {
            dbPassword = sourceDatabase.getDbPassword();
            dbHomeDir = sourceDatabase.getDbHomeDir();
            dbPort = sourceDatabase.getDbPort();
            osUser = sourceDatabase.getOsUser();
        }
        String postgresDatabasesCommand = MessageFormat
                .format(
                        "PGPASSWORD=''{0}'' {1}/bin/psql -h {2} -p {3,number,#} -t <<''SQL''\nSELECT TO_CHAR(NOW(), ''YYYY-MM-DD HH24:MI:SS'');\nSQL",
                        dbPassword, dbHomeDir, "localhost", dbPort);
        String postgresDatabasesCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, postgresDatabasesCommand);
        String result = CommandLineExecutor.executeBashCommandWithMockedLogs(postgresDatabasesCommandAsUser);
        return Timestamp.valueOf(result);
    }

    /**
     * Local instances take the database name from dbSid; when Azure parameters are present, the
     * Azure endpoint, database and credentials are used instead. FORMAT produces yyyy/MM/dd
     * HH:mm:ss, and the slashes become hyphens because Timestamp.valueOf accepts only the
     * hyphenated form. Unparsable output becomes an AgentException quoting the raw text.
     */
    private Timestamp getMssqlDbTimestamp(SourceDatabase sourceDatabase) {
        String mssqlDbTimestamp = "SELECT FORMAT(GETDATE(), ''yyyy/MM/dd HH:mm:ss'')";
        MssqlAzureParameters mssqlAzureParameters = sourceDatabase.getMssqlAzureParameters();
        String databaseName = mssqlAzureParameters == null ? sourceDatabase.getDbSid() : mssqlAzureParameters.getDatabaseName();
        String dbSizeCommand = mssqlAzureParameters == null
                ? MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Database \"{1}\" -Query ''{2}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                getFullInstanceName(sourceDatabase.getInstanceName()),
                databaseName, mssqlDbTimestamp)
                : MessageFormat.format(
                        "Invoke-Sqlcmd -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -Query ''{5}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                        mssqlAzureParameters.getEndpoint(), mssqlAzureParameters.getPort(),
                        mssqlAzureParameters.getDatabaseName(), mssqlAzureParameters.getUser(),
                        mssqlAzureParameters.getPassword(), mssqlDbTimestamp);
        String timestampOutput = CommandLineExecutor.executeCommandLine(dbSizeCommand);
        List<String> powerShellErrorLines = processService.getPowerShellErrorLines(timestampOutput);
        if (StringUtils.isBlank(timestampOutput) || !powerShellErrorLines.isEmpty()) {
            throw new AgentException(
                    MessageFormat.format("Error on get MSSQL ''{0}'' DB timestampOutput: ''{1}'' ", databaseName, timestampOutput));
        }
        String dbSizeOutput = timestampOutput.replaceAll("/", "-").trim();
        try {
            return Timestamp.valueOf(dbSizeOutput);
        } catch (IllegalArgumentException e) {
            throw new AgentException(
                    MessageFormat.format("MSSQL ''{0}'' DB timestamp cannot be extracted: ''{1}'' ", databaseName, timestampOutput));
        }
    }

    /**
     * Uses the same handler pattern as getOracleDbSize but reads the server's current timestamp
     * instead of its size.
     */
    private Timestamp getOracleDbTimestamp(SourceDatabase sourceDatabase) throws AccException {
        DataSourceRecord dataSourceRecord = toDatabase(sourceDatabase);
        DataSourceHandler dataSourceHandler = createHandler(dataSourceRecord);
        try {
            dataSourceHandler.initDataSource(1);
            return dataSourceHandler.getTimestamp();
        } finally {
            dataSourceHandler.close();
        }
    }

    /**
     * Only the four Oracle types reach the handler, which is cast to OracleHandler to read the
     * block change tracking state. Every other type throws AccException before any connection is
     * made. The handler is closed even if the read throws.
     */
    public boolean getBlockChangeTrackingState(SourceDatabase sourceDatabase) throws AccException {
        SourceDatabaseType sourceDatabaseType = SourceDatabaseType.valueOf(sourceDatabase.getType());
        switch (sourceDatabaseType) {
            case GI_LIVE:
            case GI_RMAN:
            case RDS_ORA_GI_RMAN:
            case GI_RMAN_STANDBY:
                DataSourceRecord dataSourceRecord = toDatabase(sourceDatabase);
                OracleHandler handler = (OracleHandler) createHandler(dataSourceRecord);
                try {
                    handler.initDataSource(1);
                    return handler.getBlockChangeTracking();
                } finally {
                    handler.close();
                }
            default:
                throw new AccException(
                    "Retrieving block change tracking state available for Oracle instances only! Your DB is " + sourceDatabaseType);
        }
    }

    /**
     * The password arrives Base64-encoded and is decoded with the platform default charset before
     * the try block, so a malformed value throws IllegalArgumentException unwrapped. Results go
     * into a TreeSet ordered by PDB name, so the output is sorted and a repeated name is kept
     * once; blank names are skipped. Connection and query failures become AgentException.
     */
    public Set<OraclePdb> getOraclePdbNames(@NotNull @Valid OraclePdbRequest request) {
        logger.debug("getOraclePdbNames request {}", request);
        Set<OraclePdb> pdbNames = new TreeSet<>(Comparator.comparing(OraclePdb::getPdbName));
        DatabaseConfiguration configuration = new DatabaseConfiguration(
                request.getDbPort(),
                request.getDbService(),
                request.getDbSid(),
                request.getDbUser(),
                new String(Base64.getDecoder().decode(request.getDbPassword())));
        try (
                Connection connection = openLocalJdbcConnection(configuration, null);
                Statement statement = connection.createStatement();
                ResultSet rs = DBUtils.getPdbContainerNamesQuery(statement)) {
            while (rs.next()) {
                String pdbName = rs.getString(1);
                if (StringUtils.isNotBlank(pdbName)) {
                    pdbNames.add(new OraclePdb(pdbName));
                }
            }
            logger.debug("Found {} Oracle Pdb names: {}", pdbNames.size(), pdbNames);
        } catch (Exception e) {
            logger.error("Error during retrieve Oracle pdb names", e);
            throw new AgentException(
                    MessageFormat.format("Failed to query Oracle Pdb names. Message: ''{0}''", e.getMessage()));
        }
        return pdbNames;
    }

    /**
     * Runs select version(); through the mysql client as the configured OS user and rejects blank
     * output or any bash or MySQL error line. It then scans lines from the last upward and returns
     * group 1 of the first match of ABSTRACT_VERSION_WITH_SUFFIX_PATTERN, which skips
     * informational lines the client prints before the result. AgentExceptions pass through;
     * anything else is wrapped.
     */
    public String getMysqlXtraBackupDbVersion(MysqlXtraBackupParameters mysqlXtraBackupParameters) {
        String dbVersionCommand = GenericCommandBuilder.buildMysqlHomeVersionCommand(mysqlXtraBackupParameters, "select version();");
        String dbVersionCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(mysqlXtraBackupParameters.getOsUser(), dbVersionCommand);

        try {
            String dbVersionOutput = CommandLineExecutor.executeBashCommand(dbVersionCommandAsUser, false, new LinkedList<>());
            if (StringUtils.isBlank(dbVersionOutput)) {
                throw new AgentException(MessageFormat.format("No output on extracting Mysql database version. Command: {0} ", dbVersionCommandAsUser));
            }
            // Check errors
            List<String> dbVersionErrorLines = new ArrayList<String>() {{
                addAll(processService.getBashErrorLines(dbVersionOutput));
                addAll(processService.getMysqlErrorLines(dbVersionOutput));
            }};
            if (!dbVersionErrorLines.isEmpty()) {
                throw new AgentException(MessageFormat.format("Failed to extract Mysql database version.\nCommand:\n{0}\nErrors:\n{1}\nCommand output:\n{2} ",
                        dbVersionCommandAsUser, StringUtils.join(dbVersionErrorLines, "; "), dbVersionOutput));
            }

            String[] lines = dbVersionOutput.split("\\r?\\n");
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                Matcher matcher = ABSTRACT_VERSION_WITH_SUFFIX_PATTERN.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
            throw new AgentException(MessageFormat.format(
                    "Could not extract Mysql database version from output.\nCommand:\n{0}\nCommand output:\n{1} ",
                    dbVersionCommandAsUser, dbVersionOutput));
        } catch (Exception e) {
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            throw new AgentException(
                    MessageFormat.format("Failed to extract Mysql database version. Error: ''{0}''", e.getMessage()));
        }
    }

    /**
     * Requires exactly one of the XtraBackup or RDS parameter blocks; both or neither throws.
     * Connection values come from whichever block is set, and SSL arguments are added only for
     * XtraBackup with useSsl. The binaries path is joined directly to bin/mysql, so it must end
     * with a separator; for example, /opt/mysql/ gives /opt/mysql/bin/mysql. The query sums data
     * and index length over every table in INFORMATION_SCHEMA.
     */
    public long getMysqlDbSize(SourceDatabase sourceDatabase) {
        MysqlXtraBackupParameters mysqlXtraBackupParameters = sourceDatabase.getMysqlXtraBackupParameters();
        MysqlRdsParameters mysqlRdsParameters = sourceDatabase.getMysqlRdsParameters();
        if ((mysqlXtraBackupParameters == null && mysqlRdsParameters == null) || (mysqlXtraBackupParameters != null && mysqlRdsParameters != null)) {
            throw new AgentException("The request must contain either mysqlXtraBackupParameters or mysqlRdsParameters.");
        }
        boolean isXtraBackup = mysqlXtraBackupParameters != null;
        String osUser = isXtraBackup ? mysqlXtraBackupParameters.getOsUser() : mysqlRdsParameters.getOsUser();
        String mysqlBinariesPath = isXtraBackup ? mysqlXtraBackupParameters.getMysqlBinariesPath() : mysqlRdsParameters.getMysqlBinariesPath();
        String dbUser = isXtraBackup ? mysqlXtraBackupParameters.getDbUser() : mysqlRdsParameters.getDbUser();
        int dbPort = isXtraBackup ? mysqlXtraBackupParameters.getPort() : mysqlRdsParameters.getPort();
        String dbPassword = isXtraBackup ? mysqlXtraBackupParameters.getPassword() : mysqlRdsParameters.getDbPassword();
        String host = isXtraBackup ? mysqlXtraBackupParameters.getHost() : mysqlRdsParameters.getHost();
        boolean useSsl = isXtraBackup && mysqlXtraBackupParameters.isUseSsl();
        // The placeholders are out of order: {5} is the host, and {6} is the SSL argument text
        // placed right after the port.
        String dbSizeCommand = MessageFormat.format("{0}bin/mysql --host={5} --user={1} --password={2} --port={3,number,#}{6} -N -s -e \"{4}\"", mysqlBinariesPath, dbUser, dbPassword, dbPort, "SELECT SUM(DATA_LENGTH + INDEX_LENGTH) FROM INFORMATION_SCHEMA.TABLES;", host, GenericCommandBuilder.mysqlSslCliArgs(useSsl));
        String backupBashSqlCommandsAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, dbSizeCommand);
        String dbSizeOutput;
        try {
            dbSizeOutput = CommandLineExecutor.executeBashCommand(backupBashSqlCommandsAsUser, false, new GIStatus());
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get Mysql database size. Command:\n{0}\nError:\n{1}''", backupBashSqlCommandsAsUser, e.getMessage()));
        }
        if (StringUtils.isBlank(dbSizeOutput)) {
            throw new AgentException(MessageFormat.format("No output on extracting Mysql database size. Command: {0} ", backupBashSqlCommandsAsUser));
        }
        List<String> errors = new ArrayList<String>() {{
            addAll(processService.getBashErrorLines(dbSizeOutput));
            addAll(processService.getMysqlErrorLines(dbSizeOutput));
        }};
        if (!errors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on extracting Mysql database size. Command:\n{0}\nError:\n{1}''", backupBashSqlCommandsAsUser, StringUtils.join(errors, "\n")));
        }
        // The output may contain additional information lines before the value, n.b.:
        //        INFO: Using a password on the command line interface can be insecure.
        //        60037243

        String[] lines = dbSizeOutput.split("\\r?\\n");
        // Iterate from the last line to the first to find the expected value
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            try {
                long dbSize = Long.parseLong(line);
                if (dbSize > 0L) {
                    return dbSize;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        throw new AgentException(MessageFormat.format("Could not extract Mysql database size from output:\n{0}\nCommand:\n{1}\n ",
                dbSizeOutput, StringUtils.join(new String[]{backupBashSqlCommandsAsUser, " "})));
    }


    /**
     * Function to check if can connect to rds mysql db
     */
    public void checkRdsMysqlDbConnection(@NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters) {
        logger.debug("checkRdsMysqlDbConnection connectivityParameters = {}", connectivityParameters);
        // The explicit null check still matters, because @NotNull takes effect only when a
        // validating framework intercepts the call.
        if (connectivityParameters == null) {
            throw new AgentException("Could not verify connection to RDS Mysql due to RDS connectivity parameters are not provided");
        }
        // The connection is opened and closed without any query. Failures are logged and rethrown
        // as AgentException carrying the driver message.
        try (Connection connection = DBUtils.openConnectionToRdsMySql(connectivityParameters.getHostname(),
                connectivityParameters.getPort(), connectivityParameters.getDbName(), connectivityParameters.getDbUser(), connectivityParameters.getDbPassword(), connectivityParameters.isUseSsl())) {
            logger.debug("Connection to RDS Mysql {} has been established successfully", connection);
        } catch (Exception e) {
            logger.error("Could not connect to {} due to error", connectivityParameters, e);
            throw new AgentException(MessageFormat.format("Error: {0}''", e.getMessage()));
        }
    }

    /**
     * Reads version() over JDBC rather than through the command-line client, then applies the same
     * bottom-up pattern scan as getMysqlXtraBackupDbVersion. No row or a blank value throws
     * AgentException.
     */
    public String getVersionRdsMysqlDb(@NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters) {
        try {
            String versionOutput = null;
            try (Connection connection = DBUtils.openConnectionToRdsMySql(connectivityParameters.getHostname(),
                    connectivityParameters.getPort(), connectivityParameters.getDbName(), connectivityParameters.getDbUser(), connectivityParameters.getDbPassword(), connectivityParameters.isUseSsl());
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("select version();")) {
                if (rs.next()) {
                    versionOutput = rs.getString(1);
                }
            }
            if (StringUtils.isBlank(versionOutput)) {
                throw new AgentException("No output on extracting RDS Mysql database version.");
            }
            String[] lines = versionOutput.split("\\r?\\n");
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                Matcher matcher = ABSTRACT_VERSION_WITH_SUFFIX_PATTERN.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
            throw new AgentException(MessageFormat.format("Could not extract RDS Mysql database version from output. Output: {0} ",
                    versionOutput));
        } catch (Exception e) {
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            throw new AgentException(
                    MessageFormat.format("Failed to extract RDS Mysql database version. Error: ''{0}''", e.getMessage()));
        }
    }

    /**
     * Runs FLUSH TABLES WITH READ LOCK for begin, or UNLOCK TABLES for end, through the mysql
     * client over TCP as the configured OS user. Any error line in the output, with no exclusions,
     * raises an AgentException, which is rethrown to the caller after the status is set to ERROR.
     * Any other exception is logged into the status and swallowed. updateDetails runs in finally
     * in both cases.
     */
    private void executeMysqlRdsBackup(DbBackupRequest dbBackupRequest, GIStatus status, boolean isBeginBackup) {
        String backupPhaseName = isBeginBackup ? "begin" : "end";
        String sqlCommand = isBeginBackup ? "FLUSH TABLES WITH READ LOCK" : "UNLOCK TABLES";

        try {
            status.addLogMessage(MessageFormat.format("Execute {0} backup command ''{1}'' on MYSQL intermediate instance", backupPhaseName, sqlCommand));
            String snapshotSqlBashCommand = MessageFormat.format(
                    "{0}bin/mysql --host={5} --user={1} --password={2} --port={3,number,#} --protocol=TCP -N -s -e \"{4}\"",
                    dbBackupRequest.getMysqlRdsParameters().getMysqlBinariesPath(),
                    dbBackupRequest.getMysqlRdsParameters().getDbUser(),
                    dbBackupRequest.getMysqlRdsParameters().getDbPassword(),
                    dbBackupRequest.getMysqlRdsParameters().getPort(),
                    sqlCommand,
                    dbBackupRequest.getMysqlRdsParameters().getHost());
            String snapshotSqlCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(dbBackupRequest.getMysqlRdsParameters().getOsUser(), snapshotSqlBashCommand);
            String snapshotSqlCommandOutput = CommandLineExecutor.executeBashCommand(snapshotSqlCommandAsUser, false, status);
            List<String> snapshotSqlCommandBashErrorLines = processService.getAnyErrorLines(snapshotSqlCommandOutput, null);
            if (!snapshotSqlCommandBashErrorLines.isEmpty()) {
                String msg = MessageFormat.format("Failed to execute {0} backup command ''{1}'' on MYSQL intermediate instance. Error:\n{2}", backupPhaseName, sqlCommand, StringUtils.join(snapshotSqlCommandBashErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            } else {
                String msg = MessageFormat.format("Successfully executed {0} backup command ''{1}'' on MYSQL intermediate instance", backupPhaseName, sqlCommand);
                logger.debug(msg);
                status.setStatus(Status.UP).getLogs().add(currentTimestampBlock(msg));
            }
        } catch (Exception e) {
            logger.error("Error during endBackup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR);
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            status.getLogs()
                    .add(currentTimestampBlock(MessageFormat.format("Error during {0} backup execution: {1}", backupPhaseName, e.getMessage()), "ERROR"));
        } finally {
            status.updateDetails(dbBackupRequest);
        }
    }


    /**
     * Runs mysqld -V from the sbin directory under the configured binaries path, which must end
     * with a separator, and hands the output to parseDbVersionFromLastLine.
     */
    public String getMysqldVersion(Configuration configuration) throws IOException, InterruptedException {
        String mysqldVersionCommand = MessageFormat.format("{0}sbin/mysqld -V", configuration.getMysqlRdsParameters().getMysqlBinariesPath());
        String mysqldVersionCommandOutput = CommandLineExecutor.executeBashCommand(mysqldVersionCommand, false, configuration.getGiStatus());
        return parseDbVersionFromLastLine(mysqldVersionCommandOutput);
    }

    /**
     * Does the same for mysqlsh -V, under the shell binaries path instead.
     */
    public String getMysqlshVersion(Configuration configuration) throws IOException, InterruptedException {
        String mysqlshVersionCommand = MessageFormat.format("{0}bin/mysqlsh -V", configuration.getMysqlRdsParameters().getShellBinariesPath());
        String mysqlshVersionCommandOutput = CommandLineExecutor.executeBashCommand(mysqlshVersionCommand, false, configuration.getGiStatus());
        return parseDbVersionFromLastLine(mysqlshVersionCommandOutput);
    }

    /**
     * Reads the binlog retention hours setting from the RDS configuration table. A NULL value
     * comes back as 0, because JDBC getInt maps SQL NULL to 0. A missing row throws
     * AgentException, which passes through unwrapped.
     */
    public int getBinaryLogsRetentionRdsMysqlDb(@NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters) {
        try {
            try (Connection connection = DBUtils.openConnectionToRdsMySql(connectivityParameters.getHostname(),
                    connectivityParameters.getPort(), connectivityParameters.getDbName(), connectivityParameters.getDbUser(), connectivityParameters.getDbPassword(), connectivityParameters.isUseSsl());
                 Statement statement = connection.createStatement();
                 ResultSet rs =
                         statement.executeQuery(
                                 "select value from mysql.rds_configuration where lower(name) = 'binlog retention hours';")) {
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    throw new AgentException("Failed to extract RDS Mysql binary logs retention - no value returned");
                }
            }
        } catch (Exception e) {
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            throw new AgentException(
                    MessageFormat.format("Failed to extract RDS Mysql binary logs retention. Error: ''{0}''",
                            e.getMessage()));
        }
    }

    /**
     * Reads the server's binlog_format from performance_schema.global_variables. A missing row
     * throws AgentException, which passes through unwrapped.
     */
    public String getBinlogFormatRdsMysqlDb(@NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters) {
        try {
            try (Connection connection = DBUtils.openConnectionToRdsMySql(connectivityParameters.getHostname(),
                    connectivityParameters.getPort(), connectivityParameters.getDbName(), connectivityParameters.getDbUser(), connectivityParameters.getDbPassword(), connectivityParameters.isUseSsl());
                 Statement statement = connection.createStatement();
                 ResultSet rs =
                         statement.executeQuery(
                                 "SELECT variable_value FROM performance_schema.global_variables WHERE variable_name = 'binlog_format';")) {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    throw new AgentException("Failed to extract RDS Mysql binlog_format - no value returned");
                }
            }
        } catch (Exception e) {
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            throw new AgentException(
                    MessageFormat.format("Failed to extract RDS Mysql binlog_format. Error: ''{0}''",
                            e.getMessage()));
        }
    }

    /**
     * Sums data and index length over INFORMATION_SCHEMA.TABLES on the RDS server over JDBC.
     * getLong maps a NULL sum to 0, so an empty server reports 0 rather than failing.
     */
    public long getDbSizeRdsMysqlDb(@NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters) {
        try {
            try (Connection connection = DBUtils.openConnectionToRdsMySql(connectivityParameters.getHostname(),
                    connectivityParameters.getPort(), connectivityParameters.getDbName(), connectivityParameters.getDbUser(), connectivityParameters.getDbPassword(), connectivityParameters.isUseSsl());
                 Statement statement = connection.createStatement();
                 ResultSet rs =
                         statement.executeQuery(
                                 "SELECT SUM(DATA_LENGTH + INDEX_LENGTH) FROM INFORMATION_SCHEMA.TABLES;")) {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    throw new AgentException("Failed to extract RDS Mysql binlog_format - no value returned");
                }
            }
        } catch (Exception e) {
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            throw new AgentException(
                    MessageFormat.format("Failed to extract RDS Mysql binlog_format. Error: ''{0}''",
                            e.getMessage()));
        }
    }

    /**
     * Fills the vendor's JDBC URL template with host, port and SID via String.format and runs the
     * vendor's validation query; the database counts as alive when the query returns at least one
     * row. On AIX the configured host is replaced with 0.0.0.0. Connection and query failures
     * return false with the error message instead of throwing. A null vendor throws
     * AgentException, and a null username or password makes Properties.put throw
     * NullPointerException before any connection attempt.
     */
    public DbPingResponse isDbAlive(@NotNull @Valid DatabaseConfiguration databaseConfiguration) {
        logger.debug("isDbAlive");
        Properties dbProperties = new Properties();
        dbProperties.put("user", databaseConfiguration.getUsername());
        dbProperties.put("password", databaseConfiguration.getPassword());
        DbVendor dbVendor = databaseConfiguration.getDbVendor();
        if (dbVendor == null) {
            throw new AgentException("DbVendor cannot be null");
        }
        String host = SystemUtils.IS_OS_AIX ? "0.0.0.0" : databaseConfiguration.getHost();
        String jdbcUrl = String.format(dbVendor.getJdbcUrlTemplate(), host, databaseConfiguration.getPort(), databaseConfiguration.getSid());
        try (Connection conn = DriverManager.getConnection(jdbcUrl, dbProperties);
             Statement st = conn.createStatement()) {
            try (ResultSet rs = st.executeQuery(dbVendor.getValidationSql())) {
                return new DbPingResponse(rs.next(), null);
            }
        } catch (Exception e) {
            logger.error("GI DB check connectivity has been failed: {}", e.getMessage());
            return new DbPingResponse(false, e.getMessage());
        }
    }
}
