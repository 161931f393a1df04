package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.Utils;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldenImageService {
    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    private final ProcessService processService;

    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();

    private void unmountS3fsIfNoOtherGiIsUsingTheSameS3fsPath(Configuration configuration) {
        // If there is no other GI using the same S3FS path as current, unmount.
        List<Configuration> otherGiUsingTheSameS3fsPath = giOperations.values().stream().filter(c -> !c.getGiid().equals(configuration.getGiid()))
                .filter(Configuration.class::isInstance).map(Configuration.class::cast).filter(c -> c.getAwsParameters() != null)
                .filter(c -> VolumeType.RDS_ORA_GI_RMAN.name().equals(c.getVolumeType())).filter(c -> c.getAwsParameters().getS3LocalMountPath().equals(configuration.getAwsParameters().getS3LocalMountPath()))
                .collect(Collectors.toList());
        if (otherGiUsingTheSameS3fsPath.isEmpty()) {
            processService.s3BucketUmount(configuration);
        }
    }

    private void mssqlTakeBackupAndWaitForCompletion(MssqlConfiguration configuration, Connection connection, String startingLsn) {
        boolean isFullBackup = StringUtils.isBlank(startingLsn);
        String backupType = isFullBackup ? "FULL" : "INCREMENTAL";
        String backupQuery =
                isFullBackup ?
                        MessageFormat.format(
                        "DECLARE @S3BackupPath varchar(500) =''arn:aws:s3:::{0}/{1}/''\n" +
                        "DECLARE @BackupFileName varchar(100) = ''{2}.bak''\n" +
                        "DECLARE @FullPath varchar(600) = @S3BackupPath + @BackupFileName\n" +
                        "exec msdb.dbo.rds_backup_database \n" +
                        "@source_db_name=''{3}'', @s3_arn_to_backup_to=@FullPath,\n" +
                        "@type=''FULL'',\n" +
                        "@overwrite_S3_backup_file=1",
                        configuration.getAwsParameters().getS3BucketName(),
                        configuration.getAwsParameters().getBackupDirectoryName(),
                        configuration.getGiid(),
                        configuration.getMssqlRdsParameters().getDatabaseName()) :
                        MessageFormat.format(
                        "exec msdb.dbo.rds_tlog_backup_copy_to_S3\n" +
                        "     @db_name=''{0}'',\n" +
                        "     @starting_lsn=''{1}''",
                        configuration.getMssqlRdsParameters().getDatabaseName(),
                        startingLsn);

        try (Statement statement = connection.createStatement()) {

            ResultSet rsBackupCopyResult = statement.executeQuery(backupQuery);

            String taskId = null;

            if (rsBackupCopyResult.next()) {
                taskId = rsBackupCopyResult.getString("task_id");
            }

            if (StringUtils.isBlank(taskId)) {
                throw new AgentException(MessageFormat.format("Failed to execute {0} MSSQL backup. No result returned from RDS MSSQL. Query: {1}", backupType, backupQuery));
            }

            configuration.getGiStatus()
                    .setStagePercent(60)
                    .getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Started {0} MSSQL backup with task id {1}", backupType, taskId)));

            int waitAttemptsLeft = processService.S3_COPY_WAIT_ATTEMPTS;
            boolean backupInProgress = true;

            String taskStatus = null;
            String taskInfo = null;

            do {
                TimeUnit.SECONDS.sleep(processService.S3_COPY_SLEEP_DELAY_SEC);

                ResultSet logsResultSet = statement.executeQuery(MessageFormat.format("exec msdb..rds_task_status @task_id = {0}", taskId));
                if (logsResultSet.next()) {
                    taskStatus = logsResultSet.getString("lifecycle");
                    taskInfo = logsResultSet.getString("task_info");
                }

                if (!"CREATED".equals(taskStatus) && !"IN_PROGRESS".equals(taskStatus)) {
                    backupInProgress = false;
                }

                if (configuration.getGiStatus().getStagePercent() != null && configuration.getGiStatus().getStagePercent() < 99) {
                    configuration.getGiStatus().setStagePercent(configuration.getGiStatus().getStagePercent() + 1);
                }
            } while (--waitAttemptsLeft > 0 && backupInProgress);

            if (waitAttemptsLeft <= 0) {
                throw new AgentException(MessageFormat.format("RDS copy task {0} did not completed after {1} seconds.", taskId, processService.S3_COPY_WAIT_ATTEMPTS * processService.S3_COPY_SLEEP_DELAY_SEC));
            }

            if (!"SUCCESS".equals(taskStatus)) {
                throw new AgentException(MessageFormat.format("RDS {0} backup task failed with status ''{1}'', task info: {2}", backupType.toLowerCase(), taskStatus, taskInfo));
            }

            configuration.getGiStatus().getLogs().add(
                    Utils.currentTimestampBlock(MessageFormat.format("RDS {0} backup task successfully finished. Task id {1}, task info: {2}", backupType.toLowerCase(), taskId, taskInfo))
            );
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to execute {0} backup database. Message: ''{1}''", backupType, e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    private String mssqlTakeIncrementalBackupAndWaitForCompletion(MssqlConfiguration configuration, Connection connection) {
        String instanceName = Constants.getFullInstanceName(configuration);
        String localDbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
        String rdsDbName = configuration.getMssqlRdsParameters().getDatabaseName();

        String getLocalLsnCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"SELECT TOP 1 redo_start_lsn FROM sys.master_files WHERE database_id=DB_ID(''{1}'') AND redo_start_lsn IS NOT NULL\"\"", instanceName, localDbName);
        String getLocalLsnCommandOutput = CommandLineExecutor.executeCommandLine(getLocalLsnCommand);
        // The LSN value follows the last dash of the table separator in the command output
        int lastDashIndex = getLocalLsnCommandOutput.lastIndexOf('-');
        String localLsn = getLocalLsnCommandOutput.substring(lastDashIndex + 1).trim();

        if (Utils.isEmpty(localLsn)) {
            throw new AgentException(MessageFormat.format("Failed to get starting LSN from local database ''{0}'' because of empty result from RDS.", localDbName));
        }

        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Current LSN of restored database is ''{0}''", localLsn)));

        try (Statement statement = connection.createStatement()) {
            String getRdsLsnCommand = MessageFormat.format("SELECT starting_lsn from msdb.dbo.rds_fn_list_tlog_backup_metadata(''{0}'') where ''{1}'' >= starting_lsn and ''{1}'' < ending_lsn", rdsDbName, localLsn);
            ResultSet rs = statement.executeQuery(getRdsLsnCommand);

            String rdsStartingLsn = null;
            if (rs.next()) {
                rdsStartingLsn = rs.getString(1);
            }

            if (StringUtils.isBlank(rdsStartingLsn)) {
                configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Skip the current update because backup logs were not found."));
                return null;
            }

            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Starting LSN from RDS based on restored DB is ''{0}''", rdsStartingLsn)));

            mssqlTakeBackupAndWaitForCompletion(configuration, connection, rdsStartingLsn);

            downloadS3BucketToLocalFolder(configuration);

            return rdsStartingLsn;
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to backup database. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }

    private void mssqlFullBackupRestoreAndWaitForCompletion(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath) {
        String instanceName = Constants.getFullInstanceName(configuration);
        String dbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
        String localBackupDirectoryWithTrailingSlash = configuration.getAwsParameters().getLocalBackupDirectoryWithTrailingSlash();
        String volumePathWithTrailingSlash = volumePath.endsWith("\\") ? volumePath : volumePath + "\\";

        File rdsBackupRestoreWrapperFile = processService.copyResourceFile("mssql/rds_full_backup_restore.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "rds_full_backup_restore.ps1");
        File rdsBackupRestoreScriptFile = processService.copyResourceFile("mssql/rds_full_backup_restore.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "rds_full_backup_restore.sql");
        String sqlFilePath = rdsBackupRestoreScriptFile.getAbsolutePath();

        String rdsBackupRestoreScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}'' ''{5}'' ''{6}'' ''{7}'' ''{8}''",
                rdsBackupRestoreWrapperFile.getAbsolutePath(), escapePowerShellSingleQuoted(sqlFilePath), escapePowerShellSingleQuoted(instanceName),
                escapePowerShellSingleQuoted(configuration.getGiid() + ".bak"), escapePowerShellSingleQuoted(localBackupDirectoryWithTrailingSlash),
                escapePowerShellSingleQuoted(dbName), escapePowerShellSingleQuoted(volumePathWithTrailingSlash), escapePowerShellSingleQuoted(dbName),
                escapePowerShellSingleQuoted(configuration.getGiid()));

        String rdsBackupRestoreOutput = CommandLineExecutor.executeCommandLine(rdsBackupRestoreScriptRunCommand, configuration.getGiStatus());

        List<String> errorLines = processService.getPowerShellErrorLines(rdsBackupRestoreOutput);

        if (!errorLines.isEmpty()) {
            throw new AgentException(MessageFormat.format(
                "Error on RDS full backup restore." +
                "Command output: ''{0}'' ", rdsBackupRestoreOutput));
        }

        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("RDS full backup restore task successfully finished."));
    }

    private void mssqlIncrementalBackupRestoreAndWaitForCompletion(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath) {
        String instanceName = Constants.getFullInstanceName(configuration);
        String dbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
        String localBackupDirectoryWithTrailingSlash = configuration.getAwsParameters().getLocalBackupDirectoryWithTrailingSlash();
        String volumePathWithTrailingSlash = volumePath.endsWith("\\") ? volumePath : volumePath + "\\";

        File rdsBackupRestoreWrapperFile = processService.copyResourceFile("mssql/rds_incremental_backup_restore.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "rds_incremental_backup_restore.ps1");
        File rdsBackupRestoreScriptFile = processService.copyResourceFile("mssql/rds_incremental_backup_restore.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "rds_incremental_backup_restore.sql");
        String sqlFilePath = rdsBackupRestoreScriptFile.getAbsolutePath();

        String rdsBackupRestoreScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}'' ''{5}'' ''{6}'' ''{7}''",
                rdsBackupRestoreWrapperFile.getAbsolutePath(), escapePowerShellSingleQuoted(sqlFilePath), escapePowerShellSingleQuoted(instanceName),
                escapePowerShellSingleQuoted(localBackupDirectoryWithTrailingSlash), escapePowerShellSingleQuoted(dbName),
                escapePowerShellSingleQuoted(volumePathWithTrailingSlash), escapePowerShellSingleQuoted(dbName),
                escapePowerShellSingleQuoted(configuration.getGiid()));

        String rdsBackupRestoreOutput = CommandLineExecutor.executeCommandLine(rdsBackupRestoreScriptRunCommand, configuration.getGiStatus());

        List<String> errorLines = processService.getPowerShellErrorLines(rdsBackupRestoreOutput);

        if (!errorLines.isEmpty()) {
            throw new AgentException(MessageFormat.format(
                    "Error on RDS incremental backup restore." +
                            "Command output: ''{0}'' ", rdsBackupRestoreOutput));
        }
    }

    private static String escapePowerShellSingleQuoted(String value) {
        if (value == null) {
            return null;
        }
        // PowerShell accepts any of these characters as a single quote; doubling one keeps it literal
        return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    private static String azurePhysicalFilesToUrl(List<String> physicalBackupFiles) {
        StringBuilder toUrlsStringBuilder = new StringBuilder();
        for (String physicalBackupFile : physicalBackupFiles) {
            toUrlsStringBuilder.append(MessageFormat.format(" URL = ''{0}'',", physicalBackupFile));
        }
        toUrlsStringBuilder.deleteCharAt(toUrlsStringBuilder.length() - 1);
        return toUrlsStringBuilder.toString();
    }
}
