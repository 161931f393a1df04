package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.aws.AwsService;
import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.DbState;
import com.valnetra.gi_agent.model.GIID;
import com.valnetra.gi_agent.model.MssqlAwsParameters;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.valnetra.gi_agent.model.MssqlRdsParameters;
import com.valnetra.gi_agent.model.MssqlStopDbConfiguration;
import com.valnetra.gi_agent.model.WalletConfiguration;
import com.valnetra.gi_agent.model.azure.AzureBackupFileInfo;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.model.representation.StorageTypeEnum;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    /**
     * Accepts any value that is not empty or only whitespace. matches() needs the whole value to
     * fit and "." does not match line breaks, so "  " fails, "a b" passes and a value containing a
     * newline fails.
     */
    private static final Pattern MSSQL_LOGIN_PASSWORD_PATTERN = Pattern.compile("^(?!\\s*$).+");
    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final DatabaseService databaseService;
    private final AwsService awsService;
/**
 * Keyed by GIID. Concurrent because pool threads and request threads both use it.
 */
private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();
private final Map<String, BaseConfiguration> forceStopOperations = new ConcurrentHashMap<>();

    // for parallel GI creation could be many threads
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

    private static final Map<String, Object> dbStructureLocks = new ConcurrentHashMap<>();


    private final int attemptsToUnmount;
    private final int waitPeriodBeforeRetryUnmountSec;

    private final int waitPeriodBeforeForceStopSec;
    private final long azureMssqlStripeSizeBytes;

    private final int mysqlStartTotalSecBeforeFail;
    private final int mysqlWaitPeriodBetweenProcessCheckSec;

    private final int mysqlStopTotalSecBeforeFail;
    private final int postgresRecoverySuccessfulAttempts;
    private final int postgresRecoveryWaitPeriodBetweenRecheckMillis;

    /**
     * Timing and retry settings are read once here. Later changes to the configuration are not
     * seen.
     */
    @Inject
    public GoldenImageService(ProcessService processService, FileSystemService fileSystemService,
                              DatabaseService databaseService, AwsService awsService,
                              GeneratorAppConfiguration configuration) {
        this.processService = processService;
        this.fileSystemService = fileSystemService;
        this.databaseService = databaseService;
        this.awsService = awsService;
        this.attemptsToUnmount = configuration.getAttemptsToUnmount();
        this.waitPeriodBeforeRetryUnmountSec = configuration.getWaitPeriodBeforeRetryUnmountSec();
        this.waitPeriodBeforeForceStopSec = configuration.getWaitPeriodBeforeForceStopSec();
        this.azureMssqlStripeSizeBytes = configuration.getAzureMssqlStripeSizeBytes();
        this.mysqlStartTotalSecBeforeFail = configuration.getMysqlStartTotalSecBeforeFail();
        this.mysqlWaitPeriodBetweenProcessCheckSec = configuration.getMysqlWaitPeriodBetweenProcessCheckSec();
        this.mysqlStopTotalSecBeforeFail = configuration.getMysqlStopTotalSecBeforeFail();
        this.postgresRecoverySuccessfulAttempts = configuration.getPostgresRecoverySuccessfulAttempts();
        this.postgresRecoveryWaitPeriodBetweenRecheckMillis = configuration.getPostgresRecoveryWaitPeriodBetweenRecheckMillis();
    }

    /**
     * A non-empty command output counts as failure, but it is only logged as a warning. The caller
     * continues either way.
     */
    public void grantAccessToMainPoolDir(GIStatus status) throws IOException, InterruptedException {
        String grantExecutionPermissionsOutput =
                CommandLineExecutor.executeBashCommand(GenericCommandBuilder.buildResetDirectoryPermissionsCommand("/main_pool/", "777"), true, status);
        if (StringUtils.isNotEmpty(grantExecutionPermissionsOutput)) {
            status.addLogMessage(MessageFormat.format("Failed to grant access to the {0} directory because of the " +
                    "error:\n{1}", "/main_pool/", grantExecutionPermissionsOutput), "WARNING");
        } else {
            status.addLogMessage(MessageFormat.format("Successfully granted access to the {0} directory.",
                    "/main_pool/"));
        }
    }

    /**
     * Registers the operation and returns its GIID at once. The work runs on the shared pool and
     * reports progress only through GIStatus: 1% after mounting, 90% after the dump, 100% when
     * done. A second call with the same GIID replaces the earlier map entry.
     */
    public GIID startGICreationOrUpdate(Configuration configuration) {
        giOperations.put(configuration.getGiid(), configuration);
        configuration.setGiStatus(new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date()));
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();

        List<String> logs = configuration.getGiStatus().getLogs();
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("GI Agent {0}",
                processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));
        logs.add(Utils.currentTimestampBlock("Start RMAN-dump procedure."));

        executor.execute(() -> {
            // The RDS RMAN path skips prelaunch checks and treats the database as non-cluster.
            boolean isRdsRman = VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType());
            try {
                DbState dbState = isRdsRman ? new DbState(false, null) : databaseService.prelaunchChecks(configuration);
                WalletConfiguration walletConfiguration = processService.getWalletConfiguration(configuration);

                if (isRdsRman) {
                    configuration.getGiStatus()
                            .setStageName("(1 of 3) Initial copy")
                            .setStagePercent(1)
                            .setPercent(1)
                            .updateDetails(configuration);
                    // On the RDS path the share may be reused, and it is never unmounted below.
                    mountOrReuseZfsNetworkShareAndCheckWritePermission(configuration);
                    grantAccessToMainPoolDir(configuration.getGiStatus());
                    boolean isRdsRefresh = isRdsRefresh(configuration);
                    processService.executeRdsRman(configuration, isRdsRefresh);
                    logs.add(Utils.currentTimestampBlock("AWS RDS Rman dump scripts executed successfully."));
                } else {
                    mountZfsNetworkDiskAndCheckWritePermission(
                            mountConfiguration, configuration.getGiStatus(), dbState.isClusterDB(),
                            VolumeType.valueOf(configuration.getVolumeType()));
                    grantAccessToMainPoolDir(configuration.getGiStatus());
                    configuration.getGiStatus().setPercent(1).updateDetails(configuration);

                    String logFileContent = processService.executeRman(configuration, walletConfiguration);
                    logs.add(Utils.currentTimestampBlock("Rman dump scripts executed successfully. Rman script output: " +
                            logFileContent));
                }

                configuration.getGiStatus().setPercent(90);

                // Reached only after the dump succeeded. A failed dump leaves no flag file.
                File flagFile = fileSystemService.createFlagFile(configuration, dbState.isClusterDB());
                if (walletConfiguration != null) {
                    fileSystemService.createWalletFile(configuration, walletConfiguration);
                }

                logs.add(Utils.currentTimestampBlock(MessageFormat.format("Flag file ''{0}'' created",
                        flagFile.getAbsolutePath())));

                if (!isRdsRman) {
                    advancedUnmount(configuration, logs);
                    // remove target directory
                    databaseService.removeFileOrDirectory(configuration.getMountConfiguration().getTarget(), configuration.getGiStatus());
                }
                logs.add(Utils.currentTimestampBlock("Zfs network disk unmounted successfully."));
                configuration.getGiStatus().setPercent(100).setStatus(Status.UP);
            } catch (Exception e) {
                logger.error("Error during Golden Image creation occurred", e);
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() +
                        "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
                // Unmounts on failure too. Errors from this unmount are logged and swallowed so
                // that the final status is still set.
                if (!isRdsRman) {
                    try {
                        advancedUnmount(configuration, logs);
                    } catch (Exception ex) {
                        logs.add(Utils.currentTimestampBlock(ex.getMessage(), "ERROR"));
                    }
                }
                // A failure after a force-stop request is reported as STOPPED, not ERROR.
                configuration.getGiStatus().setStatus(configuration.getGiStatus().isForceStop() ? Status.STOPPED : Status.ERROR);
            } finally {
                // Publishes the final status on success and on failure.
                configuration.getGiStatus().updateDetails(configuration);
            }
        });
        return new GIID(configuration.getGiid());
    }


    /**
     * Asynchronous like GI creation. The status is already IN_PROGRESS at 5% when the GIID is
     * returned.
     */
    public GIID mssqlInitialLoad(MssqlConfiguration configuration) {
        logger.info("mssqlInitialLoad start {}", configuration);

        giOperations.put(configuration.getGiid(), configuration);
        configuration.setGiStatus(new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date()));

        List<String> logs = configuration.getGiStatus().getLogs();
        logs.add(Utils.currentTimestampBlock(
                MessageFormat.format("GI Agent {0}", processService.getArtifactVersion().toString().replaceAll(
                        "^.|.$", ""))));
        logs.add(Utils.currentTimestampBlock("Start MSSQL initial load procedure."));
        configuration.getGiStatus().setPercent(5).addLogMessage("Started MSSQL initial load procedure");
        executor.execute(() -> {
            Path scriptsDirectoryPath = null;
            try {
                configuration.getGiStatus().updateDetails(configuration);

                scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
                configuration.getGiStatus().addLogMessage("#1 created script directory: " + scriptsDirectoryPath);


                String mountDrive;
                String volumePath;
                MountConfiguration mountConfiguration = configuration.getMountConfiguration();
                String instanceName = Constants.getFullInstanceName(configuration);

                // mount the volume if the storage type is iSCSI (Windows)
                if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) &&
                        StringUtils.isNotBlank(mountConfiguration.getStorageType())) {
                    // iSCSI volumes get a drive letter, giving a volume path such as "E:\". Other
                    // storage types use the mount source with a trailing backslash.
                    String mountDriveLetter = mountISCSIForWindows(mountConfiguration, configuration.getGiStatus(),
                            scriptsDirectoryPath, instanceName);
                    mountDrive = mountDriveLetter + ":";
                    volumePath = mountDrive + "\\";
                } else {
                    volumePath = mountConfiguration.buildSource() + "\\";
                }
                // determine source volume type
                if (configuration.getVolumeType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
                    //    backup azure
                    initialLoadForAzureSource(configuration, volumePath);
                } else if (configuration.getVolumeType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())) {
                    initialLoadForRdsSource(configuration, scriptsDirectoryPath, volumePath);
                } else {
                    // native backup source
                    initialLoadForNativeSource(configuration, scriptsDirectoryPath, volumePath);
                }

                logger.info("mssqlInitialLoad finished");
                configuration.getGiStatus().setStatus(Status.UP).addLogMessage("#4 executed initial load script");

            } catch (Exception e) {
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() +
                        "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
                logger.error("error during mssqlInitialLoad {}", configuration, e);
                configuration.getGiStatus().setStatus(Status.ERROR).addLogMessage("error during mssqlInitialLoad: " + e.getMessage());
            } finally {
                try {
                    configuration.getGiStatus().updateDetails(configuration);
                    // The scripts directory is removed whether the load succeeded or failed, but
                    // only if it was created.
                    if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                        FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                    }
                } catch (IOException e) {
                    logger.error("Cannot remove directory ''{}'', error: {}",
                            scriptsDirectoryPath.toAbsolutePath().toFile(), e.getMessage(), e);
                }
            }
        });
        return new GIID(configuration.getGiid());
    }


    /**
     * Runs the RDS MSSQL environment checks.
     *
     * @param mssqlRdsParameters - MssqlRdsParameters
     * @param awsParameters - MssqlAwsParameters
     */
    public void runMssqlAwsRdsChecks(MssqlRdsParameters mssqlRdsParameters, MssqlAwsParameters awsParameters) {
        MssqlConfiguration configuration = new MssqlConfiguration();
        configuration.setAwsParameters(awsParameters);
        configuration.setMssqlRdsParameters(mssqlRdsParameters);

        processService.verifyMssqlRdsEnvironment(configuration);
    }


    /**
     * UNC paths are rejected before the directory check, since a reachable share would also pass
     * that check.
     */
    public void checkLocalFolderExistenceInWindows(String localFolderPath){
        if(localFolderPath.startsWith("\\\\")){
            throw new AgentException(MessageFormat.format(
                    "Path {0} is a network path (UNC) not a local directory", localFolderPath));
        }
        if (!Files.isDirectory(Paths.get(localFolderPath))){
            throw new AgentException(MessageFormat.format(
                    "Directory {0} does not exist or is not directory or it cannot be determined if the file is a " +
                            "directory or not", localFolderPath));
        }
    }

    /**
     * Windows only. IOException and InterruptedException are only logged, so the method then
     * returns normally. Only a non-zero exit code from the connect command raises AgentException.
     */
    public void checkConnectionToRemoteFolderInWindows(String remoteFolderPath, String username, String password) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!",
                    System.getProperty("os.name")));
        }

        try {
            // Removes any existing mapping to the path first, so the next command connects with
            // the given credentials. The exit code of this removal is not checked.
            new ProcessBuilder("net", "use", remoteFolderPath, "/delete", "/y")
                    .start()
                    .waitFor();

            // The error stream is merged into stdout so one reader drains all output. The output
            // is read fully before waitFor, so a full pipe cannot block the child process.
            Process process = new ProcessBuilder("net", "use", remoteFolderPath, "/user:" + username, password
            ).redirectErrorStream(true).start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    throw new AgentException(MessageFormat.format(
                            "Connection to {0} failed: {1}", remoteFolderPath, output));
                }
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Error occurred during checking the connection to network backup path {} due to error",
                    remoteFolderPath, e);
        } finally {
            // Runs whether the connection succeeded or failed, so no mapping to the share is left
            // behind.
            try {
                // disconnect to avoid persistent mapping
                new ProcessBuilder("net", "use", remoteFolderPath, "/delete", "/y")
                        .start()
                        .waitFor();
            } catch (Exception ee) {
                logger.error("Failed during disconnection to avoid persistent mapping due to error", ee);
            }
        }
    }

    /**
     * Verify Mssql Samba configuration
     * @param configuration - MssqlConfiguration
     */
    public void verifyMssqlSambaConfiguration(MssqlConfiguration configuration) {

        // Azure and RDS sources, and native backups from a local folder, need no share
        // credentials. A null local-folder flag counts as false. valueOf throws on an unknown or
        // null volume type.
        if ((VolumeType.valueOf(configuration.getVolumeType()) == VolumeType.AZURE_MSSQL_GI_BACKUP ||
                VolumeType.valueOf(configuration.getVolumeType()) == VolumeType.RDS_MSSQL_GI_BACKUP) ||
                (VolumeType.valueOf(configuration.getVolumeType()) == VolumeType.MSSQL_GI_NATIVE_BACKUP &&
                        Boolean.TRUE.equals(configuration.getMssqlSambaConfiguration().getIsLocalBackupFolder()))) {
            // no backup share credentials needed
            return;
        }

        verifyDataPattern(configuration.getMssqlSambaConfiguration().getBackupLogin(),
                MSSQL_LOGIN_PASSWORD_PATTERN, "backupLogin should not be empty");
        verifyDataPattern(configuration.getMssqlSambaConfiguration().getBackupPassword(),
                MSSQL_LOGIN_PASSWORD_PATTERN, "backupPassword should not be empty");
    }

    /**
     * The data must not be null. Pattern.matcher throws NullPointerException on null, not
     * AgentException.
     */
    private void verifyDataPattern(String data, Pattern pattern, String errorMessage) {
        if (!pattern.matcher(data).matches()) {
            throw new AgentException(errorMessage);
        }
    }

    /**
     * initial load for Mssql RDS source
     * Takes a backup of the RDS database, downloads it and restores it to the GI volume
     *
     * @param configuration   - MssqlConfiguration
     * @param volumePath      - String
     */
    private void initialLoadForRdsSource(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath) throws SQLException, IOException {
        configuration.getGiStatus().setStageName("(1 of 2) Initial copy").setStagePercent(1);
        processService.verifyMssqlRdsEnvironment(configuration);
        // Clears S3 and local files before the backup, so files from an earlier run are not
        // downloaded and restored.
        deleteAllFilesFromS3AndLocalFS(configuration); //cleanup
        configuration.getGiStatus().setStagePercent(50);

        //take a backup of RDS MSSQL DB
        try (Connection rdsConnection = DBUtils.openConnectionToRdsMssql(
                configuration.getMssqlRdsParameters().getEndpoint(), configuration.getMssqlRdsParameters().getPort(),
                configuration.getMssqlRdsParameters().getDatabaseName(), configuration.getMssqlRdsParameters().getUser(),
                configuration.getMssqlRdsParameters().getPassword())) {
            mssqlTakeBackupAndWaitForCompletion(configuration, rdsConnection, null);
            configuration.getGiStatus().setStagePercent(100);
        }

        // download backup to a local folder
        configuration.getGiStatus().setPercent(50).setStageName("(2 of 2) Restore to GI").setStagePercent(1);
        downloadS3BucketToLocalFolder(configuration);
        configuration.getGiStatus().setStagePercent(50);

        mssqlFullBackupRestoreAndWaitForCompletion(configuration, scriptsDirectoryPath, volumePath);
        configuration.getGiStatus().setStagePercent(95);

        // Cleans up again after the restore, so the backup files do not stay in S3 or on disk.
        deleteAllFilesFromS3AndLocalFS(configuration);
        saveDbInfoToFile(configuration, volumePath);
        configuration.getGiStatus().setPercent(100).setStagePercent(100);
    }

    /**
     * Steps run in a fixed order. Credentials, the intermediate database and previous data are
     * cleared first. Then the source is backed up, and the restore uses the physical files
     * together with the logical names read from them. Progress moves 1, 11, 22, 33, 66, 100.
     */
    private void initialLoadForAzureSource(MssqlConfiguration configuration, String volumePath) throws IOException {
        configuration.getGiStatus().setStageName("(1 of 3) initialization").setAllPercents(1);
        // Both credential variants are dropped before they are registered, so each run registers
        // them anew.
        dropSasCredentials(configuration, true);
        dropSasCredentials(configuration, false);
        configuration.getGiStatus().setAllPercents(11);
        registerSasCredentials(configuration, true);
        registerSasCredentials(configuration, false);
        configuration.getGiStatus().setAllPercents(22);
        dropIntermediateDb(configuration);
        cleanupPreviousGiData(configuration, volumePath);
        configuration.getGiStatus().setStageName("(2 of 3) backup").setAllPercents(33);
        // backup azure
        List<String> physicalBackupFiles = backupAzureSourceDatabase(configuration);
        List<AzureBackupFileInfo> logicalBackupFiles = getLogicalNamesFromAzureBackup(configuration, physicalBackupFiles);
        configuration.getGiStatus().setStageName("(3 of 3) restore").setAllPercents(66);
        restoreAzureDatabase(configuration, physicalBackupFiles, logicalBackupFiles, volumePath);
        saveDbInfoToFile(configuration, volumePath);
        // The intermediate database is dropped at the end unless the option to keep it running is
        // set.
        if (!configuration.getMssqlAzureParameters().isKeepIntermediateInstanceRunning()) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("The intermediate database ''{0}'' will be stopped since the option ''Keep intermediate instance running''" +
                    " was disabled.", configuration.getMssqlIntermediateDbConfiguration().getDbName()));
            dropIntermediateDb(configuration);
        }

        configuration.getGiStatus().setAllPercents(100);
    }

    /**
     * An AgentException from stopping is taken to mean there is no intermediate database, so this
     * never fails on it. Other exceptions still propagate.
     */
    private void dropIntermediateDb(MssqlConfiguration configuration) {
        try {
            MssqlStopDbConfiguration mssqlStopDbConfiguration = new MssqlStopDbConfiguration(configuration.getMountConfiguration()
                    .getInstanceName(),
                    configuration.getMssqlIntermediateDbConfiguration().getDbName(), true, null);
            stopMsSql(mssqlStopDbConfiguration);
            configuration.getGiStatus().addLogMessage("Intermediate DB dropped successfully.");
        } catch (AgentException e) {
            logger.debug("An ignorable error has been detected during stop MSSQL DB:\n{}", e.getMessage(), e);
            configuration.getGiStatus().addLogMessage("No intermediate DB found to drop.");
        }
    }

}
