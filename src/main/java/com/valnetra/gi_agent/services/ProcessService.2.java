package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.AgentApp;
import com.valnetra.gi_agent.aws.AwsService;
import com.valnetra.gi_agent.aws.RdsCredentials;
import com.valnetra.gi_agent.aws.S3Credentials;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.AWSParameters;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.MssqlAwsParameters;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.valnetra.gi_agent.model.MssqlRdsParameters;
import com.valnetra.gi_agent.model.rds.RdsInfo;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.s3.AmazonS3;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {

    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

    private final AwsService awsService;

    /**
     * Upper bound on how many one-second polls wait for the crosscheck log to report completion.
     */
    private final int CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS;


    private void removeControlFile(Configuration configuration) throws IOException, InterruptedException {
        try {
            final String controlFilePath = configuration.getMountConfiguration().getTarget() + "/control-01.ctl";

            CommandLineExecutor.executeBashCommand(GenericCommandBuilder.buildRemoveFileCommand(Collections.singletonList(controlFilePath)),
                    configuration.getGiStatus());
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Removed control file {0}", controlFilePath))
                    .setStagePercent(100);
        } catch (Exception e) {
            final String message = MessageFormat.format("Remove control file command error: {0}", e.getMessage());
            configuration.getGiStatus().addLogMessage(message).setStagePercent(100);
            // The original exception is rethrown unchanged. The stage is set to 100 percent
            // whether the removal succeeded or failed.
            throw e;
        }
    }   

    private void recoverMultitenantDatabase(Configuration configuration) {
        final List<String> rmList = new ArrayList<>();
        try {
            final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            final String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());

            final File recoverScript =
                copyResourceFile("oracle/rds/recover_database_multitenant.sh", scriptsPath, "recover_database_multitenant.sh");
            rmList.add(recoverScript.getAbsolutePath());
            changeFileMod(recoverScript);

            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

            // The script path is followed by three positional arguments in this fixed order: SID,
            // Oracle home, full s3fs path. Each argument is single-quoted so spaces or quotes in
            // it stay inside one argument.
            final String recoverCommand = MessageFormat.format("{0} {1} {2} {3}",
                              recoverScript.getAbsolutePath(),
                              singleQuoteShellArgument(configuration.getDatabaseConfiguration().getDbSid()),
                              singleQuoteShellArgument(configuration.getDatabaseConfiguration().getDbHomeDir()),
                              singleQuoteShellArgument(configuration.getAwsParameters().buildFullS3fsPath()));

            configuration.getGiStatus().addLogMessage("Command[recover multitenant db]: " + recoverCommand);

            final String recoverCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration
                                                                                                                   .getDatabaseConfiguration().toDatabaseVariables(),
                                                                                                               recoverCommand);
            final String recoverOutput = CommandLineExecutor.executeCommandLine(recoverCommandAsOsUser, true, configuration.getGiStatus());

            /* RMAN codes that are tolerated in the output of this recovery */
            final List<String> excludeErrorCodes = new ArrayList<>(defaultExcludeErrorCodes);
            excludeErrorCodes.add("RMAN-00571");
            excludeErrorCodes.add("RMAN-00569");
            excludeErrorCodes.add("RMAN-03002");
            excludeErrorCodes.add("RMAN-06054");
            excludeErrorCodes.add("RMAN-07518");
            final List<String> errorLines = getAnyErrorLines(recoverOutput, excludeErrorCodes);

            // Any error line whose code is not in the exclude list fails the recovery.
            if (!errorLines.isEmpty()) {
                final String msg = MessageFormat.format("{0} script execution errors: {1}",
                                                        "recover_database_multitenant.sh",
                                                        StringUtils.join(errorLines, "; "));

                logger.error(msg);
                throw new AgentException(msg);
            }

            final String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus()
                         .addLogMessage(MessageFormat.format("Recover database with multitenant configuration completed successfully in {0}.",
                                                             duration))
                         .setStagePercent(90);
        } catch (Exception e) {
            // Any failure, including the AgentException for RMAN error lines, is rethrown with
            // this prefix. Only the inner message is kept.
            final String msg = MessageFormat.format("Failed to recover database with multitenant configuration. Error: {0}", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            // Runs on success and on failure. If copying the script failed, rmList is still empty
            // and nothing is removed.
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }

    /**
     * Wraps the value in single quotes so the shell passes it as one word, with no expansion. Each
     * embedded quote becomes '\'' (close the quote, add an escaped quote, reopen). For example
     * it's becomes 'it'\''s'. A null value becomes the text 'null' through String.valueOf.
     */
    private static String singleQuoteShellArgument(Object value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private void crosscheckArchiveLogs(Configuration configuration, Connection connection) {
        try (Statement statement = connection.createStatement()) {
            final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

            final String command =
                    "BEGIN\n" +
                            "    rdsadmin.rdsadmin_rman_util.crosscheck_archivelog(\n" +
                            " p_delete_expired => TRUE,\n" +
                            " p_rman_to_dbms_output => FALSE);\n" +
                            " END;";
            statement.executeUpdate(command);

            configuration.getGiStatus().addLogMessage("Command[CROSSCHECK_ARCHIVELOG]: " + command);
            final String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus()
                         .addLogMessage(MessageFormat.format("Crosscheck archived logs has been executed {0}", duration))
                         .setStagePercent(100);
            // The do-while polls at least once, even when the attempt count is zero or negative.
            // With N attempts it runs at most N passes, each starting with a one-second sleep. For
            // example, 3 attempts give 3 reads over roughly 3 seconds plus query time. The timeout
            // message reports N * 1 seconds.
            int waitAttemptsLeft = CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS;
            boolean checkInProgress = true;

            // find the latest crosscheck log file
            String fileNameCommand = "SELECT filename FROM (" +
                    "SELECT filename, mtime       FROM TABLE (rdsadmin.rds_file_util.listdir(p_directory => 'BDUMP'))       " +
                    "where FILENAME like 'rds-rman-crosscheck-archivelog%'       ORDER BY mtime DESC) WHERE rownum < 2";
            configuration.getGiStatus().addLogMessage("Command[CROSSCHECK_ARCHIVELOG]: " + fileNameCommand);
            ResultSet fileNameResultSet = statement.executeQuery(fileNameCommand);
            String fileName = null;
            if (fileNameResultSet.next()) {
                fileName = fileNameResultSet.getString("FILENAME");
            }
            fileNameResultSet.close();

            if (fileName == null) {
                final String msg = "Empty file name during crosscheck archived logs";
                logger.error(msg);
                throw new AgentException(msg);
            }

            configuration.getGiStatus().addLogMessage("File name in crosscheck archived log is " + fileName);

            // In MessageFormat a doubled single quote prints one literal quote. This yields
            // 'BDUMP' and the file name inside SQL string quotes.
            String textCommand = MessageFormat.format("SELECT text FROM table(rdsadmin.rds_file_util.read_text_file(''BDUMP'', ''{0}''))",
                    fileName
            );
            do {
                TimeUnit.SECONDS.sleep(1);
                configuration.getGiStatus().addLogMessage("Command[CROSSCHECK_ARCHIVELOG]: " + textCommand);
                // A failed read is logged and the loop goes on. The failure still uses up one
                // attempt.
                try (ResultSet resultSet = statement.executeQuery(textCommand)) {
                    while (resultSet.next()) {
                        String text = resultSet.getString("TEXT");
                        if (text != null) {
                            configuration.getGiStatus().addLogMessage(text);
                            if (text.toLowerCase().contains("recovery manager complete")) {
                                // crosscheck completed
                                checkInProgress = false;
                                // This only leaves the row loop. The outer loop stops because
                                // checkInProgress is now false.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Could not execute SQL statement due to error", e);
                }
            } while (--waitAttemptsLeft > 0 && checkInProgress);

            // Reached with checkInProgress still true only when every attempt passed without a
            // line containing "recovery manager complete" (matched case-insensitively).
            if (checkInProgress) {
                throw new AgentException(MessageFormat.format("Crosscheck archived logs did not completed after {0} seconds.",
                                                              CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS * 1));
            }

            configuration.getGiStatus()
                         .addLogMessage("Crosscheck archived logs has been finished")
                         .setStagePercent(100);

        } catch (Exception e) {
            // Every failure in this method, including the AgentExceptions thrown above, is
            // rethrown as a new AgentException. Only the inner message is kept, shown in quotes.
            final String msg = MessageFormat.format("Failed to crosscheck archived logs. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    private void copyWrapperFileToDirectory(String path)
            throws IOException, InterruptedException {

        File sqlplusWrapperScript = copyResourceFile("oracle/sqlplus_wrapper.sh", path, "sqlplus_wrapper.sh");
        changeFileMod(sqlplusWrapperScript);
    }

    /**
     * Creates the required directories under the target path.
     *
     * @param configuration the configuration
     * @param targetPath    the target path
     * @param mkdirList     receives the created directories
     */
    private void createRequiredDirectories(Configuration configuration, String targetPath, List<String> mkdirList) {
        final String osUser = configuration.getDatabaseConfiguration().getOsUser();
        final String logsPath = MessageFormat.format("{0}/logs", targetPath);
        final String dbPath = MessageFormat.format("{0}/DB", targetPath);
        final String scriptsPath = MessageFormat.format("{0}/scripts", targetPath);
        final String walletDirectory = MessageFormat.format("{0}/wallet", targetPath);
        // This builds the same "{target}/DB" path as dbPath, so that directory appears twice in
        // mkdirList. Example for target /mnt/x and SID ORCL: the audit directory is
        // /mnt/x/DB/admin/ORCL/adump and the FRA directory is /mnt/x/DB/FRA.
        final String dataDirectory = MessageFormat.format("{0}/{1}", targetPath, "DB");
        final String auditFileDestDirectory = MessageFormat.format(
                "{0}/admin/{1}/adump", dataDirectory, configuration.getDatabaseConfiguration().getDbSid()
        );
        final String dbCreateFileDestDirectory = MessageFormat.format("{0}/FRA", dataDirectory);

        // Directories are appended to the caller's list, which also serves as the record of what
        // was created. The loop below creates every entry in the list, including any the caller
        // put there before, in list order.
        mkdirList.add(scriptsPath);
        mkdirList.add(targetPath);
        mkdirList.add(logsPath);
        mkdirList.add(dbPath);
        mkdirList.add(walletDirectory);
        mkdirList.add(dataDirectory);
        mkdirList.add(auditFileDestDirectory);
        mkdirList.add(dbCreateFileDestDirectory);

        for (String dir : mkdirList) {
            createDirectoryAsUser(dir, osUser);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + dir + " directory"));
        }
    }

    /**
     * Creates the s3fs password file on instance.
     *
     * @param configuration the configuration
     * @throws Exception the exception
     */
    private void createS3fsPasswordFile(Configuration configuration) throws Exception {
        final String osUser = configuration.getDatabaseConfiguration().getOsUser();
        final String osGroup = "oinstall";
        final AWSParameters awsParameters = configuration.getAwsParameters();
        // One line in the form accessKeyId:secretAccessKey, the credential format s3fs reads from
        // its password file.
        final String passwordFiletContent =
            MessageFormat.format("{0}:{1}", awsParameters.getCredentialsAccessKeyId(), awsParameters.getCredentialsSecretAccessKey());

        createFileAsUser(configuration, "/etc/passwd-s3fs", passwordFiletContent, true);

        configuration.getGiStatus().addLogMessage(MessageFormat.format("''{0}'' password file created successfully", "/etc/passwd-s3fs"));

        // Ownership moves to the OS user and the oinstall group before the mode change, so that
        // user can read the file once it is restricted.
        final String changeOwnerForPasswdS3FsCommand = GenericCommandBuilder.changeOwnerCommand(osUser, osGroup, "/etc/passwd-s3fs");
        CommandLineExecutor.executeBashCommand(changeOwnerForPasswdS3FsCommand, configuration);
        // 600 leaves read and write to the owner only. s3fs rejects a password file that other
        // users can read.
        changeFileMod("/etc/passwd-s3fs", 600);
        configuration.getGiStatus()
                     .addLogMessage(MessageFormat.format(
                         "Change owner of ''{0}'' to {1}:{2} completed successfully",
                         "/etc/passwd-s3fs",
                         osUser,
                         osGroup
                     ))
                     .setStagePercent(20);

    }

    /**
     * Starts the local Oracle database if its PMON process is not running.
     *
     * @param configuration
     * @throws IOException
     * @throws InterruptedException
     */
    private void startLocalOracleIfStopped(Configuration configuration) throws IOException, InterruptedException {
        // A PID of 0 means no PMON process was found for this user and SID, taken as the instance
        // being down.
        long stagingOraclePidFirst = getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                                                      configuration.getDatabaseConfiguration().getDbSid());
        if (stagingOraclePidFirst == 0) {
            String sqlPlusShutdownCommand = GenericCommandBuilder.buildSqlPlusCommand(configuration.getDatabaseConfiguration(),
                                                                GenericCommandBuilder.START_DB_COMMAND);

            String dbUniqueNameScriptOutput = CommandLineExecutor.executeBashCommand(sqlPlusShutdownCommand, configuration);

            // No exclusion list is passed, so no error codes are excluded from the check.
            List<String> scriptErrors = getAnyErrorLines(dbUniqueNameScriptOutput, null);

            if (!scriptErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                    "Failed to start DB ''{0}''. Oracle errors: {1}",
                    configuration.getDatabaseConfiguration().getDbSid(),
                    StringUtils.join(scriptErrors, "; ")
                ));
            }

            // Clean sqlplus output alone does not count as success. The PMON process must also
            // exist after startup.
            long stagingOraclePidSecond = getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                                                           configuration.getDatabaseConfiguration().getDbSid());
            if (stagingOraclePidSecond == 0) {
                throw new AgentException(MessageFormat.format(
                    "Failed to start DB ''{0}''",
                    configuration.getDatabaseConfiguration().getDbSid()
                ));
            }
        }
    }


    /**
     * Writes the RDS info to rds_info.json in the mount target.
     *
     * @param configuration
     * @throws IOException
     */
    private void createRdsInfoLogFile(Configuration configuration, Connection connection, boolean isMultitenant, String stagingDbSid)
            throws IOException {
        // isMultitenant and stagingDbSid are set by the caller, replacing whatever getRdsInfo
        // filled in.
        RdsInfo rdsInfo = getRdsInfo(configuration, connection);

        rdsInfo.setIsMultitenant(isMultitenant);
        rdsInfo.setStagingDbSid(stagingDbSid);

        // Written to the mount target as pretty-printed UTF-8 JSON, replacing any existing file.
        File infoFile = new File(configuration.getMountConfiguration().getTarget(), "rds_info.json");

        FileUtils.writeStringToFile(
            infoFile,
            AgentApp.getObjectMapper()
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(rdsInfo),
            StandardCharsets.UTF_8
        );
    }

    /**
     * The checks run in a fixed order and each throws AgentException on failure, so the first
     * failing check stops the rest. Progress rises by 5 percent per passed check, from 5 to 45.
     */
    public void verifyMssqlRdsEnvironment(MssqlConfiguration configuration) {
        final GIStatus status = configuration.getGiStatus();
        final MssqlAwsParameters awsParameters = configuration.getAwsParameters();
        final MssqlRdsParameters mssqlRdsParameters = configuration.getMssqlRdsParameters();
        final S3Credentials s3Credentials = new S3Credentials(awsParameters.getCredentialsAccessKeyId(), awsParameters.getCredentialsSecretAccessKey());
        final RdsCredentials rdsCredentials = new RdsCredentials(
                mssqlRdsParameters.getUser(),
                mssqlRdsParameters.getPassword(),
                mssqlRdsParameters.getEndpoint(),
                mssqlRdsParameters.getPort()
        );

        final AmazonS3 s3Client = awsService.getS3Client(s3Credentials);
        // The RDS client is built from the same access key pair as the S3 client.
        final AmazonRDS rdsClient = awsService.getRdsClient(s3Credentials);

        final String bucketName = awsParameters.getS3BucketName();
        verifyS3ExistsOnAwsAccount(s3Client, bucketName);
        logGiStatusCheckProgress(status, 5, "Verification #1 [OK] S3 exists on AWS account");

        verifyRdsExistsOnAwsAccount(rdsClient, rdsCredentials);
        logGiStatusCheckProgress(status, 10, "Verification #2 [OK] RDS exists on AWS account");

        verifySameRegionForS3AndRds(s3Client, rdsClient, bucketName, rdsCredentials);
        logGiStatusCheckProgress(status, 15, "Verification #3 [OK] same region for S3 and RDS");

        verifySqlServerBackupRestoreOption(rdsClient, rdsCredentials);
        logGiStatusCheckProgress(status, 20, "Verification #4 [OK] SQL Server backup restore option");

        verifyIamRoleConfiguration(rdsClient, rdsCredentials, s3Credentials, bucketName);
        logGiStatusCheckProgress(status, 25, "Verification #5 [OK] IAM role configuration");

        verifyAutomatedBackupEnabled(rdsClient, rdsCredentials);
        logGiStatusCheckProgress(status, 30, "Verification #6 [OK] automated backup enabled");

        verifyBucketOwnership(s3Client, bucketName, "BucketOwnerPreferred");
        logGiStatusCheckProgress(status, 35, "Verification #7 [OK] bucket ownership");

        verifyBucketPolicyOnWrite(s3Client, bucketName);
        logGiStatusCheckProgress(status, 40, "Verification #8 [OK] bucket policy on write");

        verifyS3TransactionLogCopyConfiguration(mssqlRdsParameters.getDatabaseName(), rdsCredentials, awsParameters);
        logGiStatusCheckProgress(status, 45, "Verification #9 [OK] S3 transaction log copy configuration");
    }

    /**
     * A null status is allowed, and then nothing is recorded.
     */
    private void logGiStatusCheckProgress(GIStatus status, int percent, String message) {
        if (status != null) {
            status.setStagePercent(percent)
                  .getLogs()
                  .add(Utils.currentTimestampBlock(message));
        }
    }

    private void verifyS3TransactionLogCopyConfiguration(String databaseName, RdsCredentials rdsCredentials, MssqlAwsParameters awsParameters) {
        try {
            // The AgentException for a missing configuration is not caught below. Only
            // SQLException is wrapped, with the original kept as the cause.
            if (!awsService.hasTransactionLogConfiguration(databaseName, rdsCredentials, awsParameters)) {
                throw new AgentException(MessageFormat.format(
                        "Database ''{0}'' does not contain S3 transaction log copy configuration", databaseName
                ));
            }
        } catch (SQLException e) {
            throw new AgentException(MessageFormat.format(
                    "Could not verify S3 transaction log copy configuration for database ''{0}'' due to exception: {1}",
                    databaseName, e.getMessage()
            ), e);
        }
    }

    private void verifySqlServerBackupRestoreOption(AmazonRDS rdsClient, RdsCredentials rdsCredentials) {
        if (!awsService.hasSqlServerBackupRestoreOption(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort())) {
            throw new AgentException("RDS instance does not have SQLSERVER_BACKUP_RESTORE option");
        }
    }

    private void verifyBucketPolicyOnWrite(AmazonS3 s3Client, String bucketName) {
        if (!awsService.hasBucketPolicyOnWrite(s3Client, bucketName)) {
            throw new AgentException(MessageFormat.format("Bucket ''{0}'' policy on write has configured incorrectly", bucketName));
        }
    }

    private void verifyBucketOwnership(AmazonS3 s3Client, String bucketName, String ownershipRule) {
        if (!awsService.hasBucketOwnership(s3Client, bucketName, ownershipRule)) {
            throw new AgentException(MessageFormat.format("Bucket ''{0}'' does not have ownership rule ''{1}''", bucketName, ownershipRule));
        }
    }

    private void verifyAutomatedBackupEnabled(AmazonRDS rdsClient, RdsCredentials rdsCredentials) {
        if (!awsService.isAutomatedBackupEnabled(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort())) {
            throw new AgentException(MessageFormat.format("Automated backup is not enabled on RDS instance ''{0}''.", rdsCredentials.getEndpoint()));
        }
    }

    private void verifyIamRoleConfiguration(AmazonRDS rdsClient, RdsCredentials rdsCredentials, S3Credentials s3Credentials, String bucketName) {
        if (!awsService.hasIamRolePermission(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort(), s3Credentials, bucketName)) {
            throw new AgentException("IAM role does not exist on AWS");
        }
    }

    private void verifySameRegionForS3AndRds(AmazonS3 s3Client, AmazonRDS rdsClient, String bucketName, RdsCredentials rdsCredentials) {
        String s3Region = null;
        String rdsRegion = null;
        String error = null;
        try {
            s3Region = awsService.getS3Region(s3Client, bucketName);
            rdsRegion = awsService.getRdsRegion(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort());
        } catch (Exception e) {
            error = MessageFormat.format("Could not define whether S3/RDS exists on AWS or not due to exception: {0}", e.getMessage());
            logger.error(error, e);
        }

        // A blank region on either side fails the check. The message names S3 if the S3 region is
        // blank, otherwise RDS, and adds the caught error if there was one.
        if (StringUtils.isBlank(s3Region) || StringUtils.isBlank(rdsRegion)) {
            throw new AgentException(MessageFormat.format(
                    "Cannot get region for {0}{1}",
                    StringUtils.isBlank(s3Region) ? "S3" : "RDS",
                    StringUtils.isBlank(error) ? "" : ", error: " + error
            ));
        }

        // Case and surrounding whitespace are normalized so the prefix comparison below depends on
        // the names alone.
        s3Region = s3Region.toLowerCase().trim();
        rdsRegion = rdsRegion.toLowerCase().trim();

        // Regions match when one is a prefix of the other. For example, eu-west-1 and eu-west-1a
        // pass, while us-east-1 and us-east-2 fail.
        if (!rdsRegion.startsWith(s3Region) && !s3Region.startsWith(rdsRegion)) {
            throw new AgentException(MessageFormat.format("S3 and RDS regions do not match. S3 region: {0}, RDS region: {1}", s3Region, rdsRegion));
        }
    }

    private void verifyRdsExistsOnAwsAccount(AmazonRDS rdsClient, RdsCredentials rdsCredentials) {
        String rdsRegion = null;

        // Any exception here is logged and treated the same as a blank region, which reports the
        // instance as not existing.
        try {
            rdsRegion = awsService.getRdsRegion(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort());
        } catch (Exception e) {
            logger.warn("Could not define whether RDS exists on AWS or not due to exception", e);
        }

        if (StringUtils.isBlank(rdsRegion)) {
            throw new AgentException(MessageFormat.format(
                    "RDS with endpoint {0} and port {1} does not exist on AWS",
                    rdsCredentials.getEndpoint(), rdsCredentials.getPort()
            ));
        }
    }

}
