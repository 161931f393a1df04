package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.AWSParameters;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.OracleRDSParameters;
import com.valnetra.gi_agent.model.WalletConfiguration;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

    /**
     * Makes a value safe inside a single-quoted shell word: each ' becomes '\'' (close the quote,
     * add an escaped quote, reopen). For example, O'Neil becomes O'\''Neil, so ''{1}'' below
     * yields 'O'\''Neil'. Null passes through as null.
     */
    private static String escapeSingleQuoted(String value) {
        return value == null ? null : value.replace("'", "'\\''");
    }

    private void createControlfile(Configuration configuration, String fileName) {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        List<String> rmList = new ArrayList<>();
        // Scripts are copied to the scripts folder under the mount target, chmod'ed, and then run
        // as the Oracle OS user.
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        try {
            File createControlfileScript = this.copyResourceFile("oracle/rds/" + fileName, scriptsPath, fileName);
            rmList.add(createControlfileScript.getAbsolutePath());
            changeFileMod(createControlfileScript);

            // In MessageFormat, '' gives one literal quote, so each argument is wrapped in single
            // quotes and sent to the script as one word even if it holds spaces.
            String createControlfileScriptRunCommand = MessageFormat.format(
                    "{0} ''{1}'' ''{2}'' ''{3}''",
                    createControlfileScript.getAbsolutePath(),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbSid()),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbHomeDir()),
                    escapeSingleQuoted(configuration.getMountConfiguration().getTarget())
            );
            String createControlfileScriptRunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), createControlfileScriptRunCommand);
            configuration.getGiStatus().addLogMessage("Command[createControlfileScriptRunCommandAsOsUser]: " + createControlfileScriptRunCommandAsOsUser);

            String createControlfileScriptOutput = CommandLineExecutor.executeCommandLine(createControlfileScriptRunCommandAsOsUser, true, configuration.getGiStatus());
            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

            List<String> errorLines = getErrorLines(createControlfileScriptOutput, defaultExcludeErrorCodes, true, true, false, false);

            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("{0} script execution errors: {1}", fileName, StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            configuration.getGiStatus().addLogMessage(MessageFormat.format("Create controlfile script {0} completed successfully in {1}.", fileName, Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())))).setStagePercent(100);
        } catch (Exception e) {
            // This also catches the AgentException thrown above, so script errors reach the caller
            // wrapped a second time under this message.
            String msg = MessageFormat.format("Failed to create controlfile {0}. Error: {1}", fileName, e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            // The copied script is deleted whether the run succeeds or fails.
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }



    private void reenableRecoverPdb(Configuration configuration, String pdbName) {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        List<String> rmList = new ArrayList<>();
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        try {
            File fileScript = this.copyResourceFile("oracle/rds/reenable_recover_pdb_container.sh", scriptsPath, "reenable_recover_pdb_container.sh");
            rmList.add(fileScript.getAbsolutePath());
            changeFileMod(fileScript);

            String fileScriptRunCommand = MessageFormat.format(
                    "{0} ''{1}'' ''{2}'' ''{3}''",
                    fileScript.getAbsolutePath(),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbSid()),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbHomeDir()),
                    escapeSingleQuoted(pdbName)
            );
            String fileScriptRunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), fileScriptRunCommand);
            configuration.getGiStatus().addLogMessage("Command[re-enableRecoverPdb]: " + fileScriptRunCommandAsOsUser);

            String fileScriptOutput = CommandLineExecutor.executeCommandLine(fileScriptRunCommandAsOsUser, true, configuration.getGiStatus());
            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

            List<String> errorLines = getErrorLines(fileScriptOutput, defaultExcludeErrorCodes, true, true, false, false);

            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("{0} script execution errors: {1}", "reenable_recover_pdb_container.sh", StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            configuration.getGiStatus().addLogMessage(MessageFormat.format("Create controlfile script {0} completed successfully in {1}.", "reenable_recover_pdb_container.sh", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())))).setStagePercent(100);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to create controlfile {0}. Error: {1}", "reenable_recover_pdb_container.sh", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }



    private void restoreAndRecoverDatabaseIncremental(Configuration configuration) {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        List<String> rmList = new ArrayList<>();
        try {
            File recoverDatabaseIncrementalScript = this.copyResourceFile("oracle/rds/recover_database_incremental.sh", scriptsPath, "recover_database_incremental.sh");
            rmList.add(recoverDatabaseIncrementalScript.getAbsolutePath());
            changeFileMod(recoverDatabaseIncrementalScript);

            String recoverDatabaseIncrementalScriptRunCommand = MessageFormat.format(
                    "{0} ''{1}'' ''{2}'' ''{3}''",
                    recoverDatabaseIncrementalScript.getAbsolutePath(),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbSid()),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbHomeDir()),
                    escapeSingleQuoted(configuration.getAwsParameters().buildFullS3fsPath())
            );
            String recoverDatabaseIncrementalScriptRunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), recoverDatabaseIncrementalScriptRunCommand);
            String recoverDatabaseIncrementalScriptOutput = CommandLineExecutor.executeCommandLine(recoverDatabaseIncrementalScriptRunCommandAsOsUser, true, configuration.getGiStatus());
            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();
            // The per-call copy keeps the shared exclusion list unchanged. Lines with these four
            // RMAN codes are not counted as errors in this recovery step only.
            List<String> excludeErrorCodes = new ArrayList<>(defaultExcludeErrorCodes);
            excludeErrorCodes.add("RMAN-00571");
            excludeErrorCodes.add("RMAN-00569");
            excludeErrorCodes.add("RMAN-03002");
            excludeErrorCodes.add("RMAN-06054");
            // The script output is scanned for error lines. Any line left after the exclusions
            // fails the step.
            List<String> errorLines = getErrorLines(recoverDatabaseIncrementalScriptOutput, excludeErrorCodes, true, true, false, false);

            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("recover_database_incremental.sh script execution errors: {0}", StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            // The stage percent here is 90, not 100 as in the other steps.
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Incremental restore and recover database completed successfully in {0}.", duration)).setStagePercent(90);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to incremental restore and recover database. Error: {0}", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }



    private String getSpfileName(Configuration configuration) {
        OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
        try(Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(), oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword()) ) {
            try(Statement statement = connection.createStatement();
                ResultSet rs = DBUtils.getSpfileNameQuery(statement, configuration)) {
                String taskId = null;
                // Only the first column of the first row is read. No row or a null value both end
                // in an AgentException, which the catch below then wraps again. Try-with-resources
                // closes the result set, the statement and the connection.
                if (rs.next()) {
                    taskId = rs.getString(1);
                }
                if (taskId == null) {
                    String msg = "Empty response for spfile query";
                    logger.error(msg);
                    throw new AgentException(msg);
                }
                return taskId;
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to read spfile name. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }



    private void backupDatabaseIncremental(Configuration configuration, Connection connection) {
        AWSParameters awsParameters = configuration.getAwsParameters();
        String logFileSwitchExpression = "DECLARE\n" +
            "BEGIN\n" +
            "    for i in (select 1 from v$logfile) loop \n" +
            "    rdsadmin.rdsadmin_util.switch_logfile; \n" +
            "    rdsadmin.rdsadmin_util.checkpoint;\n" +
            " end loop;\n" +
            "END;";
        // The switch runs outside the try below, so its failures are not wrapped in the "Failed to
        // backup database" message.
        switchLogFile(connection, logFileSwitchExpression);
        configuration.getGiStatus().addLogMessage("Command[Switch log file]: " + logFileSwitchExpression);
        configuration.getGiStatus().addLogMessage("Switch RMAN logFile successfully.").setStagePercent(75);
        try(Statement statement = connection.createStatement();) {
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            // The #,number pattern prints the parallel count without grouping, so 1000 appears as
            // 1000 and not 1,000, which PL/SQL would reject. The upper-cased boolean gives the
            // TRUE/FALSE literal for P_COMPRESS.
            String command = MessageFormat.format(
                "begin\n" +
                "    RDSADMIN.RDSADMIN_RMAN_UTIL.BACKUP_DATABASE_INCREMENTAL(\n" +
                "            P_OWNER \t\t=> ''{0}'',\n" +
                "            P_DIRECTORY_NAME \t=> ''{1}'',\n" +
                "            P_LEVEL \t\t=> 0,\n" +
                "            P_INCLUDE_ARCHIVE_LOGS  => TRUE,\n" +
                "            P_INCLUDE_CONTROLFILE   => TRUE,\n" +
                "            P_OPTIMIZE\t\t=> FALSE,\n" +
                "            P_COMPRESS \t\t=> {2},\n" +
                "            P_PARALLEL => {3,number,#},\n" +
                "            P_TAG\t\t\t=>''GI_BACKUP'',\n" +
                "            P_RMAN_TO_DBMS_OUTPUT \t=> TRUE);\n" +
                "end;"
                , configuration.getDatabaseConfiguration().getUsername(), awsParameters.getBackupDirectoryName(), Boolean.toString(awsParameters.isBackupCompress()).toUpperCase(), configuration.getParallelProcessNo());

            statement.executeUpdate(command);
            configuration.getGiStatus().addLogMessage("Command[BACKUP_DATABASE_INCREMENTAL]: " + command);
            String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            // The stage goes to 100 only after executeUpdate returns.
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Initial database backup from completed successfully in {0}", duration)).setStagePercent(100);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to backup database. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    /**
     * create backup file from a given SCN till the max SCN
     *
     * @param configuration the configuration object
     * @param connection    the database connection
     */
    private void backupDatabaseArchivelogSequence(Configuration configuration, Connection connection) throws IOException, InterruptedException {
        List<String> rmList = new ArrayList<>();
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        String sqlplusWrapperScriptPath = MessageFormat.format("{0}/sqlplus_wrapper.sh",
                scriptsPath);
        AWSParameters awsParameters = configuration.getAwsParameters();
        String toScn = null;


        // The file name includes the GI id, so each id gets its own temporary query file.
        String fromScnTmpFilePath = MessageFormat.format("{0}/get_scn_from_local_oracle_{1}.acc", scriptsPath, configuration.getGiid());
        configuration.getGiStatus().addLogMessage("Switch RMAN logFile successfully.").setStagePercent(90);

        rmList.add(fromScnTmpFilePath);
        // Despite the from_scn/toScn names, both ends of the range are redo log sequence numbers
        // (max SEQUENCE# from v$log_history), not SCNs. The marker prefix lets getLines find this
        // value in the sqlplus output and strip it off.
        String scriptFileContent = "SELECT CONCAT('===from_scn===', max(SEQUENCE#)) from v$log_history;";
        createFileByCommandLine(configuration, configuration.getDatabaseConfiguration().getOsUser(),
            fromScnTmpFilePath, scriptFileContent);

        // The order is positional for the wrapper script: SID, then Oracle home, then the SQL file
        // path.
        List<String> sqlplusWrapperScriptParameters = new ArrayList<String>() {{
            add(configuration.getDatabaseConfiguration().getDbSid());
            add(configuration.getDatabaseConfiguration().getDbHomeDir());
            add(fromScnTmpFilePath);
        }};

        String fromScnScriptOutput = executeScript(configuration.getDatabaseConfiguration().toDatabaseVariables(),sqlplusWrapperScriptPath, sqlplusWrapperScriptParameters, configuration.getGiStatus().getLogs());
        List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

        // Unlike the script steps, this check passes true as the fifth flag to getErrorLines.
        List<String> errorLines = getErrorLines(fromScnScriptOutput, defaultExcludeErrorCodes, true, true, true, false);

        if (!errorLines.isEmpty()) {
            String msg = MessageFormat.format("Check.sh script execution errors: {0}", StringUtils.join(errorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }

        List<String> scnLines = getLines(fromScnScriptOutput, ".*===from_scn===.*", "===from_scn===");
        // Exactly one marker line must appear. No line or several lines both fail with the whole
        // script output in the message.
        if (scnLines.size() == 1) {
            String fromScn = scnLines.get(0);
            // The temporary query file is removed as soon as its value is read. On the error paths
            // above, the file is never removed here because nothing cleans up rmList there.
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Successfully fetched the SCN from the local database (fromScn={0})", fromScn)).setStagePercent(70);

            try (Statement statement = connection.createStatement()) {
                // If the query returns no row, toScn stays null.
                ResultSet rs = statement.executeQuery("select max(SEQUENCE#) from v$log_history");
                if (rs.next()) {
                    toScn = rs.getString(1);
                }
            }
            catch (Exception e) {
                String msg = MessageFormat.format("Failed to backup database. Message: ''{0}''", e.getMessage());
                logger.error(msg);
                throw new AgentException(msg);
            }
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Successfully fetched the SCN from the RDS database (toScn={0})", toScn)).setStagePercent(80);
            // The logs are switched after toScn has been read, so the sequences up to toScn are
            // closed and archived before the backup asks for them.
            String logFileSwitchExpression = "begin\n" +
                    "rdsadmin.rdsadmin_util.switch_logfile;\n" +
                    "rdsadmin.rdsadmin_util.switch_logfile;\n" +
                    "rdsadmin.rdsadmin_util.checkpoint;\n" +
                    "end;";
            switchLogFile(connection, logFileSwitchExpression);
            configuration.getGiStatus().addLogMessage("Switch RMAN logFile successfully.").setStagePercent(90);
            try (Statement statement = connection.createStatement()) {
                Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

                // buffer_size => NULL makes the DBMS_OUTPUT buffer unlimited, so large RMAN output
                // sent there through P_RMAN_TO_DBMS_OUTPUT does not overflow it. fromScn and toScn
                // are strings, so they are inserted without number formatting.
                String query = MessageFormat.format(
                        "begin\n" +
                                "    DBMS_OUTPUT.ENABLE(buffer_size => NULL);\n" +
                                "    RDSADMIN.RDSADMIN_RMAN_UTIL.BACKUP_ARCHIVELOG_SEQUENCE(\n" +
                                "            P_OWNER \t\t=> ''{0}'',\n" +
                                "            P_DIRECTORY_NAME \t=> ''{1}'',\n" +
                                "            P_FROM_SEQUENCE \t=> {2},\n" +
                                "            P_TO_SEQUENCE \t=> {3},\n" +
                                "            P_COMPRESS \t\t=> {4},\n" +
                                "            P_PARALLEL => {5,number,#},\n" +
                                "            P_TAG\t\t\t=>''GI_BACKUP'',\n" +
                                "            P_RMAN_TO_DBMS_OUTPUT \t=> TRUE);\n" +
                                "end;"
                        , configuration.getDatabaseConfiguration().getUsername(), awsParameters.getBackupDirectoryName(),
                        fromScn, toScn, Boolean.toString(awsParameters.isBackupCompress()).toUpperCase(),
                        configuration.getParallelProcessNo());

                statement.executeUpdate(query);
                String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                configuration.getGiStatus().addLogMessage(MessageFormat.format("Incremental database backup from {0} SCN to {1} SCN completed successfully in {2}", fromScn, toScn, duration)).setStagePercent(100);

            } catch (Exception e) {
                String msg = MessageFormat.format("Failed to incremental backup database. Message: ''{0}''", e.getMessage());
                logger.error(msg);
                throw new AgentException(msg);
            }
        } else {
            // The raw output is included so the unexpected sqlplus result can be seen in the
            // error.
            throw new AgentException(MessageFormat.format("Unexpected local from_scn execution output: {0}", fromScnScriptOutput));
        }
    }

    /**
     * Sets mode 777 on the path. Failures are only logged as a warning and never rethrown. If
     * execution throws, the output stays empty and "" is returned.
     */
    public String resetDirectoryPermissions(String path) throws AgentException {
        String resetDirectoryPermissionsCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(path, "777");
        String resetDirectoryPermissionsCommandOutput = "";

        try {
            resetDirectoryPermissionsCommandOutput = CommandLineExecutor.executeBashCommandWithMockedLogs(resetDirectoryPermissionsCommand);
        } catch (Exception e) {
            logger.warn("Error on chmod command: '{}'. Command output: '{}' ", resetDirectoryPermissionsCommand, resetDirectoryPermissionsCommandOutput, e);
        }

        return resetDirectoryPermissionsCommandOutput;
    }

    public WalletConfiguration getWalletConfiguration(Configuration configuration) throws Exception {
        logger.debug("getWalletConfiguration");
        // WALLET_ROOT is checked first and wins over the SQLNET.ORA lookup. A blank result counts
        // as not found. If neither source gives a path, the result is null, so callers must handle
        // null.
        String walletPathBasedOnWalletRoot = getWalletPathBasedOnWalletRoot(configuration);
        if (StringUtils.isNotBlank(walletPathBasedOnWalletRoot)){
            logger.debug("Found wallet path {} based on WALLET_ROOT", walletPathBasedOnWalletRoot);
            return new WalletConfiguration(walletPathBasedOnWalletRoot, WalletConfiguration.WalletSource.WALLET_ROOT);
        }
        String walletPathBasedOnSqlNewOraFile = getWalletPathBasedOnSqlnetOraFile(configuration);
        if (StringUtils.isNotBlank(walletPathBasedOnSqlNewOraFile)){
            logger.debug("Found wallet path {} based on SQLNETORAFILE", walletPathBasedOnSqlNewOraFile);
            return new WalletConfiguration(walletPathBasedOnSqlNewOraFile, WalletConfiguration.WalletSource.SQLNET);
        }
        return null;
    }
}
