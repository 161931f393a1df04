package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.PgNativeBackupParameters;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    private final int postgresRecoverySuccessfulAttempts;
    private final int postgresRecoveryWaitPeriodBetweenRecheckMillis;
    private final ProcessService processService;

    private String isStagingInstanceHealthy(Configuration configuration) {
        String checkQueryResponse;
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        try {
            checkQueryResponse = executePostgresInlineSqlCommand("SELECT now() AS current_time, pg_last_wal_replay_lsn(), pg_is_in_recovery();",
                    osUser,
                    pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                    "localhost", //  staging instance
                    pgNativeBackupParameters.getStagingDbParameters().getPort(),
                    pgNativeBackupParameters.getSourceDbParameters().getDbPassword(), null); // The staging instance password is the same as that of the source.
        } catch (Exception e) {
            // The staging database is not responding. Please check its status and restore its functionality.
            return "The staging database is not responding. Please check its status and restore its functionality.\n Error details: " + e.getMessage();
        }
        if (StringUtils.isNotBlank(checkQueryResponse)) {
            checkQueryResponse = checkQueryResponse.trim();
            String[] responseParts = checkQueryResponse.split("\\|");
            if (responseParts.length == 3) {
                String errors = "";
                // Check each part for non-blank values
                if (StringUtils.isBlank(responseParts[0])) {
                    errors = errors + "Empty timestamp value in the staging instance health check query response";
                }
                if (StringUtils.isBlank(responseParts[1])) {
                    errors = errors + "Empty pg_last_wal_replay_lsn value in the staging instance health check query response";
                }
                if (StringUtils.isBlank(responseParts[2])) {
                    errors = errors + "Empty pg_is_in_recovery value in the staging instance health check query response";
                }
                if (!responseParts[1].contains("/")) {
                    errors = errors + "The pg_last_wal_replay_lsn value in the staging instance health check query response is miss-formatted" + responseParts[1];
                }
                if (!"t".equalsIgnoreCase(responseParts[2].trim())) {
                    errors = errors + "The staging instance is not in In recovery (standby) mode";
                }
                if (StringUtils.isNotBlank(errors)) {
                    return errors;
                }
                configuration.getGiStatus().addLogMessage(MessageFormat.format("The staging instance health check query response:\n{0}", checkQueryResponse));
                return null;
            } else {
                return "The staging instance health check query response is miss-formatted: " + checkQueryResponse;
            }
        } else {
            return "There is no response to the staging instance health check query";
        }
    }

    private void dropPgMasterSlot(Configuration configuration, boolean failOnErrors) throws IOException, InterruptedException {
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();
        String sourceServerClearSlotCommand = MessageFormat.format("PGPASSWORD=''{0}'' {1}/bin/psql -h {2} -p {3,number,#} -t <<''SQL''\n" +
                        "select pg_switch_wal(); SELECT pg_drop_replication_slot(''valnetra''); CHECKPOINT;\nSQL",
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort());

        String sourceServerClearSlotCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, sourceServerClearSlotCommand);
        String sourceServerClearSlotCommandOutput = CommandLineExecutor.executeBashCommand(sourceServerClearSlotCommandAsUser, true, status);

        List<String> sourceServerClearSlotCommandErrorLines = processService.getAnyErrorLines(sourceServerClearSlotCommandOutput, null);
        sourceServerClearSlotCommandErrorLines.removeIf(error -> error.matches(".*replication slot.*does not exist"));
        if (!sourceServerClearSlotCommandErrorLines.isEmpty()) {
            String msg = MessageFormat.format("Clear slot on source server execution errors: {0}", StringUtils.join(sourceServerClearSlotCommandErrorLines, "; "));
            logger.error(msg);
            if (failOnErrors) {
                throw new AgentException(msg);
            }
        }
    }

    private void verifyPgMasterSlotDoesNotExists(Configuration configuration) throws IOException, InterruptedException {
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();

        String sourceServerCheckSlotCommand = MessageFormat.format("PGPASSWORD=''{0}'' {1}/bin/psql -h {2} -p {3,number,#} -t <<''SQL''\n" +
                        "SELECT slot_name, slot_type, active FROM pg_replication_slots where slot_name = ''valnetra'';\nSQL",
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort());

        String sourceServerCheckSlotCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, sourceServerCheckSlotCommand);
        String sourceServerCheckSlotCommandOutput = CommandLineExecutor.executeBashCommand(sourceServerCheckSlotCommandAsUser, true, status);

        if (StringUtils.isNotBlank(sourceServerCheckSlotCommandOutput)) {
            List<String> sourceServerCheckSlotCommandErrorLines = processService.getAnyErrorLines(sourceServerCheckSlotCommandOutput, null);
            if (!sourceServerCheckSlotCommandErrorLines.isEmpty()) {
                String msg = MessageFormat.format("Check slot on  execution errors: {0}", StringUtils.join(sourceServerCheckSlotCommandErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }
            String msg = "The 'valnetra' slot on the source server already exists. Drop it and restart GI creation.";
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    private Map<String, String> getExternalTablespaces(Configuration configuration, String tablespacePath) throws IOException, InterruptedException {
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();
        String getExternalTablespacesCommand = MessageFormat.format("PGPASSWORD=''{0}'' {1}/bin/psql -h {2} -p {3,number,#} -t <<''SQL''\n" +
                        "SELECT oid,spcname,pg_tablespace_location(oid) AS location FROM pg_tablespace WHERE spcname NOT IN (''pg_default'', ''pg_global'');\nSQL",
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort());

        String getExternalTablespacesCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, getExternalTablespacesCommand);
        String getExternalTablespacesCommandOutput = CommandLineExecutor.executeBashCommand(getExternalTablespacesCommandAsUser, true, status);

        if (StringUtils.isNotBlank(getExternalTablespacesCommandOutput)) {
            List<String> getExternalTablespacesErrorLines = processService.getAnyErrorLines(getExternalTablespacesCommandOutput, null);
            if (!getExternalTablespacesErrorLines.isEmpty()) {
                String msg = MessageFormat.format("Check external tablespaces errors: {0}", StringUtils.join(getExternalTablespacesErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            } else {
                return Arrays.stream(getExternalTablespacesCommandOutput.split("\\R"))
                        .map(String::trim)
                        .filter(line -> !line.isEmpty())
                        .map(line -> line.split("\\s*\\|\\s*"))
                        .filter(cols -> cols.length >= 3)
                        .collect(Collectors.toMap(
                                cols -> cols[2],
                                cols -> tablespacePath + cols[2]
                        ));
            }
        } else {
            return Collections.emptyMap();
        }
    }

    private void createDirectoriesForExternalTablespaces(Map<String, String> externalTablespaces, String osUser) {
        for (Map.Entry<String, String> tablespace : externalTablespaces.entrySet()) {
            processService.createDirectory(tablespace.getValue(), false);
            grantAccessToDir(tablespace.getValue(), osUser, "700");
        }
    }

    private String generateMappingForExternalTablespaces(Map<String, String> externalTablespaces) {
        StringBuilder tablespaceMapping = new StringBuilder();
        for (Map.Entry<String, String> tablespace : externalTablespaces.entrySet()) {
            tablespaceMapping.append(MessageFormat.format(" --tablespace-mapping=\"{0}\"=\"{1}\"", tablespace.getKey(), tablespace.getValue()));
        }
        return tablespaceMapping.toString();
    }

    private void syncSourceWalFilesToTarget(String dataPath, Configuration configuration) throws Exception {
        GIStatus status = configuration.getGiStatus();
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();


        executePostgresInlineSqlCommand("CHECKPOINT;", osUser,
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                configuration.getGiStatus());
        status.addLogMessage("Perform CHECKPOINT executed successfully.");
        throwErrorIfOperationIsCancelled(configuration);

        executePostgresInlineSqlCommand("select pg_switch_wal();", osUser,
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                configuration.getGiStatus());
        status.addLogMessage("Perform wal switch first time executed successfully.");
        throwErrorIfOperationIsCancelled(configuration);

        executePostgresInlineSqlCommand("select pg_switch_wal();", osUser,
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                configuration.getGiStatus());
        status.addLogMessage("Perform wal switch second time executed successfully.");
        throwErrorIfOperationIsCancelled(configuration);

        executePostgresInlineSqlCommand("CHECKPOINT;", osUser,
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                configuration.getGiStatus());
        status.addLogMessage("Perform CHECKPOINT executed successfully.");
        throwErrorIfOperationIsCancelled(configuration);

        String sourceServerLsn = executePostgresInlineSqlCommand("SELECT pg_current_wal_lsn();", osUser,
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                configuration.getGiStatus());
        status.addLogMessage("Retrieve current LSN from source server executed successfully.");

        status.setPercent(80).updateDetails(configuration);
        throwErrorIfOperationIsCancelled(configuration);

        synchronizeWalFiles(configuration, dataPath, sourceServerLsn);
        throwErrorIfOperationIsCancelled(configuration);

        waitForRecoveryCompletion(configuration);
        throwErrorIfOperationIsCancelled(configuration);

        cleanAchieveDirectory(configuration, dataPath);
    }

    private void synchronizeWalFiles(Configuration configuration, String dataPath, String sourceServerLsn) {
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();
        String prepareFullBackupCommand = MessageFormat.format("export PGPASSWORD={0} && {1}/bin/pg_receivewal -h {2} -p {3,number,#} -U {4} -D \"{5}/archives\" --slot=\"valnetra\" --endpos=\"{6}\" --no-loop -w -v",
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                pgNativeBackupParameters.getSourceDbParameters().getDbUser(),
                dataPath, sourceServerLsn);

        String prepareFullBackupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, prepareFullBackupCommand);
        String prepareFullBackupCommandOutput = CommandLineExecutor.executeCommandLineWithEachLineLogging(prepareFullBackupCommandAsUser, false, status);

        List<String> prepareFullBackupErrorLines = processService.getAnyErrorLines(prepareFullBackupCommandOutput, null);
        if (!prepareFullBackupErrorLines.isEmpty()) {
            String msg = MessageFormat.format("pg_receivewal synchronize WAL files from source to target execution errors: {0}", StringUtils.join(prepareFullBackupErrorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }

        status
                .addLogMessage("Postgres synchronize WAL files from source to target executed successfully.")
                .setPercent(90)
                .updateDetails(configuration);
    }

    private void cleanAchieveDirectory(Configuration configuration, String dataPath) throws IOException, InterruptedException {
        GIStatus status = configuration.getGiStatus();
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        String archivesPath = MessageFormat.format("{0}/archives", dataPath);
        String walfileNameCommand = MessageFormat.format("PGPASSWORD=''{0}'' {1}/bin/psql -h {2} -p {3,number,#} -t <<''SQL''\n" +
                        "SELECT pg_walfile_name(pg_lsn(restart_lsn)) oldest_required_archive from pg_replication_slots where slot_name = ''valnetra'';\nSQL",
                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort());

        String walfileNameCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, walfileNameCommand);
        String walfileNameCommandOutput = CommandLineExecutor.executeBashCommand(walfileNameCommandAsUser, true, status);
        String oldestRequiredArchive = walfileNameCommandOutput.trim();

        if (StringUtils.isNotBlank(oldestRequiredArchive)) {
            status.addLogMessage("Master pg_walfile_name query response: " + oldestRequiredArchive);
            String pgArchiveCleanupCommand = MessageFormat.format("export PGPASSWORD={0} && {1}/bin/pg_archivecleanup {2} {3}",
                    pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                    pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                    archivesPath,
                    oldestRequiredArchive);
            String pgArchiveCleanupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, pgArchiveCleanupCommand);
            String pgArchiveCleanupCommandOutput = CommandLineExecutor.executeCommandLineWithEachLineLogging(pgArchiveCleanupCommandAsUser, false, status);

            List<String> pgArchiveCleanupErrorLines = processService.getAnyErrorLines(pgArchiveCleanupCommandOutput, null);
            if (!pgArchiveCleanupErrorLines.isEmpty()) {
                String msg = MessageFormat.format("pg_archivecleanup execution errors: {0}", StringUtils.join(pgArchiveCleanupErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }
            configuration.getGiStatus()
                    .addLogMessage(MessageFormat.format("Cleanup archives directory ''{0}'' completed successfully.", archivesPath));
        } else {
            status.addLogMessage("No pg_walfile_name returned from master.", "WARNING");
        }
    }

    private void waitForRecoveryCompletion(Configuration configuration) {
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();

        int stableCounter = 0;
        String lastValue = null;

        try {
            while (true) {
                String newValue = executePostgresInlineSqlCommand("select pg_last_wal_replay_lsn();", osUser,
                        pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(), "localhost",
                        pgNativeBackupParameters.getStagingDbParameters().getPort(),
                        pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
                        null);
                if (Objects.equals(lastValue, newValue)) {
                    stableCounter++;
                    status.addLogMessage("No change detected in pg_last_wal_replay_lsn (" + stableCounter + "/" + postgresRecoverySuccessfulAttempts + ")");
                } else {
                    stableCounter = 0;
                    status.addLogMessage("pg_last_wal_replay_lsn value changed: " + newValue);
                }

                lastValue = newValue;
                if (stableCounter >= postgresRecoverySuccessfulAttempts) {
                    status.addLogMessage("pg_last_wal_replay_lsn value remained stable for " + postgresRecoverySuccessfulAttempts + " cycles. Exiting.");
                    return;
                }

                throwErrorIfOperationIsCancelled(configuration);
                Thread.sleep(postgresRecoveryWaitPeriodBetweenRecheckMillis);
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to track pg_last_wal_replay_lsn value changes. Error: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    public String executePostgresInlineSqlCommand(String sqlText,
                                                  String osUser,
                                                  String dbHomeDir,
                                                  String host,
                                                  int port,
                                                  String password,
                                                  GIStatus status) throws Exception {
        String inlineSqlCommand = GenericCommandBuilder.buildPostgresInlineSqlCommand(sqlText, dbHomeDir, host, port, password);
        String inlineSqlCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, inlineSqlCommand);
        String inlineSqlCommandOutput = CommandLineExecutor.executeBashCommand(inlineSqlCommandAsUser, false, status);

        List<String> inlineSqlCommandErrorLines = processService.getAnyErrorLines(inlineSqlCommandOutput, null);
        if (!inlineSqlCommandErrorLines.isEmpty()) {
            // The password is masked so that it does not end up in the log or the error message
            String msg = MessageFormat.format("Postgres inline Sql command execution failed.\nInline command:{0}\nError: {1}", StringUtils.replace(inlineSqlCommandAsUser, password, "****"), StringUtils.join(inlineSqlCommandErrorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        } else {
            return inlineSqlCommandOutput.trim();
        }
    }

    void throwErrorIfOperationIsCancelled(Configuration configuration) {
        if (configuration.getGiStatus().isForceStop()) {
            throw new AgentException("Operation stopped because of forceStop GI income request.");
        }
    }

    public void installSqlServerModuleIfNeeded() {
        if (SystemUtils.IS_OS_WINDOWS) {
            logger.info("The Windows operating system was detected. Checking if the SqlServer module needs to be updated...");
            File installSqlServerModuleScript = null;
            try {
                String rootDir = new File(".").getCanonicalPath();
                installSqlServerModuleScript = processService.copyResourceFile("mssql/install_SqlServer_module.ps1", rootDir, "install_SqlServer_module.ps1");

                List<String> installSqlServerModuleScriptCommand = new ArrayList<>();

                String installSqlServerModuleScriptOutput = CommandLineExecutor.executeCommandLine(installSqlServerModuleScript.getAbsolutePath(), new GIStatus());
                logger.info("The SqlServer module check script execution was successful. Output: {}", installSqlServerModuleScriptOutput);
            } catch (Exception e) {
                logger.error("The SqlServer module check script execution failed. Error: {}", e.getMessage(), e);
                throw new RuntimeException(e);
            } finally {
                if (installSqlServerModuleScript != null) {
                    FileUtils.deleteQuietly(installSqlServerModuleScript);
                }
            }
        } else {
            logger.info("Since the operating system is not Windows, updating the SQL module is not necessary.");
        }
    }
}
