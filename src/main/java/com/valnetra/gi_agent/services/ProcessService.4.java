package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.S3UploadStatusParser;
import com.valnetra.gi_agent.utils.Utils;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {

    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    public final int S3_COPY_WAIT_ATTEMPTS;
    public final int S3_COPY_SLEEP_DELAY_SEC;

    private void cleanupPumpDirectoryWithStatusUpdate(Configuration configuration, Connection connection) {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        int files = cleanupPumpDirectory(configuration, connection);
        String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
        configuration.getGiStatus()
                .addLogMessage(MessageFormat.format("Cleanup pump directory ''{0}'' completed successfully in {1}. {2} files have been deleted",
                        configuration.getAwsParameters().getBackupDirectoryName(), duration, files))
                .setStagePercent(40);
    }

    private int cleanupPumpDirectory(Configuration configuration, Connection connection) {
        List<String> files = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = DBUtils.checkPumpDirectoryQuery(statement, configuration)) {
            while (rs.next()) {
                if (rs.getString("TYPE").equals("file")) {
                    files.add(rs.getString("FILENAME"));
                }
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }

        if (!files.isEmpty()) {
            // Directory and file names are bound as parameters instead of being inlined into the PL/SQL block
            try (PreparedStatement statement = connection.prepareStatement("BEGIN\nUTL_FILE.FREMOVE(?,?);\nEND;")) {
                for (String file : files) {
                    statement.setString(1, configuration.getAwsParameters().getBackupDirectoryName());
                    statement.setString(2, file);
                    statement.executeUpdate();
                }
            } catch (Exception e) {
                String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''", e.getMessage());
                logger.error(msg);
                throw new AgentException(msg);
            }
        }

        return files.size();
    }

    private void cleanupS3fsDirectory(Configuration configuration) {
        String s3fsDirectory = configuration.getAwsParameters().buildFullS3fsPath();
        String rmCommand = MessageFormat.format("rm -rf {0}/*", s3fsDirectory);
        String rmCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), rmCommand);
        String rmCommandOutput = CommandLineExecutor.executeCommandLine(rmCommandAsOsUser, true, configuration.getGiStatus());

        List<String> errorLines = getAnyErrorLines(rmCommandOutput, null);
        if (!errorLines.isEmpty()) {
            String msg = MessageFormat.format("Failed to clean S3FS directory {0}. Error: ''{1}''", s3fsDirectory, rmCommandOutput);
            logger.error(msg);
            throw new AgentException(msg);
        }
        configuration.getGiStatus()
                .addLogMessage(MessageFormat.format("Cleanup S3 directory ''{0}'' completed successfully.", s3fsDirectory))
                .setStagePercent(50);
    }

    private void switchLogFile(Connection connection, String logFileSwitchExpression) {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(logFileSwitchExpression);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to switch log file. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    private void transferBackupToS3AndWaitForCompletion(Configuration configuration, Connection connection) {
        transferBackupToS3AndWaitForCompletion(configuration, connection, null);
    }

    private void transferBackupToS3AndWaitForCompletion(Configuration configuration, Connection connection, String filename) {
        boolean oneFileCopy = StringUtils.isNotBlank(filename);
        List<String> logLines = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = oneFileCopy ?
                     DBUtils.transferFileToS3Query(statement, configuration, filename)
                     : DBUtils.transferAllFilesToS3Query(statement, configuration)) {
            String taskId = null;
            if (rs.next()) {
                taskId = rs.getString(1);
            }

            if (taskId == null) {
                String msg = "Empty response for upload_to_s3 taskId";
                logger.error(msg);
                throw new AgentException(msg);
            }

            int waitAttemptsLeft = S3_COPY_WAIT_ATTEMPTS;
            boolean copyInProgress = true;
            boolean failed = false;
            do {
                logLines.clear();
                TimeUnit.SECONDS.sleep(oneFileCopy ? 1 : S3_COPY_SLEEP_DELAY_SEC);
                logLines = new ArrayList<>();
                ResultSet logsResultSet = statement.executeQuery(
                        MessageFormat.format("SELECT text FROM table(rdsadmin.rds_file_util.read_text_file(''BDUMP'',''dbtask-{0}.log''))", taskId));
                while (logsResultSet.next()) {
                    logLines.add((logsResultSet.getString("TEXT")));
                }

                List<S3UploadStatusParser.LogEntry> logEntries = S3UploadStatusParser.parseLogLines(logLines);

                if (oneFileCopy) {
                    String logsInRow = StringUtils.join(logLines, "\r\n");
                    copyInProgress = !StringUtils.containsIgnoreCase(logsInRow, "The task finished successfully");
                    failed = StringUtils.containsIgnoreCase(logsInRow, "The task failed");
                } else if (!logEntries.isEmpty()) {
                    String lastLine = logLines.get(logLines.size() - 1);
                    copyInProgress = !StringUtils.containsIgnoreCase(lastLine, "The task finished successfully");
                    failed = StringUtils.containsIgnoreCase(lastLine, "The task failed");
                }
                if (failed) {
                    logLines.forEach((log -> {
                        boolean isError = StringUtils.containsIgnoreCase(log, "[ERROR]") || StringUtils.containsIgnoreCase(log, "The task failed");
                        String level = isError ? "ERROR" : "INFO";
                        log = log.substring(log.indexOf("] ") + 1).trim();
                        configuration.getGiStatus().addLogMessage(log, level);
                    }));
                    String msg = "The 'copying to S3' task" + (StringUtils.isNotBlank(filename) ? " of file " + filename : "") + " failed.";
                    configuration.getGiStatus().addLogMessage(msg, "ERROR");
                    throw new AgentException(msg);
                }
            } while (--waitAttemptsLeft > 0 && copyInProgress);

            if (copyInProgress) {
                throw new AgentException(MessageFormat.format("S3 copy did not completed after {0} seconds.",
                        S3_COPY_WAIT_ATTEMPTS * (oneFileCopy ? 1 : S3_COPY_SLEEP_DELAY_SEC)));
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''",
                    e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    private void restoreAndRecoverDatabaseInitial(Configuration configuration, String stageDbSid) {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        List<String> rmList = new ArrayList<>();
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        String dataFolder = MessageFormat.format("{0}/{1}", configuration.getMountConfiguration().getTarget(), "DB");
        String sqlplusWrapperScriptPath = scriptsPath + "/sqlplus_wrapper.sh";
        String tempSpfilePath = MessageFormat.format("{0}/spfile_{1}", scriptsPath, configuration.getGiid());
        String pfilePath = MessageFormat.format("{0}/init{1}.ora", dataFolder, configuration.getDatabaseConfiguration().getDbSid().toUpperCase());
        rmList.add(tempSpfilePath);

        try {
            /* Restore spfile and create pfile */
            String spfileName = getSpfileName(configuration);
            configuration.getGiStatus().addLogMessage("Command: spfileName = " + spfileName);
            createDummyDbFilesOnZfsDirectory(configuration, scriptsPath);

            File recoverDatabaseScript = copyResourceFile("oracle/rds/recover_database_1.sh", scriptsPath, "recover_database_1.sh");
            rmList.add(recoverDatabaseScript.getAbsolutePath());
            changeFileMod(recoverDatabaseScript);
            String recoverDatabaseScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}'' ''{5}'' ''{6}''",
                    recoverDatabaseScript.getAbsolutePath(),
                    "DUMMY",
                    configuration.getDatabaseConfiguration().getDbHomeDir(),
                    configuration.getAwsParameters().buildFullS3fsPath(),
                    spfileName,
                    tempSpfilePath,
                    pfilePath
            );
            String recoverDatabaseScriptRunCommandAsDummyUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().getOsUser(), "DUMMY",
                    configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleBase(),
                    configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleHome(),
                    recoverDatabaseScriptRunCommand
            );
            String recoverDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(recoverDatabaseScriptRunCommandAsDummyUser, true, configuration.getGiStatus());
            configuration.getGiStatus().addLogMessage("Command[recoverDatabaseScriptRunCommandAsDummyUser]: " + recoverDatabaseScriptRunCommandAsDummyUser);

            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();
            List<String> excludeErrorCodes = new ArrayList<>(defaultExcludeErrorCodes);
            excludeErrorCodes.add("ORA-01078");
            excludeErrorCodes.add("ORA-01565");
            excludeErrorCodes.add("ORA-27037");

            List<String> errorLines = getErrorLines(recoverDatabaseScriptOutput, excludeErrorCodes, true, true, false, false);
            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("recover_database_1.sh script execution errors: {0}",
                        StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }
            configuration.getGiStatus()
                    .addLogMessage(MessageFormat.format("Restore spfile and create pfile script completed successfully in {0}.",
                            Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))))
                    .setStagePercent(15);
            configuration.getGiStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(new File(pfilePath), Charsets.UTF_8));
            boolean isMultitenant = DBUtils.isMultitenantConfiguration(configuration);
            String originalDbSid = configuration.getDatabaseConfiguration().getDbSid();
            if (isMultitenant){
                configuration.getGiStatus().addLogMessage(MessageFormat.format("For DbSid {0} has been generated staging DbSid {1}", configuration.getDatabaseConfiguration().getDbSid(), stageDbSid));
                configuration.getDatabaseConfiguration().setDbSid(stageDbSid);
            }
            DBUtils.replaceRdsPfileValues(pfilePath, configuration, originalDbSid);
            configuration.getGiStatus().addLogMessage("Command: replacePfileValues()");
            configuration.getGiStatus()
                    .addLogMessage("Oracle temporary pfile content after the changes:\n" + FileUtils.readFileToString(new File(pfilePath), Charsets.UTF_8))
                    .setStagePercent(30);

            /* Create spfile from the pfile */
            String spfileFromPfilePath = MessageFormat.format("{0}/spfile_from_pfile_{1}.acc", scriptsPath, configuration.getGiid());
            rmList.add(spfileFromPfilePath);

            String newSpfileName = MessageFormat.format("spfile{0}.ora", configuration.getDatabaseConfiguration().getDbSid().toUpperCase());
            String newSpfilePath = MessageFormat.format("{0}/{1}", dataFolder, newSpfileName);
            String scriptFileContent =
                    MessageFormat.format("create spfile=''\\''''{0}''\\'''' from pfile=''\\''''{1}''\\'''';\n", newSpfilePath, pfilePath);
            createFileByCommandLine(
                    configuration,
                    configuration.getDatabaseConfiguration().getOsUser(),
                    spfileFromPfilePath,
                    scriptFileContent
            );

            configuration.getGiStatus().addLogMessage(
                    MessageFormat.format("Execute pfile from spfile script ''{0}'' using ''sqlplus_wrapper.sh''", spfileFromPfilePath));
            List<String> sqlplusWrapperScriptParameters = new ArrayList<String>() {{
                add(configuration.getDatabaseConfiguration().getDbSid());
                add(configuration.getDatabaseConfiguration().getDbHomeDir());
                add(spfileFromPfilePath);
            }};
            executeScript(configuration.getDatabaseConfiguration().toDatabaseVariables(), sqlplusWrapperScriptPath, sqlplusWrapperScriptParameters,
                    configuration.getGiStatus().getLogs());
            configuration.getGiStatus().addLogMessage("Created pfile from spfile successfully").setStagePercent(70);

            String initFilePath = MessageFormat.format(
                    "{0}/dbs/init{1}.ora", configuration.getDatabaseConfiguration().getDbHomeDir(), configuration.getDatabaseConfiguration().getDbSid().toUpperCase()
            );
            String content = MessageFormat.format("spfile={0}", newSpfilePath);
            createFileAsUser(
                    configuration,
                    initFilePath,
                    content,
                    false
            );

            /* Created initial spfile. Run db recovery */
            String recoverScriptFileName = isMultitenant ? "prepare_for_recover_database_multitenant.sh" : "recover_database_2.sh";
            File recoverDatabaseScript2 = copyResourceFile(
                    "oracle/rds/" + recoverScriptFileName,
                    scriptsPath,
                    recoverScriptFileName
            );
            rmList.add(recoverDatabaseScript2.getAbsolutePath());
            changeFileMod(recoverDatabaseScript2);
            String recoverDatabaseScriptRunCommand2 = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}''",
                    recoverDatabaseScript2.getAbsolutePath(),
                    configuration.getDatabaseConfiguration().getDbSid(),
                    configuration.getDatabaseConfiguration().getDbHomeDir(),
                    configuration.getAwsParameters().buildFullS3fsPath(),
                    spfileName
            );
            configuration.getGiStatus().addLogMessage("Command[recoverDatabaseScriptRunCommand2]: " + recoverDatabaseScriptRunCommand2);
            String recoverDatabaseScript2RunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                    configuration.getDatabaseConfiguration().toDatabaseVariables(), recoverDatabaseScriptRunCommand2);
            String recoverDatabaseScript2Output = CommandLineExecutor.executeCommandLine(recoverDatabaseScript2RunCommandAsOsUser, true, configuration.getGiStatus());

            List<String> excludeErrorCodes2 = new ArrayList<>(defaultExcludeErrorCodes);
            excludeErrorCodes2.add("RMAN-00571");
            excludeErrorCodes2.add("RMAN-00569");
            excludeErrorCodes2.add("RMAN-03002");
            excludeErrorCodes2.add("RMAN-06054");
            excludeErrorCodes2.add("RMAN-07518");

            List<String> errorLines2 = getAnyErrorLines(recoverDatabaseScript2Output, excludeErrorCodes2);
            if (!errorLines2.isEmpty()) {
                String msg = MessageFormat.format("{0} script execution errors: {1}", recoverScriptFileName,
                        StringUtils.join(errorLines2, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Initial restore and recover database completed successfully in {0}.", duration))
                    .setStagePercent(90);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to restore and recover database. Error: {0}", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }

    private String generateStageDbSid(String dbSid, boolean isNewStageDbSidRequired) {
        if (!isNewStageDbSidRequired){
            return dbSid;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(dbSid.getBytes(StandardCharsets.UTF_8));

            Base32 base32 = new Base32();
            String encodedString = base32.encodeToString(hashBytes);

            // Limit the length to maximum of 8 characters
            return encodedString.substring(0, Math.min(8, encodedString.length()));
        } catch (NoSuchAlgorithmException e) {
            String msg = MessageFormat.format("Could not generate staging DbSid due to error {0}", e.getMessage());
            throw new AgentException(msg);
        }
    }

    private void createDummyDbFilesOnZfsDirectory(Configuration configuration, String directory) throws IOException {
        String dummyInitOraPath = MessageFormat.format("{0}/admin/{1}/adump", directory, configuration.getOracleRdsParameters().getServiceName().toUpperCase());
        createDirectoryAsUser(dummyInitOraPath, configuration.getDatabaseConfiguration().getOsUser());
        File dummyInitOraFile = new File(MessageFormat.format("{0}/dbs/init{1}.ora", configuration.getDatabaseConfiguration().getDbHomeDir(), "DUMMY"));
        String dummyInitOraContent = MessageFormat.format(
                "*.SGA_TARGET=1G\n" +
                        "*.SGA_MAX_SIZE=1G\n" +
                        "*.pga_aggregate_target=1G\n" +
                        "*.cpu_count=1\n" +
                        "*.control_files=''control-01.ctl''\n" +
                        "*.audit_file_dest=''{0}''\n" +
                        "*.db_name=''DUMMY''\n" +
                        "*.db_unique_name=''DUMMY''",
                dummyInitOraPath
                );
        configuration.getGiStatus().addLogMessage("Command[createDummyDbFilesOnZfsDirectory]: Write " + dummyInitOraContent + " into "
                + MessageFormat.format("{0}/dbs/init{1}.ora", configuration.getDatabaseConfiguration().getDbHomeDir(), "DUMMY"));
        FileUtils.writeStringToFile(dummyInitOraFile, dummyInitOraContent, StandardCharsets.UTF_8);
    }
}
