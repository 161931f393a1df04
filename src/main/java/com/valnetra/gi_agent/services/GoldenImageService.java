/*
 * Drives the creation, refresh, force-stop and unmounting of golden image volumes for Oracle RMAN
 * dumps, SQL Server (native backups, AWS RDS and Azure sources), MySQL (XtraBackup and RDS/Aurora
 * binary-log replay) and PostgreSQL (pg_basebackup plus WAL streaming). Each start method
 * registers its configuration in giOperations under the GI id, attaches a fresh IN_PROGRESS
 * GIStatus, hands the long work to the shared executor and returns the GIID at once, so callers
 * poll getGIStatus for percent, stage and log lines. The work is a chain of mounts and shell,
 * PowerShell and JDBC steps whose text output is scanned by ProcessService for error lines, and a
 * hit raises AgentException. Force-stop requests keep their own status in forceStopOperations and
 * set the forceStop flag on the running status, which the background tasks read to report STOPPED
 * instead of ERROR, or to abort between PostgreSQL steps.
 */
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
import com.valnetra.gi_agent.aws.S3Credentials;
import com.valnetra.gi_agent.model.MssqlDbStructureInfo;
import com.amazonaws.services.s3.AmazonS3;
import java.util.ArrayList;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import com.valnetra.gi_agent.AgentApp;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import com.valnetra.gi_agent.model.DatabaseConfiguration;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import com.valnetra.gi_agent.model.MssqlRestartDbConfiguration;
import com.valnetra.gi_agent.model.iSCSI.PersistentTarget;
import com.valnetra.gi_agent.utils.IscsiCliListPersistentTargetsParser;
import java.util.stream.IntStream;
import javax.validation.Valid;
import java.sql.ResultSet;
import java.sql.Statement;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.MysqlRdsParameters;
import com.valnetra.gi_agent.model.representation.MysqlRdsConnectivityParameters;
import com.google.common.base.Charsets;
import java.sql.Timestamp;
import java.util.HashMap;
import com.valnetra.gi_agent.model.PgNativeBackupParameters;
import com.valnetra.gi_agent.model.representation.DbVersionRequest;

public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    /**
     * Accepts any value with at least one character that is not made only of whitespace, for
     * example "sa" or " a ", and rejects "" and "   ". Because "." does not match line breaks and
     * matches() needs the whole input, a value containing a newline is rejected too.
     */
    private static final Pattern MSSQL_LOGIN_PASSWORD_PATTERN = Pattern.compile("^(?!\\s*$).+");
    /**
     * Collaborators injected through the constructor: ProcessService and FileSystemService carry
     * most OS-level work (scripts, kills, mounts), DatabaseService the database-side queries and
     * checks, and AwsService the S3 bucket calls used by the RDS SQL Server paths.
     */
    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final DatabaseService databaseService;
    private final AwsService awsService;
/**
 * Running or finished GI operations keyed by GI id; each start method puts its configuration here
 * before any work starts, so getGIStatus, the stop methods and
 * unmountS3fsIfNoOtherGiIsUsingTheSameS3fsPath can find it. A new run under the same id replaces
 * the previous entry, and the map is concurrent because background tasks and request threads read
 * it at the same time.
 */
private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();
/**
 * Force-stop requests keyed by GI id, kept apart from giOperations so the stop's own GIStatus does
 * not replace the status of the run being stopped; getForceStopGIStatus reads from here.
 */
private final Map<String, BaseConfiguration> forceStopOperations = new ConcurrentHashMap<>();

    /**
     * With 20 threads, further force-stop tasks wait in the pool's queue until a thread is free.
     */
    // for parallel GI creation could be many threads
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * One lock object per volume path, shared by every instance because the field is static;
     * saveDbInfoToFile synchronizes on it so two GI runs writing DbStructure.json to the same
     * volume do not interleave. This class only ever adds entries to the map.
     */
    private static final Map<String, Object> dbStructureLocks = new ConcurrentHashMap<>();


    /**
     * Retry budget for tryToUnmountWithRetry: the number of unmount attempts and the pause taken
     * before each one, in seconds.
     */
    private final int attemptsToUnmount;
    private final int waitPeriodBeforeRetryUnmountSec;

    /**
     * Pause before a force-stop acts, giving the running task time to see the forceStop flag;
     * azureMssqlStripeSizeBytes is the target size of each Azure backup stripe file.
     */
    private final int waitPeriodBeforeForceStopSec;
    private final long azureMssqlStripeSizeBytes;

    /**
     * MySQL start polling limit and the period between process checks; the same period is also
     * used when waiting for killed MySQL and PostgreSQL processes to exit.
     */
    private final int mysqlStartTotalSecBeforeFail;
    private final int mysqlWaitPeriodBetweenProcessCheckSec;

    /**
     * Kill-wait limit shared by the MySQL and PostgreSQL kill loops, plus how many unchanged
     * replay-LSN readings, taken how many milliseconds apart, count as finished PostgreSQL
     * recovery.
     */
    private final int mysqlStopTotalSecBeforeFail;
    private final int postgresRecoverySuccessfulAttempts;
    private final int postgresRecoveryWaitPeriodBetweenRecheckMillis;

    /**
     * The tuning values are copied once as primitives, so a later change to the configuration
     * object does not alter an already built service.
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
     * Opens /main_pool/ to mode 777 for every user. Any output from the command counts as a
     * failure but is only logged as a WARNING and never thrown, so the GI run goes on even when
     * the permission change did not work.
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
     * Starts an Oracle RMAN golden image run, or an AWS RDS Oracle run when the volume type is
     * RDS_ORA_GI_RMAN, on the executor and returns the GI id without waiting. The configuration is
     * registered first so status polling finds it by GI id from the start.
     */
    public GIID startGICreationOrUpdate(Configuration configuration) {
        giOperations.put(configuration.getGiid(), configuration);
        configuration.setGiStatus(new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date()));
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();

        List<String> logs = configuration.getGiStatus().getLogs();
        // The regex removes the first and the last character of the version text, so a value
        // printed as "[1.2.3]" is logged as "1.2.3".
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("GI Agent {0}",
                processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));
        logs.add(Utils.currentTimestampBlock("Start RMAN-dump procedure."));

        // Everything below runs on a pool thread; failures are recorded in the GIStatus and are
        // never thrown back to the caller, which already holds the GIID.
        executor.execute(() -> {
            // RDS RMAN runs skip the local prelaunchChecks and use a DbState built from fixed
            // arguments, because no local source database is checked on that path.
            boolean isRdsRman = VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType());
            try {
                DbState dbState = isRdsRman ? new DbState(false, null) : databaseService.prelaunchChecks(configuration);
                WalletConfiguration walletConfiguration = processService.getWalletConfiguration(configuration);

                // RDS path: the share may already be mounted from an earlier run and is then
                // reused, and it stays mounted after the run, unlike the local RMAN path.
                if (isRdsRman) {
                    configuration.getGiStatus()
                            .setStageName("(1 of 3) Initial copy")
                            .setStagePercent(1)
                            .setPercent(1)
                            .updateDetails(configuration);
                    mountOrReuseZfsNetworkShareAndCheckWritePermission(configuration);
                    grantAccessToMainPoolDir(configuration.getGiStatus());
                    // Must run after the mount, because it decides refresh versus initial load by
                    // looking for rds_info.json inside the mounted target directory.
                    boolean isRdsRefresh = isRdsRefresh(configuration);
                    processService.executeRdsRman(configuration, isRdsRefresh);
                    logs.add(Utils.currentTimestampBlock("AWS RDS Rman dump scripts executed successfully."));
                } else {
                    // Local RMAN path: any existing mount of the same share is unmounted first and
                    // mounted again fresh, and the cluster flag from the prelaunch checks reaches
                    // the mount step.
                    mountZfsNetworkDiskAndCheckWritePermission(
                            mountConfiguration, configuration.getGiStatus(), dbState.isClusterDB(),
                            VolumeType.valueOf(configuration.getVolumeType()));
                    grantAccessToMainPoolDir(configuration.getGiStatus());
                    configuration.getGiStatus().setPercent(1).updateDetails(configuration);

                    String logFileContent = processService.executeRman(configuration, walletConfiguration);
                    logs.add(Utils.currentTimestampBlock("Rman dump scripts executed successfully. Rman script output: " +
                            logFileContent));
                }

                // Progress jumps to 90 once the dump has finished; the remaining steps only write
                // marker files and unmount.
                configuration.getGiStatus().setPercent(90);

                // The flag file is written only after the dump succeeded, and the wallet file only
                // when getWalletConfiguration returned one.
                File flagFile = fileSystemService.createFlagFile(configuration, dbState.isClusterDB());
                if (walletConfiguration != null) {
                    fileSystemService.createWalletFile(configuration, walletConfiguration);
                }

                logs.add(Utils.currentTimestampBlock(MessageFormat.format("Flag file ''{0}'' created",
                        flagFile.getAbsolutePath())));

                // Only the local RMAN path unmounts the share and deletes the local target
                // directory; the RDS path leaves its mount in place for the next refresh.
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
                if (!isRdsRman) {
                    try {
                        advancedUnmount(configuration, logs);
                    } catch (Exception ex) {
                        logs.add(Utils.currentTimestampBlock(ex.getMessage(), "ERROR"));
                    }
                }
                // A failure caused by a force-stop request is reported as STOPPED rather than
                // ERROR, using the flag that forceStopRmanDump sets on this status.
                configuration.getGiStatus().setStatus(configuration.getGiStatus().isForceStop() ? Status.STOPPED : Status.ERROR);
            } finally {
                // Runs on success and failure alike so the status always carries the latest
                // configuration details.
                configuration.getGiStatus().updateDetails(configuration);
            }
        });
        return new GIID(configuration.getGiid());
    }


    /**
     * Starts a SQL Server initial load in the background and returns the GI id at once; the source
     * is chosen by volume type: Azure managed instance, AWS RDS, or native backup files.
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

                // A temporary scripts directory receives the copied PowerShell and SQL scripts;
                // the finally block deletes it whatever the outcome.
                scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
                configuration.getGiStatus().addLogMessage("#1 created script directory: " + scriptsDirectoryPath);


                String mountDrive;
                String volumePath;
                MountConfiguration mountConfiguration = configuration.getMountConfiguration();
                String instanceName = Constants.getFullInstanceName(configuration);

                // mount the volume if the storage type is iSCSI (Windows)
                if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) &&
                        StringUtils.isNotBlank(mountConfiguration.getStorageType())) {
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
                // Status goes UP only when the chosen load method returned without an exception.
                configuration.getGiStatus().setStatus(Status.UP).addLogMessage("#4 executed initial load script");

            } catch (Exception e) {
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() +
                        "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
                logger.error("error during mssqlInitialLoad {}", configuration, e);
                configuration.getGiStatus().setStatus(Status.ERROR).addLogMessage("error during mssqlInitialLoad: " + e.getMessage());
            } finally {
                // The IOException caught here can only come from deleteDirectory, which runs only
                // when scriptsDirectoryPath is not null, so logging that path cannot hit a null.
                try {
                    configuration.getGiStatus().updateDetails(configuration);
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
        // A throwaway configuration carries just the RDS and AWS parameter sets, so the RDS
        // environment check can be run before any GI exists; every other field keeps its default.
        MssqlConfiguration configuration = new MssqlConfiguration();
        configuration.setAwsParameters(awsParameters);
        configuration.setMssqlRdsParameters(mssqlRdsParameters);

        processService.verifyMssqlRdsEnvironment(configuration);
    }


    /**
     * Accepts only an existing local directory. A path starting with two backslashes, such as
     * "\\server\share", is refused as a network path, and "D:\backup" passes only if it exists and
     * is a directory.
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
     * Checks that a Windows share can be reached with the given account by mapping it with "net
     * use" and unmapping it afterwards. Only Windows is supported.
     */
    public void checkConnectionToRemoteFolderInWindows(String remoteFolderPath, String username, String password) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!",
                    System.getProperty("os.name")));
        }

        try {
            // Any earlier mapping of the same path is removed first, otherwise "net use" with new
            // credentials could fail against an existing connection.
            new ProcessBuilder("net", "use", remoteFolderPath, "/delete", "/y")
                    .start()
                    .waitFor();

            // Error output is merged into standard output so the failure text reaches the
            // exception message.
            Process process = new ProcessBuilder("net", "use", remoteFolderPath, "/user:" + username, password
            ).redirectErrorStream(true).start();

            // The whole output is read before waitFor, so the child process cannot block on a full
            // output pipe. A non-zero exit code raises AgentException, which is not caught below
            // and so reaches the caller, while IO or interrupt failures are only logged and the
            // method returns normally.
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
            // The mapping is removed again in every case so the check leaves no persistent
            // connection behind; a failure here is only logged.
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

        // Azure and RDS sources never touch a backup share, and a native source flagged as a local
        // folder reads local files, so none of them needs share credentials; in those cases the
        // samba settings are not read at all. An unknown volume type makes VolumeType.valueOf
        // throw IllegalArgumentException.
        if ((VolumeType.valueOf(configuration.getVolumeType()) == VolumeType.AZURE_MSSQL_GI_BACKUP ||
                VolumeType.valueOf(configuration.getVolumeType()) == VolumeType.RDS_MSSQL_GI_BACKUP) ||
                (VolumeType.valueOf(configuration.getVolumeType()) == VolumeType.MSSQL_GI_NATIVE_BACKUP &&
                        Boolean.TRUE.equals(configuration.getMssqlSambaConfiguration().getIsLocalBackupFolder()))) {
            // no backup share credentials needed
            return;
        }

        // Both the share login and the password must be non-blank; the login is checked first, so
        // when both are empty only the login message is reported.
        verifyDataPattern(configuration.getMssqlSambaConfiguration().getBackupLogin(),
                MSSQL_LOGIN_PASSWORD_PATTERN, "backupLogin should not be empty");
        verifyDataPattern(configuration.getMssqlSambaConfiguration().getBackupPassword(),
                MSSQL_LOGIN_PASSWORD_PATTERN, "backupPassword should not be empty");
    }

    /**
     * A null value makes pattern.matcher throw NullPointerException instead of the AgentException
     * carrying errorMessage.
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
        // Stage one of two: the environment check, removing leftovers in S3 and locally, then a
        // full native backup on RDS into S3.
        configuration.getGiStatus().setStageName("(1 of 2) Initial copy").setStagePercent(1);
        processService.verifyMssqlRdsEnvironment(configuration);
        // Removing every object in the bucket and the local download folder first leaves only this
        // run's backup file to be downloaded and restored.
        deleteAllFilesFromS3AndLocalFS(configuration); //cleanup
        configuration.getGiStatus().setStagePercent(50);

        //take a backup of RDS MSSQL DB
        try (Connection rdsConnection = DBUtils.openConnectionToRdsMssql(
                configuration.getMssqlRdsParameters().getEndpoint(), configuration.getMssqlRdsParameters().getPort(),
                configuration.getMssqlRdsParameters().getDatabaseName(), configuration.getMssqlRdsParameters().getUser(),
                configuration.getMssqlRdsParameters().getPassword())) {
            // A null starting LSN selects the FULL backup branch of
            // mssqlTakeBackupAndWaitForCompletion, which writes <giid>.bak to the configured
            // backup directory in the bucket.
            mssqlTakeBackupAndWaitForCompletion(configuration, rdsConnection, null);
            configuration.getGiStatus().setStagePercent(100);
        }

        // download backup to a local folder
        configuration.getGiStatus().setPercent(50).setStageName("(2 of 2) Restore to GI").setStagePercent(1);
        downloadS3BucketToLocalFolder(configuration);
        configuration.getGiStatus().setStagePercent(50);

        // The restore script looks for <giid>.bak in the local download directory, the same name
        // the RDS full backup wrote to S3.
        mssqlFullBackupRestoreAndWaitForCompletion(configuration, scriptsDirectoryPath, volumePath);
        configuration.getGiStatus().setStagePercent(95);

        deleteAllFilesFromS3AndLocalFS(configuration);
        saveDbInfoToFile(configuration, volumePath);
        configuration.getGiStatus().setPercent(100).setStagePercent(100);
    }

    /**
     * Azure initial load: refresh the blob credentials on both instances, drop any previous
     * intermediate database and files, back up the managed instance to blob storage, read the file
     * list of the backup and restore it into the local instance with files moved to the volume.
     */
    private void initialLoadForAzureSource(MssqlConfiguration configuration, String volumePath) throws IOException {
        configuration.getGiStatus().setStageName("(1 of 3) initialization").setAllPercents(1);
        // Credentials are dropped before being created again, so both instances use the SAS token
        // from this request rather than one left by an earlier run.
        dropSasCredentials(configuration, true);
        dropSasCredentials(configuration, false);
        configuration.getGiStatus().setAllPercents(11);
        registerSasCredentials(configuration, true);
        registerSasCredentials(configuration, false);
        configuration.getGiStatus().setAllPercents(22);
        // Must come before cleanupPreviousGiData: an intermediate database left online would still
        // hold the files on the volume that are about to be deleted.
        dropIntermediateDb(configuration);
        cleanupPreviousGiData(configuration, volumePath);
        configuration.getGiStatus().setStageName("(2 of 3) backup").setAllPercents(33);
        // backup azure
        List<String> physicalBackupFiles = backupAzureSourceDatabase(configuration);
        List<AzureBackupFileInfo> logicalBackupFiles = getLogicalNamesFromAzureBackup(configuration, physicalBackupFiles);
        configuration.getGiStatus().setStageName("(3 of 3) restore").setAllPercents(66);
        restoreAzureDatabase(configuration, physicalBackupFiles, logicalBackupFiles, volumePath);
        saveDbInfoToFile(configuration, volumePath);
        // Unless the request asks to keep the intermediate instance running, the restored database
        // is dropped again once its file layout has been saved.
        if (!configuration.getMssqlAzureParameters().isKeepIntermediateInstanceRunning()) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("The intermediate database ''{0}'' will be stopped since the option ''Keep intermediate instance running''" +
                    " was disabled.", configuration.getMssqlIntermediateDbConfiguration().getDbName()));
            dropIntermediateDb(configuration);
        }

        configuration.getGiStatus().setAllPercents(100);
    }

    /**
     * Drops the intermediate database through stopMsSql. Any AgentException is read as "nothing to
     * drop" and only logged, so a missing database does not fail the load, but neither does any
     * other stop failure.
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

	
	/**
	 * Deletes the per-GI XTP folder under C:\acc_temp and empties the volume, keeping the volume
	 * directory itself, so the restore starts from empty folders.
	 */
	private static void cleanupPreviousGiData(MssqlConfiguration configuration, String volumePath) throws IOException{
		Path accTempDirectoryPath = Paths.get("C:" + File.separator + "acc_temp");
		Path localXtpDirectoryPath = Paths.get(accTempDirectoryPath + File.separator + configuration.getGiid());
		
		FileUtils.deleteQuietly(localXtpDirectoryPath.toFile());
		
		configuration.getGiStatus().addLogMessage("Successfully cleaned local XTP storage folder: " + localXtpDirectoryPath);
		FileUtils.cleanDirectory(new File(volumePath));
		configuration.getGiStatus().addLogMessage("Successfully cleaned NFS  folder: " + volumePath);
	}

	
	private void dropSasCredentials(MssqlConfiguration configuration, boolean isRemote){
		String target = isRemote ? "remote" : "local";
		String dropCredentialsCommand = isRemote ?
				MessageFormat.format("Invoke-Sqlcmd -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -query ''DROP CREDENTIAL [https://{5}.blob.core.windows.net/{6}]'' ",
						configuration.getMssqlAzureParameters().getEndpoint(),
						configuration.getMssqlAzureParameters().getPort(),
						configuration.getMssqlAzureParameters().getDatabaseName(),
						configuration.getMssqlAzureParameters().getUser(),
						configuration.getMssqlAzureParameters().getPassword(),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName()
				)
				:
				MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0}'' -QueryTimeout 0 -query ''DROP CREDENTIAL [https://{1}.blob.core.windows.net/{2}]''",
						Constants.getFullInstanceName(configuration.getMountConfiguration().getInstanceName()),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName()
				);
		
		// The logged command has the password masked
		configuration.getGiStatus().addLogMessage(MessageFormat.format("Execute the credential cleanup command for {0} instance:\n{1}", target,
				StringUtils.replace(dropCredentialsCommand, configuration.getMssqlAzureParameters().getPassword(), "****")));
		
		// Error lines are extracted from the Invoke-Sqlcmd output; only the first one is
		// inspected.
		String dropCredentialsCommandOutput = CommandLineExecutor.executeCommandLine(dropCredentialsCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(dropCredentialsCommandOutput);
		
		if(!invokeSqlcmdErrorLines.isEmpty()){
			// A credential that does not exist, or is still in use, is tolerated, so a first run
			// or a run sharing the credential goes on; any other error stops the load.
			if(invokeSqlcmdErrorLines.get(0).matches(".*Cannot drop the credential.*because it does not exist.*")
					|| invokeSqlcmdErrorLines.get(0).matches(".*Cannot drop the credential.*because it is being used.*")){
				configuration.getGiStatus().addLogMessage(MessageFormat.format("An ignorable error has been detected for {0} instance:\n{1}", target, dropCredentialsCommandOutput));
			} else{
				throw new AgentException(MessageFormat.format("Error on drop credentials for {0} instance: {1}", target, dropCredentialsCommandOutput));
			}
		} else{
			configuration.getGiStatus().addLogMessage(MessageFormat.format("Permission drop for {0} instance was successful: (no output)", target));
		}
	}

	
	/**
	 * Creates the SAS credential named by the container URL on the managed instance or the local
	 * instance, using the same connection forms as dropSasCredentials, so that BACKUP TO URL and
	 * RESTORE FROM URL can reach the container.
	 */
	private void registerSasCredentials(MssqlConfiguration configuration, boolean isRemote){
		String target = isRemote ? "remote" : "local";
		String createCredentialsCommand = isRemote ?
				MessageFormat.format("Invoke-Sqlcmd -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -query \"\"CREATE CREDENTIAL [https://{5}.blob.core.windows.net/{6}] WITH IDENTITY = ''SHARED ACCESS SIGNATURE'' , SECRET = ''{7}''\"\"",
						configuration.getMssqlAzureParameters().getEndpoint(),
						configuration.getMssqlAzureParameters().getPort(),
						configuration.getMssqlAzureParameters().getDatabaseName(),
						configuration.getMssqlAzureParameters().getUser(),
						configuration.getMssqlAzureParameters().getPassword(),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName(),
						configuration.getMssqlAzureParameters().getSasToken()
				)
				:
				MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0}'' -QueryTimeout 0 -query \"\"CREATE CREDENTIAL [https://{1}.blob.core.windows.net/{2}] WITH IDENTITY = ''SHARED ACCESS SIGNATURE'' , SECRET = ''{3}''\"\"",
						Constants.getFullInstanceName(configuration.getMountConfiguration().getInstanceName()),
						configuration.getMssqlAzureParameters().getStorageAccountName(),
						configuration.getMssqlAzureParameters().getBlobContainerName(),
						configuration.getMssqlAzureParameters().getSasToken()
				);
		
		// The logged command has the password and the SAS token masked
		String maskedCreateCredentialsCommand = StringUtils.replace(
				StringUtils.replace(createCredentialsCommand, configuration.getMssqlAzureParameters().getPassword(), "****"),
				configuration.getMssqlAzureParameters().getSasToken(), "****");
		// Logged in its masked form because the SAS token and the password would otherwise end up
		// in the GI log.
		configuration.getGiStatus().addLogMessage(MessageFormat.format("Create a credential for {0} instance:\n{1}", target, maskedCreateCredentialsCommand));
		
		String createCredentialsCommandOutput = CommandLineExecutor.executeCommandLine(createCredentialsCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(createCredentialsCommandOutput);
		
		if(!invokeSqlcmdErrorLines.isEmpty()){
			// "Already exists" is tolerated; together with the drop step this lets runs repeat. If
			// the drop was skipped because the credential was in use, the credential that already
			// existed stays in place.
			if(invokeSqlcmdErrorLines.get(0).matches(".*The credential with name.*already exists.*")){
				configuration.getGiStatus().addLogMessage(MessageFormat.format("An ignorable error has been detected for {0} instance:\n{1}", target, createCredentialsCommandOutput));
			} else{
				throw new AgentException(MessageFormat.format("Error during creating credentials for {0} instance: {1}", target, createCredentialsCommandOutput));
			}
		} else{
			configuration.getGiStatus().addLogMessage(MessageFormat.format("Credential creation for {0} instance was successful: (no output)", target));
		}
	}

	
	// Backup source Azure SQL Server Managed Instance and Store data on Azure Storage Account
	private List<String> backupAzureSourceDatabase(MssqlConfiguration configuration){
		// Expected backup file count
		long cloudMssqlDbSize = databaseService.getCloudMssqlDbSize(configuration.getMssqlAzureParameters());
		// The database size is kept in the status before the stripe count is worked out.
		configuration.getGiStatus().setDbSize(cloudMssqlDbSize);
		
		// Integer division plus one gives at least one stripe: a 250 GB database with 100 GB
		// stripes gives 250 / 100 + 1 = 3 files, and a database smaller than one stripe gives 1.
		long expectBackupFilesCount = (cloudMssqlDbSize / azureMssqlStripeSizeBytes) + 1;
		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Cloud database ''{0}'' has a size of {1} and its backup should be split into {2,number,#} files ({3} per stripe)",
				configuration.getMssqlAzureParameters().getDatabaseName(),
				FileUtils.byteCountToDisplaySize(cloudMssqlDbSize),
				expectBackupFilesCount,
				FileUtils.byteCountToDisplaySize(azureMssqlStripeSizeBytes)
		));
		
		// Create physical backup file names
		List<String> physicalBackupFiles = new ArrayList<>();
		for(int i = 0; i < expectBackupFilesCount; i++){
			physicalBackupFiles.add(
					MessageFormat.format("https://{0}.blob.core.windows.net/{1}/acc_{2}_{3,number,#}.bak",
							configuration.getMssqlAzureParameters().getStorageAccountName(),
							configuration.getMssqlAzureParameters().getBlobContainerName(),
							configuration.getMssqlAzureParameters().getDatabaseName(),
							i + 1
					)
			);
		}
		String azurePhysicalFilesUrl = azurePhysicalFilesToUrl(physicalBackupFiles);
		
		// COPY_ONLY leaves the source's own backup sequence untouched, FORMAT overwrites stripe
		// files left by an earlier run, CHECKSUM validates pages, and COMPRESSION is added only
		// when the request asks for a compressed backup.
		String backupSourceDatabaseCommand = MessageFormat.format(
				"Invoke-Sqlcmd -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -query \"\"BACKUP DATABASE [{5}] TO {6} WITH COPY_ONLY, MAXTRANSFERSIZE = {7,number,#}, FORMAT, CHECKSUM{8}\"\"",
				configuration.getMssqlAzureParameters().getEndpoint(),
				configuration.getMssqlAzureParameters().getPort(),
				configuration.getMssqlAzureParameters().getDatabaseName(),
				configuration.getMssqlAzureParameters().getUser(),
				configuration.getMssqlAzureParameters().getPassword(),
				configuration.getMssqlAzureParameters().getDatabaseName(),
				azurePhysicalFilesUrl,
				configuration.getMssqlAzureParameters().getMaxTransferBlockSizeBytes(),
				configuration.getMssqlAzureParameters().isCompressedBackup() ? ", COMPRESSION" : ""
		);
		
		configuration.getGiStatus().addLogMessage("Run backup of the source database in the Azure SQL Server managed instance:\n"
				+ StringUtils.replace(backupSourceDatabaseCommand, configuration.getMssqlAzureParameters().getPassword(), "****"));
		
		String backupSourceDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(backupSourceDatabaseCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(backupSourceDatabaseCommandOutput);
		
		if(!invokeSqlcmdErrorLines.isEmpty()){
			// A "file exists" error is tolerated; any other first error line aborts the load.
			if(invokeSqlcmdErrorLines.get(0).matches(".*The file.*exists on.*")){
				configuration.getGiStatus().addLogMessage("An ignorable error has been detected:\n" + backupSourceDatabaseCommandOutput);
			} else{
				throw new AgentException(MessageFormat.format("Error on creating backup of the source database: {0}", backupSourceDatabaseCommandOutput));
			}
		} else{
			configuration.getGiStatus().addLogMessage("Backup of the source database was successful: (no output)");
		}
		// The physical stripe URLs are returned so the later steps address exactly the files this
		// backup wrote.
		return physicalBackupFiles;
	}

	
	/**
	 * Reads the logical file names of the backup through the managed instance. Out-String -width
	 * 9999 keeps each "Key : Value" line on one line so parseAzureLogicalBackupFileInfo can split
	 * it.
	 */
	private List<AzureBackupFileInfo> getLogicalNamesFromAzureBackup(MssqlConfiguration configuration, List<String> physicalBackupFiles){
		String azurePhysicalFilesUrl = azurePhysicalFilesToUrl(physicalBackupFiles);
		
		String logicalNamesFromBackupCommand = MessageFormat.format(
				"Invoke-Sqlcmd -ServerInstance ''{0},{1,number,#}'' -Database ''{2}'' -Username ''{3}'' -Password ''{4}''  -QueryTimeout 0 -Query \"\"\"RESTORE FILELISTONLY FROM {5} \"\"\" | Out-String -width 9999",
				configuration.getMssqlAzureParameters().getEndpoint(),
				configuration.getMssqlAzureParameters().getPort(),
				configuration.getMssqlAzureParameters().getDatabaseName(),
				configuration.getMssqlAzureParameters().getUser(),
				configuration.getMssqlAzureParameters().getPassword(),
				azurePhysicalFilesUrl
		);
		configuration.getGiStatus().addLogMessage("Retrieving logical names from Azure backup command:\n"
				+ StringUtils.replace(logicalNamesFromBackupCommand, configuration.getMssqlAzureParameters().getPassword(), "****"));
		
		String logicalNamesFromBackupCommandOutput = CommandLineExecutor.executeCommandLine(logicalNamesFromBackupCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(logicalNamesFromBackupCommandOutput);
		// Any error line is fatal here, and so is an empty parse result, since RESTORE cannot move
		// files it does not know about.
		if(!invokeSqlcmdErrorLines.isEmpty()){
			throw new AgentException(MessageFormat.format("Error on retrieving logical names from Azure backup: {0} ", logicalNamesFromBackupCommandOutput));
		}
		
		List<AzureBackupFileInfo> logicalBackupFiles = parseAzureLogicalBackupFileInfo(logicalNamesFromBackupCommandOutput);
		if(logicalBackupFiles.isEmpty()){
			throw new AgentException(MessageFormat.format(
					"Failed to retrieve logical names from backup: no files were found.", logicalBackupFiles.size()));
		}
		
		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Retrieving logical names from backup completed successfully: {0,number,#} files were found.", logicalBackupFiles.size()));
		
		return logicalBackupFiles;
	}

	
	/**
	 * Parses list-style output where each file is a block of "Key : Value" lines. Lines without a
	 * colon are skipped; the key is the text before the first colon and the value everything after
	 * it, so "PhysicalName : C:\data\s.mdf" gives "C:\data\s.mdf".
	 */
	public static List<AzureBackupFileInfo> parseAzureLogicalBackupFileInfo(String text){
		List<AzureBackupFileInfo> azureBackupFileInfoList = new ArrayList<>();
		
		String logicalName = "";
		String physicalName = "";
		
		String[] logLines = text.split("\\r?\\n");
		
		for(String line: logLines){
			if(StringUtils.isNotBlank(line) && line.contains(":")){
				String key = line.substring(0, line.indexOf(":")).trim();
				String value = line.substring(line.indexOf(":") + 1).trim();
				
				switch(key){
					// LogicalName and PhysicalName are only remembered; a record is emitted when
					// FileId arrives, so both must appear before FileId in a block, otherwise
					// values from the previous block are reused.
					case "LogicalName":{
						logicalName = value;
						break;
					}
					case "PhysicalName":{
						physicalName = value;
						break;
					}
					case "FileId":{
						// A non-numeric FileId makes Integer.parseInt throw NumberFormatException,
						// which ends the whole parse.
						int fileId = Integer.parseInt(value);
						azureBackupFileInfoList.add(new AzureBackupFileInfo(logicalName, physicalName, fileId));
						break;
					}
				}
			}
		}
		
		return azureBackupFileInfoList;
	}

	
	/**
	 * Parses the list-style output of the filegroup query in saveDbInfoToFile into one record per
	 * file. Keys follow the column aliases of that query, and each record is closed when
	 * fileDescription, the last selected column, arrives.
	 */
	public static List<MssqlDbStructureInfo> parseMssqlDbStructureInfo(String text){
		List<MssqlDbStructureInfo> mssqlDbStructureInfoList = new ArrayList<>();
		
		MssqlDbStructureInfo record = new MssqlDbStructureInfo();
		
		String[] outputLines = text.split("\\r?\\n");
		
		for(String line: outputLines){
			if(StringUtils.isNotBlank(line) && line.contains(":")){
				String key = line.substring(0, line.indexOf(":")).trim();
				String value = line.substring(line.indexOf(":") + 1).trim();
				
				switch(key){
					case "fileGroupName":{
						record.setFileGroupName(value);
						break;
					}
					case "fileGroupID":{
						// Blank or non-digit IDs become 0; for example the log file, which the
						// FULL JOIN pairs with no filegroup, may give an empty fileGroupID and so
						// stores 0.
						record.setFileGroupID(StringUtils.isNotBlank(value) && NumberUtils.isDigits(value) ? Long.parseLong(value) : 0L);
						break;
					}
					case "fileGroupDescription":{
						record.setFileGroupDescription(value);
						break;
					}
					case "fileID":{
						record.setFileID(StringUtils.isNotBlank(value) && NumberUtils.isDigits(value) ? Long.parseLong(value) : 0L);
						break;
					}
					case "fileLogicalName":{
						record.setFileLogicalName(value);
						break;
					}
					case "filePhysicalName":{
						record.setFilePhysicalName(value);
						break;
					}
					case "fileDescription":{
						record.setFileDescription(value);
						
						// The finished record is stored and a fresh one started; a block that
						// lacks fileDescription is never added.
						mssqlDbStructureInfoList.add(record);
						record = new MssqlDbStructureInfo();
						
						break;
					}
				}
			}
		}
		
		return mssqlDbStructureInfoList;
	}

	
	// Restore the Azure backup into the local instance as the intermediate database
	private void restoreAzureDatabase(MssqlConfiguration configuration, List<String> physicalBackupFiles, List<AzureBackupFileInfo> logicalBackupFiles, String volumePath) throws IOException{
		// Restores the Azure backup into the local instance under the intermediate database name,
		// moving every file to its target folder.
		String azurePhysicalFilesUrl = azurePhysicalFilesToUrl(physicalBackupFiles);
		
		Path accTempDirectoryPath = Paths.get("C:" + File.separator + "acc_temp");
		// C:\acc_temp and its per-GI subfolder are created when missing; createDirectory needs the
		// parent to exist, hence the two steps.
		if(!accTempDirectoryPath.toAbsolutePath().toFile().exists()){
			Files.createDirectory(accTempDirectoryPath);
		}
		
		Path localXtpDirectoryPath = Paths.get(accTempDirectoryPath + File.separator +configuration.getGiid());
		if(!localXtpDirectoryPath.toAbsolutePath().toFile().exists()){
			Files.createDirectory(localXtpDirectoryPath);
		}
		
		String  localXtpDirectory = localXtpDirectoryPath + File.separator;
		configuration.getGiStatus().addLogMessage(MessageFormat.format("Use local directory {0} to save XTP", localXtpDirectory));
		
		StringBuilder sb = new StringBuilder(MessageFormat.format(
				"Invoke-Sqlcmd -TrustServerCertificate -ServerInstance ''{0}'' -QueryTimeout 0 -query \"\"RESTORE DATABASE [{1}] FROM {2} WITH ",
				Constants.getFullInstanceName(configuration.getMountConfiguration().getInstanceName()),
				configuration.getMssqlIntermediateDbConfiguration().getDbName(),
				azurePhysicalFilesUrl
		));
		
		// XTP files go to the local folder, all other files to the volume
		for(AzureBackupFileInfo backupFile: logicalBackupFiles){
			
			// XTP (memory-optimized) containers go to the local folder and every other file to the
			// volume. For logical name "data1", file id 1, extension "mdf", database "Inter" and
			// volume "Z:\", the clause is " MOVE 'data1' TO 'Z:\acc_Inter_1.mdf',".
			String fileExtension = FilenameUtils.getExtension(backupFile.getPhysicalName());
			sb.append(MessageFormat.format(" MOVE ''{0}'' TO ''{1}acc_{2}_{3,number,#}{4}'',",
					backupFile.getLogicalName(),
					fileExtension.equalsIgnoreCase("XTP") ? localXtpDirectory : volumePath,
					configuration.getMssqlIntermediateDbConfiguration().getDbName(),
					backupFile.getFileId(),
					StringUtils.isBlank(fileExtension) ? "" : "." + fileExtension
			));
		}
		
		// Removes the comma after the last MOVE clause, then closes the query quoting. The list is
		// never empty here, because getLogicalNamesFromAzureBackup throws on an empty result.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("\"\"");
		
		String restoreDatabaseCommand = sb.toString();
		configuration.getGiStatus().addLogMessage("Restore Azure database script:\n" + restoreDatabaseCommand);
		
		String restoreDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(restoreDatabaseCommand, true, null);
		List<String> invokeSqlcmdErrorLines = processService.getInvokeSqlcmdErrorLines(restoreDatabaseCommandOutput);
		if(!invokeSqlcmdErrorLines.isEmpty()){
			throw new AgentException(MessageFormat.format("Error on restoring Azure database: {0}", restoreDatabaseCommandOutput));
		}
		configuration.getGiStatus().addLogMessage("Restore Azure database was successful: (no output)");
	}

	
	/**
	 * Downloads every backup object from the configured bucket into the local folder using a
	 * multipart-enabled async client bound to the bucket's region.
	 */
	private void downloadS3BucketToLocalFolder(MssqlConfiguration configuration){
		AmazonS3 s3Client = awsService.getS3Client(new S3Credentials(configuration.getAwsParameters().getCredentialsAccessKeyId(), configuration.getAwsParameters().getCredentialsSecretAccessKey()));
		
		String s3Region = awsService.getS3Region(s3Client, configuration.getAwsParameters().getS3BucketName());
		// A bucket location reported as "US" is not a usable region name, so it is replaced by the
		// region that getS3RegionName reports.
		if(StringUtils.isNotBlank(s3Region) && s3Region.equalsIgnoreCase("US")){
			s3Region = awsService.getS3RegionName(s3Client);
		}
		
		// Downloads are split into parts of at least 10 MB, with a 32 MB buffer per API call; the
		// credentials come from the same access key pair used for the sync client.
		S3AsyncClient s3AsyncClient = S3AsyncClient.builder()
				.multipartEnabled(true)
				.credentialsProvider(() -> AwsBasicCredentials.create(configuration.getAwsParameters().getCredentialsAccessKeyId(), configuration.getAwsParameters().getCredentialsSecretAccessKey()))
				.region(Region.of(s3Region))
				.multipartConfiguration(MultipartConfiguration.builder()
						.minimumPartSizeInBytes(10485760L)        // 10 MB
						.apiCallBufferSizeInBytes(33554432L)      // 32 MB buffer
						.build())
				.build();
		
		S3TransferManager transferManager = S3TransferManager.builder()
				.s3Client(s3AsyncClient)
				.build();
		
		try{
			awsService.downloadObjectsToDirectory(transferManager, configuration);
		} finally{
			transferManager.close();
			s3AsyncClient.close();
		}
	}



    /**
     * Native-backup initial load: the restore itself is done by a PowerShell wrapper and a SQL
     * script copied from resources, with every value passed as a positional argument.
     */
    private void initialLoadForNativeSource(MssqlConfiguration configuration,
                                            Path scriptsDirectoryPath,
                                            String volumePath) throws IOException {

        String originalDbName = configuration.getMssqlSambaConfiguration().getDbName();
        // The database name on the instance is sourceDbName when given, otherwise the configured
        // dbName; the load refuses to overwrite a database that already exists online.
        String sourceDbName = StringUtils.isNotBlank(configuration.getMssqlSambaConfiguration().getSourceDbName()) ? configuration.getMssqlSambaConfiguration().getSourceDbName() : originalDbName;
        String instanceName = Constants.getFullInstanceName(configuration);
        String dbInfo = queryMsSqlDbInfo(sourceDbName, instanceName);
        if (!StringUtils.isBlank(dbInfo)) {
            throw new AgentException(MessageFormat.format("Database with name ''{0}'' already exists", sourceDbName));
        }
        configuration.getGiStatus().addLogMessage("#2 checked database exists: " + dbInfo);
        File mssqlInitialLoadScriptWrapperFile = processService.copyResourceFile("mssql/mssql_initial_load.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_initial_load.ps1");
        File mssqlInitialLoadScriptFile = processService.copyResourceFile("mssql/mssql_initial_load.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_initial_load.sql");
        configuration.getGiStatus().addLogMessage("#3 copied script files");
        String sourceFilePath = mssqlInitialLoadScriptFile.getAbsolutePath();
        String backupLogin = configuration.getMssqlSambaConfiguration().getBackupLogin();
        String backupPassword = configuration.getMssqlSambaConfiguration().getBackupPassword();
        // The password is Base64-encoded, whose output uses only letters, digits, "+", "/" and
        // "=", so it needs no quote escaping; a null password is sent as an empty string.
        String encodedBackupPassword = backupPassword == null ? "" : Base64.getEncoder().encodeToString(backupPassword.getBytes());
        String isLocalBackupFolder = Boolean.TRUE.equals(configuration.getMssqlSambaConfiguration().getIsLocalBackupFolder()) ? "1" : "0";
        // The argument order must match the wrapper's parameters: SQL file, share path, login,
        // encoded password, volume, target name, instance, local-folder flag "1"/"0", copy-only
        // flag 1/0, source name and GI id. Values inside single quotes pass through quotePsSingle
        // so an apostrophe cannot end the argument early.
        String mssqlInitialLoadScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}'' ''{5}'' ''{6}'' ''{7}'' ''{8}'' ''{9}'' ''{10}'' ''{11}''",
                mssqlInitialLoadScriptWrapperFile.getAbsolutePath(),
                quotePsSingle(sourceFilePath),
                quotePsSingle(configuration.getMssqlSambaConfiguration().getBackupPath()),
                quotePsSingle(backupLogin),
                encodedBackupPassword,
                quotePsSingle(volumePath),
                quotePsSingle(originalDbName),
                quotePsSingle(instanceName),
                isLocalBackupFolder,
                configuration.isCopyOnlyBackup() ? 1 : 0,
                quotePsSingle(sourceDbName),
                quotePsSingle(configuration.getGiid())
        );
        configuration.getGiStatus().addLogMessage("Scripts for initial load of MSSQL are being performed. It might take some time...");
        String initialLoadOutput = CommandLineExecutor.executeCommandLine(mssqlInitialLoadScriptRunCommand, configuration.getGiStatus());
        // PowerShell error lines are checked first; the script can also report a missing full
        // backup as plain text, which is turned into an AgentException as well.
        if (!processService.getPowerShellErrorLines(initialLoadOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on MSSQL initial load command output: ''{0}'' ", initialLoadOutput));
        }

        String msg = MessageFormat.format("There''s no Full Backup for database with name {0}",originalDbName);

        if (initialLoadOutput.contains(msg)){
            throw new AgentException(msg);
        }
        saveDbInfoToFile(configuration, volumePath);
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("MSSQL initial load scripts executed successfully."));
    }


    /**
     * For iSCSI volumes only, records the restored database's filegroups and files as
     * DbStructure.json on the volume. Other storage types just log that the step was skipped.
     */
    private void saveDbInfoToFile(MssqlConfiguration configuration, String volumePath) throws IOException {
        if (StorageTypeEnum.ISCSI.name().equals(configuration.getMountConfiguration().getStorageType()) && StringUtils.isNotBlank(configuration.getMountConfiguration().getStorageType())) {
            // The database name is picked the same way the load methods picked it: the
            // intermediate name for RDS, the source name falling back to the intermediate name for
            // Azure, and the samba source name falling back to dbName otherwise.
            String dbName;
            if (configuration.getVolumeType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())) {
                dbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
            } else if (configuration.getVolumeType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
                dbName = StringUtils.isNotBlank(configuration.getMssqlIntermediateDbConfiguration().getSourceDbName()) ? configuration.getMssqlIntermediateDbConfiguration().getSourceDbName() : configuration.getMssqlIntermediateDbConfiguration().getDbName();
            } else {
                dbName = StringUtils.isNotBlank(configuration.getMssqlSambaConfiguration().getSourceDbName()) ? configuration.getMssqlSambaConfiguration().getSourceDbName() : configuration.getMssqlSambaConfiguration().getDbName();
            }

            String instanceName = Constants.getFullInstanceName(configuration);
            // The name is used as a bracketed identifier, so a "]" is doubled: "a]b" becomes
            // "[a]]b]". The FULL JOIN keeps files without a filegroup (the log file) and
            // filegroups without files.
            String dbStructureQuery = MessageFormat.format("SELECT fg.name fileGroupName,fg.data_space_id fileGroupID,fg.type_desc fileGroupDescription,df.file_id fileID,df.name fileLogicalName,df.physical_name filePhysicalName,df.type_desc fileDescription\n" +
                    " FROM [{0}].sys.filegroups fg\n" +
                    " FULL JOIN [{0}].sys.database_files df ON fg.data_space_id=df.data_space_id\n" +
                    " ORDER BY fg.data_space_id,df.file_id", dbName == null ? null : dbName.replace("]", "]]"));
            // Instance and query are placed inside PowerShell double quotes, so escapePsDouble
            // prefixes "$", backticks and double quotes with a backtick to keep them literal.
            String dbStructureCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"{1}\"\"", escapePsDouble(instanceName), escapePsDouble(dbStructureQuery));
            String dbStructureOutput = CommandLineExecutor.executeCommandLine(dbStructureCommand);
            if (!processService.getPowerShellErrorLines(dbStructureOutput).isEmpty()) {
                throw new AgentException(MessageFormat.format("Error on MSSQL query to retrieve the information about Filegroups and files of GI database: ''{0}'' ", dbStructureOutput));
            }
            List<MssqlDbStructureInfo> mssqlDbStructureInfo = parseMssqlDbStructureInfo(dbStructureOutput);

            // Synchronize on a lock object that is unique for each volumePath
            Object lock = dbStructureLocks.computeIfAbsent(volumePath, k -> new Object());

            // FileOutputStream truncates, so each call replaces the file with the current layout
            // rather than appending.
            File dbStructureFile = new File(volumePath, "DbStructure.json");
            synchronized (lock) {
                try (FileOutputStream fos = new FileOutputStream(dbStructureFile);
                     FileChannel channel = fos.getChannel()) {
                    // The JSON is pretty-printed UTF-8; force(true) flushes data and metadata to
                    // the device before the lock is released.
                    String json = AgentApp.getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(mssqlDbStructureInfo);
                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                    fos.write(bytes);
                    fos.flush();
                    channel.force(true); // Ensure data is flushed to disk
                }
            }
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("DB structure successfully saved to file: " + dbStructureFile.getAbsolutePath()));
        } else {
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("DB structure saving was skipped because volume storage type is not iSCSI."));
        }
    }



    /**
     * Starts an incremental SQL Server sync in the background for an existing GI. RDS sources
     * apply transaction log backups taken on RDS; every other source runs the native auto-sync
     * script.
     */
    public GIID mssqlAutoSync(MssqlConfiguration configuration) {
        logger.info("mssqlAutoSync start {}", configuration);
        giOperations.put(configuration.getGiid(), configuration);
        configuration.setGiStatus(new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date()));
        List<String> logs = configuration.getGiStatus().getLogs();
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("GI Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));
        logs.add(Utils.currentTimestampBlock("Start MSSQL auto sync procedure."));
        executor.execute(() -> {
            final String dbName;
            if (configuration.getVolumeType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())) {
                dbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
            } else {
                dbName = StringUtils.isNotBlank(configuration.getMssqlSambaConfiguration().getSourceDbName()) ? configuration.getMssqlSambaConfiguration().getSourceDbName() : configuration.getMssqlSambaConfiguration().getDbName();
            }
            final String instanceName = Constants.getFullInstanceName(configuration);
            try {
                Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
                configuration.getGiStatus().updateDetails(configuration);
                // The target database must already exist online; a missing one means no initial
                // load was done, and the run ends in ERROR.
                String dbInfo = queryMsSqlDbInfo(dbName, instanceName);
                if (StringUtils.isBlank(dbInfo)) {
                    throw new AgentException(MessageFormat.format("Database ''{0}'' does not exist", dbName));
                }
                MountConfiguration mountConfiguration = configuration.getMountConfiguration();
                String volumePath;
                if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) && StringUtils.isNotBlank(mountConfiguration.getStorageType())) {
                    // The drive letter is looked up by IQN with a throwaway GIStatus, so the
                    // lookup's log lines do not appear in this GI's log.
                    String mountDrive = processService.getDriveLetterByIqn(mountConfiguration.getIqn(), new GIStatus().setStatus(Status.IN_PROGRESS), scriptsDirectoryPath);
                    volumePath = mountDrive + ":\\";
                } else {
                    volumePath = mountConfiguration.buildSource() + "\\";
                }

                String autoSyncOutput = "";
                if (configuration.getVolumeType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())) {
                    autoSyncOutput = mssqlAutoSyncForRdsSource(configuration, scriptsDirectoryPath, volumePath);
                } else {
                    autoSyncOutput = mssqlAutoSyncForNativeSource(configuration, scriptsDirectoryPath, volumePath, instanceName);
                }

                // The file layout is saved again after every sync so DbStructure.json follows
                // files added on the source.
                saveDbInfoToFile(configuration, volumePath);
                logs.add(Utils.currentTimestampBlock(String.format("MSSQL auto sync scripts executed successfully.%s", StringUtils.isNotBlank(autoSyncOutput) ? " Script output: " + autoSyncOutput : "")));
                configuration.getGiStatus().setStatus(Status.UP);
                logger.info("mssqlAutoSync for GI ID {} finished:\n\r{}", configuration.getGiid(), autoSyncOutput);
            } catch (Exception e) {
                logger.error("Error during MSSQL auto sync for GI " + configuration.getGiid(), e);
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() + "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
                configuration.getGiStatus().setStatus(Status.ERROR);
            } finally {
                configuration.getGiStatus().updateDetails(configuration);
            }
        });

        return new GIID(configuration.getGiid());
    }


    /**
     * Returns an empty string when logs were applied, or a message when no log backup on RDS
     * covers the local LSN and the refresh is skipped.
     */
    private String mssqlAutoSyncForRdsSource(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath) throws SQLException, IOException {
        MssqlRdsParameters rdsParameters = configuration.getMssqlRdsParameters();
        // The bucket and local folder are emptied first so only this run's log backups are
        // downloaded and restored.
        deleteAllFilesFromS3AndLocalFS(configuration);

        String rdsStartingLsn;
        String incrementalBackupLog = "";
        try (Connection rdsConnection = DBUtils.openConnectionToRdsMssql(rdsParameters.getEndpoint(), rdsParameters.getPort(), configuration.getMssqlRdsParameters().getDatabaseName(), rdsParameters.getUser(), rdsParameters.getPassword())) {
            rdsStartingLsn = mssqlTakeIncrementalBackupAndWaitForCompletion(configuration, rdsConnection);
        }

        if (StringUtils.isNotBlank(rdsStartingLsn)){
            mssqlIncrementalBackupRestoreAndWaitForCompletion(configuration,scriptsDirectoryPath, volumePath);
            deleteAllFilesFromS3AndLocalFS(configuration);
        } else {
            incrementalBackupLog = "Skip the current update because backup logs were not found.";
        }

        return incrementalBackupLog;
    }


    /**
     * Deletes every object in the bucket, then the whole local download folder including the
     * folder itself; commons-io returns quietly when the folder does not exist.
     */
    private void deleteAllFilesFromS3AndLocalFS(MssqlConfiguration configuration) throws IOException {
        awsService.removeObjectsFromBucket(configuration.getAwsParameters());
        FileUtils.deleteDirectory(Paths.get(configuration.getAwsParameters().getS3LocalMountPath()).toFile());
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Clean-up of S3 and local folder successfully completed"));
    }



    /**
     * Runs the native auto-sync wrapper with 11 positional arguments; unlike the initial load
     * there is no copy-only flag, and a blank password is sent as an empty string.
     */
    private String mssqlAutoSyncForNativeSource(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath, String instanceName) {

        String dbName = configuration.getMssqlSambaConfiguration().getDbName();
        String sourceDbName = StringUtils.isNotBlank(configuration.getMssqlSambaConfiguration().getSourceDbName()) ? configuration.getMssqlSambaConfiguration().getSourceDbName() : dbName;
        String sharedBackupLocation = configuration.getMssqlSambaConfiguration().getBackupPath();
        String backupLogin = configuration.getMssqlSambaConfiguration().getBackupLogin();
        String backupPassword = configuration.getMssqlSambaConfiguration().getBackupPassword();
        String encodedBackupPassword = StringUtils.isNotBlank(backupPassword) ? Base64.getEncoder().encodeToString(backupPassword.getBytes()) : "";
        String isLocalBackupFolder = Boolean.TRUE.equals(configuration.getMssqlSambaConfiguration().getIsLocalBackupFolder()) ? "1" : "0";

        File mssqlAutoSyncScriptWrapperFile = processService.copyResourceFile("mssql/mssql_auto_sync.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_auto_sync.ps1");
        File mssqlAutoSyncScriptFile = processService.copyResourceFile("mssql/mssql_auto_sync.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_auto_sync.sql");

        String mssqlAutoSyncScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}'' ''{5}'' ''{6}'' ''{7}'' ''{8}'' ''{9}'' ''{10}''",
                mssqlAutoSyncScriptWrapperFile.getAbsolutePath(),
                quotePsSingle(mssqlAutoSyncScriptFile.getAbsolutePath()),
                quotePsSingle(sharedBackupLocation),
                quotePsSingle(backupLogin),
                encodedBackupPassword,
                quotePsSingle(volumePath),
                quotePsSingle(dbName),
                quotePsSingle(instanceName),
                isLocalBackupFolder,
                quotePsSingle(sourceDbName),
                quotePsSingle(configuration.getGiid())
        );
        String autoSyncOutput = CommandLineExecutor.executeCommandLine(mssqlAutoSyncScriptRunCommand);
        if (!processService.getPowerShellErrorLines(autoSyncOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on MSSQL auto sync command output: ''{0}'' ", autoSyncOutput));
        }

        // The percent is set to 100 only when the script output reports a processed RESTORE LOG;
        // otherwise it is left unchanged even though the call succeeds.
        if (autoSyncOutput.contains("RESTORE LOG successfully processed")) {
            configuration.getGiStatus().setPercent(100);
        }

        return autoSyncOutput;
    }


    /**
     * Returns the raw Invoke-Sqlcmd output for an online database (state 0) of that name; blank
     * output means none exists. A quote in the name is first doubled for the SQL literal, so
     * "O'Neil" becomes "O''Neil", then escaped for the PowerShell double-quoted string.
     */
    private static String queryMsSqlDbInfo(String dbName, String instanceName) throws AgentException {
        String dbNameCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"SELECT * FROM sys.databases WHERE name=''{1}'' AND state=0 \"\"", escapePsDouble(instanceName), escapePsDouble(dbName == null ? null : dbName.replace("'", "''")));
        return CommandLineExecutor.executeCommandLine(dbNameCommand);
    }


    /**
     * Doubles the straight apostrophe and the typographic single quotes, which PowerShell also
     * reads as quotes, so "O'Neil" becomes "O''Neil" inside '...'; null passes through and
     * MessageFormat then prints "null".
     */
    private static String quotePsSingle(String value) {
        return value == null ? null : value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    }


    /**
     * Prefixes backtick, "$", straight double quote and the typographic double quotes with a
     * backtick, so "a$b" becomes "a`$b" and is not expanded inside a PowerShell double-quoted
     * string.
     */
    private static String escapePsDouble(String value) {
        return value == null ? null : value.replaceAll("[`$\"\u201C\u201D\u201E]", "`$0");
    }


    /**
     * Unmounts the GI share. If the plain unmount or the recheck fails, the processes holding
     * files open under the target are killed (not on AIX) and the unmount is tried once more. A
     * second failure is thrown to the caller, and on that path the target directory is not
     * removed.
     */
    private void advancedUnmount(Configuration configuration, List<String> logs) throws Exception {
        try {
            /*
             * Common: try to unmount directly first
             */
            fileSystemService.unmount(configuration.getMountConfiguration());
            recheckUnmountAndRemoveDirectory(configuration.getMountConfiguration(), configuration.getGiStatus());

        } catch (Exception e) {
            /*
             * Advanced: try to unmount
             *   get processes which use mounted drive, kill them and try to unmount drive again
             */
            logs.add(Utils.currentTimestampBlock(e.getMessage(), "DEBUG"));
            if (!SystemUtils.IS_OS_AIX) {
                findAndKillProcessByOpenedFiles(configuration);
            }
            fileSystemService.unmount(configuration.getMountConfiguration());
        }
    }


    /**
     * Mounts the share fresh: an existing mount of the same configuration is unmounted and its
     * directory removed first. Then the directory is created and mounted, the mount is confirmed,
     * and a write test runs on the target. Callers may pass a null volume type.
     */
    public void mountZfsNetworkDiskAndCheckWritePermission(MountConfiguration mountConfiguration, GIStatus status, boolean isClusterDB, VolumeType volumeType) throws Exception {

        String mountedFilesystemPreCheck = fileSystemService.getMountDetails(mountConfiguration, true);
        if (mountedFilesystemPreCheck != null) {
            status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " filesystem already mounted. Try to unmount it."));
            fileSystemService.unmount(mountConfiguration);
            status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " unmounted successfully."));
            recheckUnmountAndRemoveDirectory(mountConfiguration, status);
        }
        status.getLogs().add(Utils.currentTimestampBlock("Try to mount NFS " + mountConfiguration.buildSource()));


        fileSystemService.createDirectoryAndMount(mountConfiguration, isClusterDB, status.getLogs(), volumeType);

        String mountedFilesystemSecondCheck = fileSystemService.getMountDetails(mountConfiguration, true);
        // The second mount lookup must find the share; if the mount command returned but nothing
        // is mounted, the run stops here before any data is written.
        if (mountedFilesystemSecondCheck == null) throw new AgentException("Drive not mounted!");
        status.getLogs().add(Utils.currentTimestampBlock("Drive mounted as: " + mountedFilesystemSecondCheck));
        fileSystemService.checkTargetDirectoryWritePermission(mountConfiguration.getTarget(), status.getLogs());
        status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " mounted successfully. Local path: " + mountConfiguration.getTarget() + " "));
    }


    /**
     * Used by the RDS Oracle path: an existing mount is reused after a write check, and only a
     * missing one is created. In both cases the closing check confirms the mount and tests writing
     * once more.
     */
    public void mountOrReuseZfsNetworkShareAndCheckWritePermission(Configuration configuration) throws Exception {
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        GIStatus status = configuration.getGiStatus();
        String mountedFilesystemFirstCheck = fileSystemService.getMountDetails(mountConfiguration, true);
        if (mountedFilesystemFirstCheck != null) {
            status.getLogs().add(Utils.currentTimestampBlock("Drive mounted as: " + mountedFilesystemFirstCheck));
            fileSystemService.checkTargetDirectoryWritePermission(mountConfiguration.getTarget(), status.getLogs());
            status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " mounted successfully. Local path: " + mountConfiguration.getTarget() + " "));
        } else {
            status.getLogs().add(Utils.currentTimestampBlock("Try to mount NFS " + mountConfiguration.buildSource()));
            fileSystemService.createDirectoryAndMount(mountConfiguration, false, status.getLogs(), null);
            status.getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Already mounted NFS {0} successfully verified and can be reused.", configuration.getAwsParameters().getS3LocalMountPath())));
        }

        String mountedFilesystemSecondCheck = fileSystemService.getMountDetails(mountConfiguration, true);
        if (mountedFilesystemSecondCheck != null) {
            status.getLogs().add(Utils.currentTimestampBlock("Drive mounted as: " + mountedFilesystemSecondCheck));
            fileSystemService.checkTargetDirectoryWritePermission(mountConfiguration.getTarget(), status.getLogs());
            status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " mounted successfully. Local path: " + mountConfiguration.getTarget() + " "));
        } else throw new AgentException("Drive not mounted!");
    }


    /**
     * Only valid for RDS_ORA_GI_RMAN. The run counts as a refresh when rds_info.json exists in the
     * mounted target; a missing file, or a target that is not a directory so listFiles returns
     * null, means an initial load.
     */
    public boolean isRdsRefresh(Configuration configuration) {
        if(!VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType())){
            throw new AgentException(MessageFormat.format("This feature can not be used for ''{0}'' type, only for ''{1}'' type.",
                configuration.getVolumeType(), VolumeType.RDS_ORA_GI_RMAN.name()));
        }

        final String targetPath = configuration.getMountConfiguration().getTarget();
        File[] rdsInfoFiles = new File(targetPath).listFiles((FileFilter) new WildcardFileFilter("rds_info.json"));
        if (rdsInfoFiles == null || rdsInfoFiles.length == 0) {
            return false;
        }
        // More than one match is refused rather than guessing which file describes the volume.
        if (rdsInfoFiles.length > 1) {
            List<String> pathname = Arrays.stream(rdsInfoFiles).map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]",
                VolumeType.RDS_ORA_GI_RMAN.name(), targetPath, StringUtils.join(pathname, " ; ")));
        }
        File rdsFlagFile = rdsInfoFiles[0];
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format(
            "The current execution is defined as a ''refresh'', because the RDS flag file is present ''{0}'', and the file system is mounted to ''{1}''.",
            rdsFlagFile.getAbsolutePath(), targetPath)));
        return true;
    }

    /**
     * Only valid for PG_GI_NATIVE_BACKUP. Returns true (initial load) when
     * pg_gi_native_backup.creation_time is absent from the target; the initial load writes that
     * file as its last step, so an interrupted load is treated as initial again.
     */
    public boolean isPgNativeInitialRefresh(Configuration configuration) {
        if(!VolumeType.PG_GI_NATIVE_BACKUP.name().equals(configuration.getVolumeType())){
            throw new AgentException(MessageFormat.format("This feature can not be used for ''{0}'' type, only for ''{1}'' type.",
                configuration.getVolumeType(), VolumeType.PG_GI_NATIVE_BACKUP.name()));
        }

        final String targetPath = configuration.getMountConfiguration().getTarget();
        File[] pgNativeFlagFile = new File(targetPath).listFiles((FileFilter) new WildcardFileFilter("pg_gi_native_backup.creation_time"));
        if (pgNativeFlagFile == null || pgNativeFlagFile.length == 0) {
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format(
                "The current execution is defined as a ''Initial Load'', because the flag file ''{0}'' is absent in ''{1}''.",
                "pg_gi_native_backup.creation_time", targetPath)));
            return true;
        }
        if (pgNativeFlagFile.length > 1) {
            List<String> pathname = Arrays.stream(pgNativeFlagFile).map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]",
                "pg_gi_native_backup.creation_time", targetPath, StringUtils.join(pathname, " ; ")));
        }
        File flagFile = pgNativeFlagFile[0];
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format(
            "The current execution is defined as a ''Incremental Refresh'', because the flag file is present ''{0}'', and the file system is mounted to ''{1}''.",
            flagFile.getAbsolutePath(), targetPath)));
        return false;
    }


    /**
     * Stops a MySQL GI and unmounts its share synchronously. A force stop gets a fresh status
     * registered in forceStopOperations; a normal stop reuses the running run's status with its
     * logs cleared, or an ABSENT status when the GI is unknown.
     */
    public GIStatus stopMysqlRdsGi(Configuration configuration, boolean isForceStop) {
        final MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        BaseConfiguration previousConfiguration = giOperations.get(configuration.getGiid());
        GIStatus giStatus;
        if (isForceStop){
            configuration.setGiStatus(new GIStatus());
            giStatus = configuration.getGiStatus();
            giStatus.setStatus(Status.IN_PROGRESS).addLogMessage("Force stop request received.");
            forceStopOperations.put(configuration.getGiid(), configuration);
        } else if (previousConfiguration == null) {
            giStatus = new GIStatus().setStatus(Status.ABSENT);
        } else {
            giStatus = previousConfiguration.getGiStatus();
            giStatus.getLogs().clear();
        }

        try {
            if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                // The MySQL process is killed only for RDS_MYSQL_GI volumes, a force stop sending
                // -9. The running run is marked STOPPED first so its own failure handling does not
                // later report ERROR.
                if(configuration.getVolumeType().equals(VolumeType.RDS_MYSQL_GI.name())) {
                    try {
                        if (previousConfiguration != null && !isForceStop){
                            previousConfiguration.getGiStatus().setStatus(Status.STOPPED).setPercent(100).updateDetails(configuration);
                        }
                        // findAndKillMysqlProcess logs into configuration.getGiStatus(), so the
                        // stop status is attached here before the call.
                        configuration.setGiStatus(giStatus);
                        findAndKillMysqlProcess(configuration, isForceStop, false);
                    } catch (Exception ex) {
                        // if exception occurred killing mysql process, log warning, but continue the disk unmount process.
                        giStatus.getLogs().add(Utils.currentTimestampBlock(ex.getMessage(), "WARNING"));
                    }
                }
                // A failed kill only adds a warning, and the unmount is still attempted; the mount
                // is looked up again right before unmounting.
                giStatus.getLogs().add(Utils.currentTimestampBlock("Trying to unmount " + mountConfiguration.buildSource()));
                // verify that the dir is mounted
                if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                    fileSystemService.unmount(mountConfiguration);
                }
                giStatus.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " unmounted."));
                recheckUnmountAndRemoveDirectory(mountConfiguration, giStatus);
                giStatus.setPercent(100).setStatus(Status.STOPPED);
            } else { // isMounted == false
                // Nothing mounted means nothing to stop, reported as ABSENT rather than an error.
                giStatus.getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Directory {0} is not mounted! No instance to stop.", mountConfiguration.getTarget())));
                giStatus.setPercent(100).setStatus(Status.ABSENT);
            }
        } catch (Exception e) {
            logger.error("error during stop {} GI", configuration.getVolumeType(), e);
            giStatus.setStatus(Status.ERROR);
            giStatus.getLogs().add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() +"\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
        } finally {
            // Details are refreshed against the running configuration only when one existed.
            if (Objects.nonNull(previousConfiguration)){
                giStatus.updateDetails(previousConfiguration);
            }
        }

        return giStatus;
    }

    /**
     * Stops a PostgreSQL native GI. A force stop returns at once and works in the background; a
     * normal stop runs synchronously, drops the source replication slot after an initial load has
     * finished, kills the GI processes and unmounts.
     */
    public GIStatus stopPgNativeGi(Configuration configuration, boolean isForceStop) {
        if(!configuration.getVolumeType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())){
            throw new IllegalArgumentException("Unsupported GI type: " + configuration.getVolumeType());
        }
        if(configuration.getPgNativeBackupParameters() == null){
            throw new IllegalArgumentException("PgNativeBackupParameters cannot be empty");
        }

        final MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        BaseConfiguration previousConfiguration = giOperations.get(configuration.getGiid());

        if (isForceStop){
            if (previousConfiguration != null){
                // Setting forceStop on the running run makes its next
                // throwErrorIfOperationIsCancelled call throw, and its refresh branch then reports
                // STOPPED.
                previousConfiguration.getGiStatus().setForceStop(true);
            }
            configuration.setGiStatus(new GIStatus());
            GIStatus stopStatus = configuration.getGiStatus();
            stopStatus.setStatus(Status.IN_PROGRESS).setPercent(0).addLogMessage("Force stop request received.");
            forceStopOperations.put(configuration.getGiid(), configuration);
            executor.execute(() -> {
                try {
                    // The pause gives the running refresh time to reach a cancellation check. Then
                    // only pg_receivewal is interrupted with -2, leaving the staging instance
                    // running and the share mounted.
                    TimeUnit.SECONDS.sleep(waitPeriodBeforeForceStopSec);
                    if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                        stopStatus.addLogMessage("Stopping PostgreSQL Native GI process...");
                        findAndKillPgProcess(configuration, true, false);
                    } else {
                        stopStatus.addLogMessage(MessageFormat.format("Directory ''{0}'' is not mounted. No process to stop.", mountConfiguration.getTarget()), "WARNING");
                    }
                    stopStatus.setPercent(100).setStatus(Status.STOPPED).addLogMessage("Force stop completed.");
                } catch (Exception e) {
                    logger.error("Error during force stop PG Native GI", e);
                    stopStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage("Force stop error: " + e.getMessage(), "ERROR");
                } finally {
                    if (Objects.nonNull(previousConfiguration)){
                        stopStatus.updateDetails(previousConfiguration);
                    }
                }
            });
            return stopStatus;
        }

        // A normal stop also flags the running run, so a refresh still in progress ends as STOPPED
        // instead of continuing against an unmounted volume.
        GIStatus stopStatus = new GIStatus().setStatus(Status.ABSENT);
        configuration.setGiStatus(stopStatus);
        if (previousConfiguration != null){
            previousConfiguration.getGiStatus().setForceStop(true);
        }

        try {
            // While no flag file exists the slot is left alone; otherwise the slot is dropped with
            // failOnErrors false, so slot errors are only logged.
            boolean isItStillInitialRefresh = isPgNativeInitialRefresh(configuration);
            if(!isItStillInitialRefresh) {
                dropPgMasterSlot(configuration, false);
            }
            // check whether the data folder is mounted
            if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                try {
                    if (previousConfiguration != null){
                        previousConfiguration.getGiStatus().setStatus(Status.STOPPED).setPercent(100);
                    }
                    // A normal stop kills every process found for the GI with -9 before
                    // unmounting; a failed kill only adds a warning.
                    findAndKillPgProcess(configuration, false, false);
                } catch (Exception ex) {
                    // if exception occurred killing pg process, log warning, but continue the disk unmount process.
                    stopStatus.getLogs().add(Utils.currentTimestampBlock(ex.getMessage(), "WARNING"));
                }
                stopStatus.getLogs().add(Utils.currentTimestampBlock("Trying to unmount " + mountConfiguration.buildSource()));
                // verify that the dir is mounted
                if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                    fileSystemService.unmount(mountConfiguration);
                }
                stopStatus.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " unmounted."));
                recheckUnmountAndRemoveDirectory(mountConfiguration, stopStatus);
                stopStatus.setPercent(100).setStatus(Status.STOPPED);
            } else { // isMounted == false
                stopStatus.getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Directory {0} is not mounted! No instance to stop.", mountConfiguration.getTarget())));
                stopStatus.setPercent(100).setStatus(Status.ABSENT);
            }
        } catch (Exception e) {
            logger.error("error during stop {} GI", configuration.getVolumeType(), e);
            stopStatus.setStatus(Status.ERROR);
            stopStatus.getLogs().add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() +"\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
        } finally {
            if (Objects.nonNull(previousConfiguration)){
                stopStatus.updateDetails(previousConfiguration);
            }
        }

        return stopStatus;
    }



    /**
     * Force-stops an RMAN dump or RDS Oracle run. It flags the running run, blocks the request
     * thread for waitPeriodBeforeForceStopSec, then does the kill and unmount in the background.
     * The returned status is normally still IN_PROGRESS and is polled through
     * getForceStopGIStatus.
     */
    public GIStatus forceStopRmanDump(Configuration configuration) throws Exception {
        configuration.setGiStatus(new GIStatus());
        GIStatus giStatus = configuration.getGiStatus();
        DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        BaseConfiguration refreshConfiguration = giOperations.get(configuration.getGiid());
        // enable force stop inside refresh request
        if (refreshConfiguration != null){
            refreshConfiguration.getGiStatus().setForceStop(true);
        }
        giStatus.setStatus(Status.IN_PROGRESS);
        forceStopOperations.put(configuration.getGiid(), configuration);
        try {
            TimeUnit.SECONDS.sleep(waitPeriodBeforeForceStopSec);
            if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                executor.execute(() -> {
                    try {
                        // RDS Oracle shuts down the local instance and unmounts S3FS and the
                        // share; a local RMAN dump instead kills every RMAN session on the source
                        // database and then retries the unmount.
                        if (VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType())) {
                            giStatus.setPercent(10).addLogMessage("#1 Stopping local Oracle, unmounting ZFS and S3FS");
                            stopRdsOracleGi(configuration);
                        } else {
                            // execute sql to kill all rman sessions
                            giStatus.setPercent(10).addLogMessage("#1 Execute sql script to kill all RMAN sessions on DB: " + databaseConfiguration.getDbSid());
                            databaseService.killAllRmanSessions(databaseConfiguration.toDatabaseVariables(), giStatus, true);
                            giStatus.setPercent(70).addLogMessage(MessageFormat.format("#2 Unmount ''{0}'' network filesystem...", mountConfiguration.buildSource()));
                            tryToUnmountWithRetry(giStatus, databaseConfiguration, mountConfiguration);
                        }
                        // When the unmount retries did not reach STOPPED, the processes holding
                        // files open under the target are killed (not on AIX) and the retry loop
                        // runs once more.
                        if (giStatus.getStatus() != Status.STOPPED) {
                            // unmounting still fails: kill processes holding files open and retry
                            if (!SystemUtils.IS_OS_AIX) {
                                findAndKillProcessByOpenedFiles(configuration);
                            }
                            tryToUnmountWithRetry(giStatus, databaseConfiguration, mountConfiguration);
                        }
                    } catch (Exception e){
                        giStatus
                            .setStatus(Status.ERROR)
                            .addLogMessage("Force stop Rman dump error: " + e.getMessage(), "ERROR");
                    } finally {
                        giStatus.updateDetails(configuration);
                    }
                });
            } else {
                giStatus
                    .setStatus(Status.ABSENT)
                    .setPercent(100)
                    .addLogMessage(MessageFormat.format("Network file system ''{0}'' is not mounted.", mountConfiguration.buildSource()), "WARNING");
            }
        } catch (Exception e) {
            logger.error("error during forceStopRmanDump", e);
            giStatus
                .setStatus(Status.ERROR)
                .addLogMessage("Force stop Rman dump error: " + e.getMessage(), "ERROR");
            return giStatus;
        } finally {
            // Runs on the early return from the catch block as well, so the error status is always
            // refreshed.
            giStatus.updateDetails(configuration);
        }
        return giStatus;
    }


    /**
     * Retries the unmount up to attemptsToUnmount times, sleeping waitPeriodBeforeRetryUnmountSec
     * before every attempt, including the first. With 3 attempts and 10 s, the share gets three
     * tries over about 30 s, and the failure message reports 3 * 10 = 30 seconds. The outcome is
     * written only into giStatus (STOPPED or ERROR); nothing is thrown.
     */
    private void tryToUnmountWithRetry(GIStatus giStatus, DatabaseConfiguration databaseConfiguration, MountConfiguration mountConfiguration) {
        String mountDetails;
        String unmountOutput;
        int waitAttemptsLeft = attemptsToUnmount;
        try {
            do {
                TimeUnit.SECONDS.sleep(waitPeriodBeforeRetryUnmountSec);
                unmountOutput = fileSystemService.unmount(mountConfiguration.getTarget(), true);
                mountDetails = fileSystemService.getMountDetails(mountConfiguration, true);
                // Each failed attempt adds one to the percent and logs the unmount output together
                // with the still-present mount line.
                if (mountDetails != null){
                    giStatus
                        .setPercent(giStatus.getPercent() + 1)
                        .addLogMessage(MessageFormat.format("Attempt {0} of {1} - Filesystem cannot be unmounted. Unmount command output: ''{2}''. " +
                                "Current mount details: ''{3}'' ", attemptsToUnmount - waitAttemptsLeft + 1, 
                            attemptsToUnmount, unmountOutput, mountDetails));
                } else {
                    giStatus
                        .setPercent(100)
                        .addLogMessage(MessageFormat.format("Filesystem ''{0}'' unmounted successfully after {1} of {2} attempts", 
                            mountConfiguration.buildSource(), attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount));
                    // On success the now-empty local target directory is removed.
                    recheckUnmountAndRemoveDirectory(mountConfiguration, giStatus);
                }
                waitAttemptsLeft--;
            } while (mountDetails != null && waitAttemptsLeft > 0);

            if (mountDetails != null){
                String operationOn = StringUtils.isNotBlank(databaseConfiguration.getDbSid()) ? "Rman DB " + databaseConfiguration.getDbSid() +
                    " dump" : "Xtrabackup execution at " + mountConfiguration.getTarget();
                giStatus
                    .setStatus(Status.ERROR)
                    .addLogMessage(MessageFormat.format("No changes in force stop unmount for {0} after {1} seconds.",
                        operationOn, attemptsToUnmount * waitPeriodBeforeRetryUnmountSec), "ERROR");
                return;
            }
            if (Objects.isNull(mountDetails)) {
                // unmount was successful, status update tasks
                giStatus
                    .setStatus(Status.STOPPED)
                    .addLogMessage(MessageFormat.format("NFS ''{0}'' successfully unmounted from directory ''{1}'' in {2} attempt(s) to unmount it.",
                        mountConfiguration.buildSource(), mountConfiguration.getTarget(), attemptsToUnmount - waitAttemptsLeft + 1));
            }

        } catch (Exception e) {
            // An exception from sleep, unmount or lookup ends the retries with ERROR, although the
            // log line is tagged WARNING.
            giStatus
                .setStatus(Status.ERROR)
                .addLogMessage(MessageFormat.format("Attempt {0} of {1} failed with error: {2}",
                    attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, e.getMessage()), "WARNING");
        }
    }


    /**
     * The target directory is removed only when the share is confirmed unmounted, so deleting it
     * cannot reach files on the share through a live mount.
     */
    private void recheckUnmountAndRemoveDirectory(MountConfiguration mountConfiguration, GIStatus status) {
        // recheck unmount and then delete
        if (Objects.isNull(fileSystemService.getMountDetails(mountConfiguration, true))) {
            Utils.removeFilesSilently(Collections.singletonList(mountConfiguration.getTarget()), status);
        }
    }


    /**
     * Kills every process that has files open under the mount target, one PID per output line,
     * except the agent's own Java process. Kill failures are logged as [IGNORE] warnings and never
     * thrown, so the caller's unmount retry still runs.
     */
    private void findAndKillProcessByOpenedFiles(Configuration configuration) throws Exception {
        String targetDirectory = configuration.getMountConfiguration().getTarget();
        String javaProcessesId = processService.getOwnJavaProcessesId(configuration);
        String processListString = processService.getListsOfProcessesFromOpenFiles(targetDirectory, configuration);
        List<String> processList = Arrays.asList(processListString.split("\\r?\\n"));
        if (processList.isEmpty()){
            configuration.getGiStatus().addLogMessage(MessageFormat.format("No files are open in directory ''{0}''", targetDirectory));
            return;
        }
        configuration.getGiStatus().addLogMessage(MessageFormat.format("Found {0} processes that opened files in {1}: {2}",
            processList.size(), targetDirectory, StringUtils.join(processList, ", ")));
        String killProcessCommandOutput;
        for (String pid : processList) {
            if (pid.equals(javaProcessesId)){
                configuration.getGiStatus().addLogMessage(MessageFormat.format(
                    "Process {0} belongs to GI-Agent application. Skip it from kill list.", pid), "WARNING");
                continue;
            }
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Trying to kill {0} process... ", pid));
            killProcessCommandOutput = null;
            try {
                killProcessCommandOutput = processService.killProcess(pid, configuration);
                if (StringUtils.isBlank(killProcessCommandOutput)) {
                    configuration.getGiStatus().addLogMessage(MessageFormat.format(
                        "Process {0} blocking directory {1} was killed.", pid, targetDirectory));
                } else {
                    configuration.getGiStatus().addLogMessage(MessageFormat.format(
                        "[IGNORE] Cannot kill process {0}. Command output: {1}", pid, killProcessCommandOutput), 
                        "WARNING");
                }
            } catch (Exception e) {
                configuration.getGiStatus().addLogMessage(MessageFormat.format(
                    "[IGNORE] Cannot kill process {0}. Command output: {1}", pid, ExceptionUtils.getMessage(e)),
                    "WARNING");
            }
        }
    }



    /**
     * Mounts a GI volume on request: iSCSI on Windows gets the next free drive letter, any other
     * storage type an NFS mount on Linux. Errors are put into the returned status as ERROR instead
     * of being thrown.
     */
    public GIStatus mountGIFolder(MountConfiguration mountConfiguration) throws Exception {
        GIStatus mountStatus = new GIStatus().setStatus(Status.IN_PROGRESS);
        try {
            if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) && StringUtils.isNotBlank(mountConfiguration.getStorageType())) {
                Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
                String fullInstanceName = Constants.getFullInstanceName(mountConfiguration.getInstanceName());
                mountISCSIForWindows(mountConfiguration, mountStatus, scriptsDirectoryPath, fullInstanceName);
            } else {
                mountNFSForLinux(mountConfiguration, mountStatus);
            }
            mountStatus.setStatus(Status.UP);
        } catch (Exception e) {
            mountStatus.setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock(e.getMessage(), "ERROR"));
        } finally {
            mountStatus.setPercent(100).updateDetails(mountConfiguration);
        }
        return mountStatus;
    }


    public GIStatus isGiMountedCheck( MountConfiguration mountConfiguration) {
        return processService.isGiMountedCheck(mountConfiguration);
    }


    /**
     * Refuses to mount when getMountDetails, called here with false rather than the true used
     * elsewhere, finds an existing mount; without this check
     * mountZfsNetworkDiskAndCheckWritePermission would unmount an existing mount of the same
     * configuration.
     */
    private void mountNFSForLinux(MountConfiguration mountConfiguration, GIStatus mountStatus) throws Exception {
        String mountedFilesystemWithSrcOrDst = fileSystemService.getMountDetails(mountConfiguration, false);
        if (mountedFilesystemWithSrcOrDst != null) {
            throw new AgentException(MessageFormat.format("At least one similar configuration already mounted to the host:  {0}", mountedFilesystemWithSrcOrDst));
        }

        mountZfsNetworkDiskAndCheckWritePermission(mountConfiguration, mountStatus, false, null);
    }


    /**
     * The order matters: the initiator must reach the target before a free letter is chosen and
     * the disk is brought online under that letter.
     */
    private String mountISCSIForWindows(final MountConfiguration mountConfiguration, final GIStatus status, final Path scriptsDirectoryPath, final String instanceName) throws Exception {
        this.initiatorSetup(mountConfiguration, status, scriptsDirectoryPath);
        final String driveLetter = this.getNextFreeDriveLetter(status);
        this.initializeDrive(mountConfiguration, driveLetter, status, scriptsDirectoryPath, instanceName);
        return driveLetter;
    }


    /**
     * Connects the Windows iSCSI initiator to the storage server and IQN through a copied script.
     * CHAP-style arguments are added when a storage user or password is set, each value wrapped by
     * quotePowerShell.
     */
    private void initiatorSetup(final MountConfiguration mountConfiguration, final GIStatus status, final Path scriptsDirectoryPath) throws AgentException {
        final File initiatorSetupScript = this.processService.copyResourceFile("mssql/iSCSI_initiator_setup.ps1",
                scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_initiator_setup.ps1");

        final String authenticationArguments = StringUtils.isBlank(mountConfiguration.getStorageUser()) && StringUtils.isBlank(mountConfiguration.getStoragePassword())
                ? "" : MessageFormat.format(" -storageUser {0} -storagePassword {1}",
                        quotePowerShell(mountConfiguration.getStorageUser()), quotePowerShell(mountConfiguration.getStoragePassword()));

        final String initiatorSetupScriptRunCommand = MessageFormat.format("{0} -giserver {1} -iqn {2}{3}",
                initiatorSetupScript.getAbsolutePath(), quotePowerShell(mountConfiguration.getIp()),
                quotePowerShell(mountConfiguration.getIqn()), authenticationArguments);

        final String initiatorSetupScriptOutput = CommandLineExecutor.executeCommandLine(initiatorSetupScriptRunCommand);
        if (!this.processService.getPowerShellErrorLines(initiatorSetupScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI initiator setup command: ''{0}'' ", initiatorSetupScriptOutput));
        }
        status.addLogMessage("iSCSI initiator setup completed successfully:\r\n" + initiatorSetupScriptOutput);
    }

    /**
     * Brings the iSCSI disk online under the chosen letter and passes the SQL Server service
     * account, found by getMsUserGroup, so the script can grant it access; a blank letter or IQN
     * is refused first.
     */
    private void initializeDrive(final MountConfiguration mountConfiguration, final String driveLetter, final GIStatus status, final Path scriptsDirectoryPath, final String instanceName) throws Exception {
        if (StringUtils.isBlank(driveLetter) || StringUtils.isBlank(mountConfiguration.getIqn())) {
            throw new AgentException("Both driveLetter and iqn cannot be empty");
        }

        final String msUserGroup = this.getMsUserGroup(instanceName);

        final File initializeDriveScript = this.processService.copyResourceFile("mssql/iSCSI_initialize_drive.ps1",
                scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_initialize_drive.ps1");

        final String authenticationArguments = StringUtils.isBlank(mountConfiguration.getStorageUser()) && StringUtils.isBlank(mountConfiguration.getStoragePassword())
                ? "" : MessageFormat.format(" -storageUser {0} -storagePassword {1}",
                        quotePowerShell(mountConfiguration.getStorageUser()), quotePowerShell(mountConfiguration.getStoragePassword()));

        final String initializeDriveScriptRunCommand = MessageFormat.format("{0} -drvletter {1} -iqn {2} -userGroup {3}{4}",
                initializeDriveScript.getAbsolutePath(), quotePowerShell(driveLetter), quotePowerShell(mountConfiguration.getIqn()),
                quotePowerShell(msUserGroup), authenticationArguments);

        final String initializeDriveScriptOutput = CommandLineExecutor.executeCommandLine(initializeDriveScriptRunCommand);
        if (!this.processService.getPowerShellErrorLines(initializeDriveScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI initialize drive command: ''{0}'' ", initializeDriveScriptOutput));
        }
        status.addLogMessage("iSCSI initialize drive completed successfully:\r\n" + initializeDriveScriptOutput);
    }


    /**
     * Returns the service account of the SQL Server engine service. The doubled quotes in the
     * query argument are not touched by MessageFormat, which does not parse arguments, and act as
     * PowerShell's escape inside the single-quoted -Query string, so SQL receives LIKE 'SQL Server
     * (%'.
     */
    private String getMsUserGroup(final String instanceName) throws Exception {
        final String getMsUserGroupQuery = MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                quotePowerShell(instanceName), "SELECT service_account FROM sys.dm_server_services WHERE servicename LIKE ''SQL Server (%''");
        final String getMsUserGroupOutput = CommandLineExecutor.executeCommandLine(getMsUserGroupQuery);

        if (StringUtils.isBlank(getMsUserGroupOutput) || !this.processService.getPowerShellErrorLines(getMsUserGroupOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get MSSQL user group: ''{0}'' ", getMsUserGroupOutput));
        }

        // Format-Table without headers leaves just the account name, padded with whitespace, which
        // trim removes.
        final String msUserGroup = getMsUserGroupOutput.trim();
        if (StringUtils.isBlank(msUserGroup)) {
            throw new AgentException(MessageFormat.format("MSSQL user group cannot be extracted: ''{0}'' ", getMsUserGroupOutput));
        }
        return msUserGroup;
    }


    /**
     * Picks the highest free drive letter. Codes 65 to 90 are 'A' to 'Z', reversed to "ZYX...A";
     * each letter in use is removed, so with C and D in use the result is "Z", and with Z in use
     * it is "Y".
     */
    private String getNextFreeDriveLetter(final GIStatus status) throws AgentException {
        final StringBuilder sb = new StringBuilder();
        IntStream.range(65, 91).forEach(i -> {
            sb.append((char) i);
        });
        String freeDriveLetters = sb.reverse().toString();

        // Get-PSDrive lists every PowerShell drive; the pattern keeps only single-letter names,
        // which are the file system drive letters.
        final String nextFreeDriveLetterOutput = CommandLineExecutor.executeCommandLine("Get-PSDrive | Select-Object -ExpandProperty 'Name' | Select-String -Pattern '^[a-z]$'");
        if (StringUtils.isBlank(nextFreeDriveLetterOutput)) {
            throw new AgentException("No output for finding next free drive letter");
        }

        if (!this.processService.getPowerShellErrorLines(nextFreeDriveLetterOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on finding next free drive letter: ''{0}'' ", nextFreeDriveLetterOutput));
        }

        final List<String> existingDriveLetters = Arrays.asList(nextFreeDriveLetterOutput.trim().split("\\r?\\n"));
        for (String existingDriveLetter : existingDriveLetters) {
            freeDriveLetters = freeDriveLetters.replace(existingDriveLetter, "");
        }

        if (StringUtils.isBlank(freeDriveLetters)) {
            throw new AgentException("No free drive letter left!");
        }
        final String freeDriveLetter = freeDriveLetters.substring(0, 1);
        status.addLogMessage("Finding next free drive letter command completed successfully: " + freeDriveLetter);
        return freeDriveLetter;
    }


    /**
     * Unmounts a GI volume on request. iSCSI finds the drive letter by IQN, runs the unmount
     * script and drops the persistent target; NFS unmounts if mounted and removes the target
     * directory. The result is STOPPED even when nothing was mounted, and ERROR when a step
     * throws.
     */
    public GIStatus unmountVolumeFolder(final MountConfiguration mountConfiguration) {
        final GIStatus unmountStatus = new GIStatus().setStatus(Status.IN_PROGRESS);
        try {
            final Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();

            if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType())
                    && StringUtils.isNotBlank(mountConfiguration.getStorageType())) {

                final String driveLetter = this.processService.getDriveLetterByIqn(mountConfiguration.getIqn(), unmountStatus, scriptsDirectoryPath);
                this.unmountISCSI(driveLetter, mountConfiguration.getIqn(), unmountStatus, scriptsDirectoryPath);

            } else {
                final String mountLine = this.fileSystemService.getMountDetails(mountConfiguration, true);
                if (mountLine != null) {

                    unmountStatus.getLogs().add(Utils.currentTimestampBlock("Found mounted filesystem: " + mountLine));

                    this.fileSystemService.unmount(mountConfiguration);
                    unmountStatus.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " unmounted."));
                    this.recheckUnmountAndRemoveDirectory(mountConfiguration, unmountStatus);

                } else {
                    unmountStatus.getLogs().add(Utils.currentTimestampBlock(
                            MessageFormat.format("Source directory {0} is not mounted! Nothing to unmount from local side: {1}",
                                    mountConfiguration.buildSource(), mountConfiguration.getTarget()), "WARNING"));
                }
            }
            unmountStatus.setStatus(Status.STOPPED);
        } catch (final Exception e) {
            logger.error("error during unmountGIFolder", e);
            unmountStatus.setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock(e.getMessage(), "ERROR"));
        } finally {
            unmountStatus.setPercent(100).updateDetails(mountConfiguration);
        }
        return unmountStatus;
    }

    /**
     * Detaches the iSCSI disk, then removes its persistent target so Windows does not reconnect it
     * at the next boot.
     */
    private void unmountISCSI(final String driveLetter, final String iqn, final GIStatus status, final Path scriptsDirectoryPath) throws Exception {
        final File unmountScript = this.processService.copyResourceFile("mssql/iSCSI_unmount.ps1",
                scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_unmount.ps1");

        final String unmountScriptRunCommand = MessageFormat.format("{0} -drvletter {1} -iqn {2}",
                unmountScript.getAbsolutePath(), quotePowerShell(driveLetter), quotePowerShell(iqn));

        final String unmountScriptOutput = CommandLineExecutor.executeCommandLine(unmountScriptRunCommand);
        if (!this.processService.getPowerShellErrorLines(unmountScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI unmount of drive ''{0}'':\r\n{1}", driveLetter, unmountScriptOutput));
        }

        this.removeIscsiFromFavoriteTargets(iqn, status);

        status.addLogMessage(MessageFormat.format("iSCSI unmount of drive ''{0}'' completed successfully:\r\n{1}", driveLetter, unmountScriptOutput));
    }


    /**
     * Finds the IQN among the initiator's persistent targets and removes that entry. Success is
     * judged by "completed successfully" in the output, in any case; other output is only a
     * warning, and only AgentException is caught and logged.
     */
    private void removeIscsiFromFavoriteTargets(final String iqn, final GIStatus status) {
        try {
            final String listPersistentTargetsOutput = CommandLineExecutor.executeCommandLine("iscsicli ListPersistentTargets");

            final Map<String, PersistentTarget> persistentTargetsMap = IscsiCliListPersistentTargetsParser.parseToMap(listPersistentTargetsOutput);

            final PersistentTarget currentPersistentTarget = persistentTargetsMap.get(iqn);
            if (currentPersistentTarget != null) {
                status.addLogMessage("iSCSI drive found in 'Favorite Targets' list.");

                // Initiator name, target name and address are quoted; the socket is printed with
                // {3,number,#} so a port such as 3260 has no grouping separator.
                final String removePersistentTargetCommand = MessageFormat.format("iscsicli RemovePersistentTarget {0} {1} * {2} {3,number,#}",
                        quotePowerShell(currentPersistentTarget.getInitiatorName()), quotePowerShell(currentPersistentTarget.getTargetName()),
                        quotePowerShell(currentPersistentTarget.getAddress()), currentPersistentTarget.getSocket());
                final String removePersistentTargetOutput = CommandLineExecutor.executeCommandLine(removePersistentTargetCommand);

                if (StringUtils.containsIgnoreCase(removePersistentTargetOutput, "completed successfully")) {
                    status.addLogMessage("iSCSI drive successfully removed from 'Favorite Targets' list.");
                } else {
                    status.addLogMessage(MessageFormat.format("Failed to remove iSCSI drive from 'Favorite Targets' list:\r\n{0}\r\n{1}", removePersistentTargetCommand, removePersistentTargetOutput), "WARNING");
                }
            }
        } catch (final AgentException e) {
            logger.error("Error on removing iSCSI drive from 'Favorite Targets' list: {}", e.getMessage(), e);
            status.addLogMessage(MessageFormat.format("Error on removing iSCSI drive from 'Favorite Targets' list: {0}", e.getMessage()), "ERROR");
        }
    }


    /**
     * Wraps a value in PowerShell single quotes, doubling every single-quote character: "it's"
     * becomes "'it''s'". A null value becomes "'null'" through String.valueOf.
     */
    private static String quotePowerShell(final String value) {
        return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }


    /**
     * Brackets a SQL Server identifier with "]" doubled, so "a]b" becomes "[a]]b]"; null becomes
     * "[null]".
     */
    private static String quoteSqlIdentifier(final String value) {
        return "[" + String.valueOf(value).replace("]", "]]") + "]";
    }


    /**
     * Quotes a SQL string literal with apostrophes doubled, so "x'y" becomes "'x''y'"; null
     * becomes "'null'".
     */
    private static String quoteSqlLiteral(final String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }


    /**
     * Returns the trimmed text after the colon only when the line has exactly one colon: "Drive :
     * Z" gives "Z", while "Path : C:\x" splits into three parts and gives null.
     */
    private static String extractValue(final String line) {
        final String[] lineSplit = line.split(":");
        if (lineSplit.length == 2) {
            return lineSplit[1].trim();
        }
        return null;
    }


    /**
     * Removes and returns the cached operation whose mount target matches; null when no operation
     * uses that target.
     */
    private BaseConfiguration removeFromCacheIfExists(final MountConfiguration mountConfiguration) {
        final BaseConfiguration configuration = this.getConfigurationByMountTarget(mountConfiguration);
        if (configuration != null) {
            return this.giOperations.remove(configuration.getGiid());
        }
        return null;
    }


    /**
     * Matches by mount target only. If several cached operations share a target, findAny may
     * return any one of them.
     */
    public BaseConfiguration getConfigurationByMountTarget(@Valid final MountConfiguration mountConfiguration) {
        return this.giOperations.values().stream()
                .filter(conf -> mountConfiguration.getTarget().equals(conf.getMountConfiguration().getTarget()))
                .findAny()
                .orElse(null);
    }


    /**
     * Returns null for an unknown GI id; otherwise the live status object, with its details
     * refreshed from the configuration before returning.
     */
    public GIStatus getGIStatus(final String giId) {
        GIStatus giStatus = null;
        final BaseConfiguration configuration = this.giOperations.get(giId);
        if (configuration != null) {
            giStatus = configuration.getGiStatus();
            giStatus.updateDetails(configuration);
        }
        return giStatus;
    }


    public GIStatus getForceStopGIStatus(final String giId) {
        GIStatus giStatus = null;
        final BaseConfiguration configuration = this.forceStopOperations.get(giId);
        if (configuration != null) {
            giStatus = configuration.getGiStatus();
            giStatus.updateDetails(configuration);
        }
        return giStatus;
    }


    /**
     * Takes the database offline with ROLLBACK IMMEDIATE, which rolls back open transactions and
     * disconnects their sessions, then, when a GI id is given, deletes that GI's rows from
     * master's BackupHeader and BackupsInfo tables. Invoke-Sqlcmd prints nothing on success, so
     * any output is treated as an error, and every failure is rethrown as one AgentException.
     */
    public void stopMsSql(final MssqlStopDbConfiguration mssqlStopDbConfiguration) throws AgentException {
        try {
            final String fullInstanceName = Constants.getFullInstanceName(mssqlStopDbConfiguration.getInstanceName());

            // Two layers of quoting: the name is bracketed for SQL and the whole statement is then
            // single-quoted for PowerShell, so a name "x'y" reaches SQL Server as [x'y].
            final String offlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlStopDbConfiguration.getDatabaseName()) + " SET OFFLINE WITH ROLLBACK IMMEDIATE"));
            final String offlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(offlineDatabaseCommand);
            if (StringUtils.isNotEmpty(offlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on put database offline, command: ''{0}''. Command output: ''{1}'' ",
                        offlineDatabaseCommand, offlineDatabaseCommandOutput));
            }

            if (StringUtils.isNotBlank(mssqlStopDbConfiguration.getClearBackupTablesForGiId())) {
                final String clearBackupHeadersCommand = MessageFormat.format(
                        "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1}",
                        quotePowerShell(fullInstanceName), quotePowerShell("DELETE FROM master.[dbo].[BackupHeader] WHERE giId="
                                + quoteSqlLiteral(mssqlStopDbConfiguration.getClearBackupTablesForGiId())));
                final String clearBackupHeadersOutput = CommandLineExecutor.executeCommandLine(clearBackupHeadersCommand);
                if (StringUtils.isNotEmpty(clearBackupHeadersOutput)) {
                    throw new AgentException(MessageFormat.format("Error on cleanup of backup headers, command: ''{0}''. Command output: ''{1}'' ",
                            clearBackupHeadersCommand, clearBackupHeadersOutput));
                }

                final String clearBackupInfoCommand = MessageFormat.format(
                        "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1}",
                        quotePowerShell(fullInstanceName), quotePowerShell("DELETE FROM master.[dbo].[BackupsInfo] WHERE giId="
                                + quoteSqlLiteral(mssqlStopDbConfiguration.getClearBackupTablesForGiId())));
                final String clearBackupInfoOutput = CommandLineExecutor.executeCommandLine(clearBackupInfoCommand);
                if (StringUtils.isNotEmpty(clearBackupInfoOutput)) {
                    throw new AgentException(MessageFormat.format("Error on cleanup of backup info, command: ''{0}''. Command output: ''{1}'' ",
                            clearBackupInfoCommand, clearBackupInfoOutput));
                }
            }

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to stop MSSQL with error: {0}", e.getMessage()));
        }
    }


    /**
     * Takes the database offline and brings it online again, which drops every connection; the
     * online step runs only if the offline step printed nothing.
     */
    public void restartMsSql(final MssqlRestartDbConfiguration mssqlRestartDbConfiguration) throws AgentException {
        try {
            final String fullInstanceName = Constants.getFullInstanceName(mssqlRestartDbConfiguration.getInstanceName());

            final String offlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlRestartDbConfiguration.getDatabaseName()) + " SET OFFLINE WITH ROLLBACK IMMEDIATE"));
            final String offlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(offlineDatabaseCommand);
            if (StringUtils.isNotEmpty(offlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on take database offline, command: ''{0}''. Command output: ''{1}'' ",
                        offlineDatabaseCommand, offlineDatabaseCommandOutput));
            }

            final String onlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlRestartDbConfiguration.getDatabaseName()) + " SET ONLINE"));
            final String onlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(onlineDatabaseCommand);
            if (StringUtils.isNotEmpty(onlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on bring database online, command: ''{0}''. Command output: ''{1}'' ",
                        onlineDatabaseCommand, onlineDatabaseCommandOutput));
            }

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to restart MSSQL with error: {0}", e.getMessage()));
        }
    }


    /**
     * Only brings the database online; like the other two methods, any command output counts as a
     * failure.
     */
    public void startMsSqlDatabase(final MssqlRestartDbConfiguration mssqlRestartDbConfiguration) throws AgentException {
        try {
            final String fullInstanceName = Constants.getFullInstanceName(mssqlRestartDbConfiguration.getInstanceName());

            final String onlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlRestartDbConfiguration.getDatabaseName()) + " SET ONLINE"));
            final String onlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(onlineDatabaseCommand);
            if (StringUtils.isNotEmpty(onlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on bring database online, command: ''{0}''. Command output: ''{1}'' ",
                        onlineDatabaseCommand, onlineDatabaseCommandOutput));
            }

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to start MSSQL database with error: {0}", e.getMessage()));
        }
    }


    /**
     * Stops the local Oracle instance of an RDS Oracle GI when its PMON process is found, then
     * releases S3FS and the share. ORA-01109 is excluded from the error scan, so a shutdown where
     * the database is already not open still passes; a PMON still present afterwards fails the
     * stop.
     */
    public void stopRdsOracleGi(final Configuration configuration) throws IOException, InterruptedException {
        final long oraclePmonPid = this.processService.getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                configuration.getOracleRdsParameters().getServiceName());
        if (oraclePmonPid > 0) {
            final String sqlPlusShutdownCommand = GenericCommandBuilder.buildSqlPlusCommand(
                    configuration.getDatabaseConfiguration(), GenericCommandBuilder.SHUTDOWN_DB_COMMAND);

            final String sqlPlusShutdownCommandOutput = CommandLineExecutor.executeBashCommand(sqlPlusShutdownCommand, configuration);

            final List<String> excludeErrorCodes = new ArrayList<>();
            excludeErrorCodes.add("ORA-01109");
            final List<String> scriptErrors = this.processService.getAnyErrorLines(sqlPlusShutdownCommandOutput, excludeErrorCodes);
            if (!scriptErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed to stop DB ''{0}'' running with PID {1}. Oracle errors: {2}",
                        configuration.getOracleRdsParameters().getServiceName(), oraclePmonPid, StringUtils.join(scriptErrors, "; ")));
            }

            final long oraclePmonPidRecheck = this.processService.getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                    configuration.getOracleRdsParameters().getServiceName());
            if (oraclePmonPidRecheck > 0) {
                throw new AgentException(MessageFormat.format(
                        "Failed to stop DB ''{0}'' running with PID {1}. Double check found still working process {1}.",
                        configuration.getOracleRdsParameters().getServiceName(), oraclePmonPid));
            }
        }

        // S3FS is unmounted only when no other RDS Oracle GI uses the same local S3 mount path,
        // then the share is unmounted with retries and the running operation is marked STOPPED.
        this.unmountS3fsIfNoOtherGiIsUsingTheSameS3fsPath(configuration);
        this.tryToUnmountWithRetry(configuration.getGiStatus(), configuration.getDatabaseConfiguration(), configuration.getMountConfiguration());

        final BaseConfiguration savedConfiguration = this.giOperations.get(configuration.getGiid());
        if (savedConfiguration != null) {
            savedConfiguration.getGiStatus().setStatus(Status.STOPPED).setPercent(100).updateDetails(configuration);
        }
    }


    /**
     * Collects the other cached RDS Oracle configurations with AWS parameters whose local S3 mount
     * path equals this one; an empty result allows the unmount.
     */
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


    /**
     * Starts a FULL backup into S3 when startingLsn is blank, otherwise copies transaction log
     * backups from that LSN into S3, then polls the RDS task until it leaves CREATED or
     * IN_PROGRESS. Only SUCCESS is accepted, and every failure is rethrown as an AgentException
     * naming the backup type.
     */
    private void mssqlTakeBackupAndWaitForCompletion(MssqlConfiguration configuration, Connection connection, String startingLsn) {
        boolean isFullBackup = StringUtils.isBlank(startingLsn);
        String backupType = isFullBackup ? "FULL" : "INCREMENTAL";
        // The FULL backup goes to arn:aws:s3:::<bucket>/<dir>/<giid>.bak and overwrites an earlier
        // file of that name; the restore scripts look for the same <giid>.bak.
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

            // Both RDS procedures return the new task in a task_id column; no row or a blank id
            // means the backup did not start.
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

            // Polls up to S3_COPY_WAIT_ATTEMPTS times, sleeping S3_COPY_SLEEP_DELAY_SEC before
            // each query; the stage percent rises by one per poll from 60 and stops at 99.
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

            // A task that left the running states with anything other than SUCCESS fails, and its
            // task_info is included in the message.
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


    /**
     * Finds the local restored database's LSN, looks up the RDS log backup whose LSN range
     * contains it, copies the logs from that point into S3 and downloads them. Returns the RDS
     * starting LSN, or null when no log backup covers the local LSN.
     */
    private String mssqlTakeIncrementalBackupAndWaitForCompletion(MssqlConfiguration configuration, Connection connection) {
        String instanceName = Constants.getFullInstanceName(configuration);
        String localDbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
        String rdsDbName = configuration.getMssqlRdsParameters().getDatabaseName();

        // redo_start_lsn is read from the local intermediate database's files; TOP 1 with IS NOT
        // NULL takes the first file that has one.
        String getLocalLsnCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"SELECT TOP 1 redo_start_lsn FROM sys.master_files WHERE database_id=DB_ID(''{1}'') AND redo_start_lsn IS NOT NULL\"\"", instanceName, localDbName);
        String getLocalLsnCommandOutput = CommandLineExecutor.executeCommandLine(getLocalLsnCommand);
        // The LSN value follows the last dash of the table separator in the command output
        int lastDashIndex = getLocalLsnCommandOutput.lastIndexOf('-');
        // When the output has no dash, lastIndexOf returns -1 and the whole output is trimmed and
        // used as the LSN.
        String localLsn = getLocalLsnCommandOutput.substring(lastDashIndex + 1).trim();

        if (Utils.isEmpty(localLsn)) {
            throw new AgentException(MessageFormat.format("Failed to get starting LSN from local database ''{0}'' because of empty result from RDS.", localDbName));
        }

        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Current LSN of restored database is ''{0}''", localLsn)));

        try (Statement statement = connection.createStatement()) {
            // The matching row satisfies starting_lsn <= localLsn < ending_lsn, so the backup
            // picked is the one that continues from where the local restore stopped.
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


    /**
     * Restores the downloaded RDS full backup through a copied PowerShell wrapper and SQL script,
     * with files placed on the volume; any PowerShell error line fails the restore.
     */
    private void mssqlFullBackupRestoreAndWaitForCompletion(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath) {
        String instanceName = Constants.getFullInstanceName(configuration);
        String dbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
        String localBackupDirectoryWithTrailingSlash = configuration.getAwsParameters().getLocalBackupDirectoryWithTrailingSlash();
        // Ensures a single trailing backslash, so "Z:" becomes "Z:\" while "Z:\" stays as it is.
        String volumePathWithTrailingSlash = volumePath.endsWith("\\") ? volumePath : volumePath + "\\";

        File rdsBackupRestoreWrapperFile = processService.copyResourceFile("mssql/rds_full_backup_restore.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "rds_full_backup_restore.ps1");
        File rdsBackupRestoreScriptFile = processService.copyResourceFile("mssql/rds_full_backup_restore.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "rds_full_backup_restore.sql");
        String sqlFilePath = rdsBackupRestoreScriptFile.getAbsolutePath();

        // Eight positional arguments in the wrapper's order: SQL file, instance, backup file
        // <giid>.bak, download folder, database name, volume path, database name again, and GI id;
        // each is escaped for single quotes.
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


    /**
     * Same as the full restore, but without a backup file name: the incremental wrapper reads from
     * the download folder itself, with seven arguments.
     */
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
        // Null passes through unchanged, like quotePsSingle; callers then get the text "null" from
        // MessageFormat.
        if (value == null) {
            return null;
        }
        // PowerShell accepts any of these characters as a single quote; doubling one keeps it literal
        return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }


    /**
     * Builds the "URL = '...'" list shared by BACKUP, RESTORE FILELISTONLY and RESTORE: two
     * stripes give " URL = 'a', URL = 'b'". The list must not be empty, since removing the
     * trailing comma would then throw; the stripe count is always at least one.
     */
    private static String azurePhysicalFilesToUrl(List<String> physicalBackupFiles) {
        StringBuilder toUrlsStringBuilder = new StringBuilder();
        for (String physicalBackupFile : physicalBackupFiles) {
            toUrlsStringBuilder.append(MessageFormat.format(" URL = ''{0}'',", physicalBackupFile));
        }
        toUrlsStringBuilder.deleteCharAt(toUrlsStringBuilder.length() - 1);
        return toUrlsStringBuilder.toString();
    }


    /**
     * Starts a MySQL XtraBackup GI run in the background. An empty or missing full-backup folder
     * on the volume selects an initial full backup; otherwise an incremental backup is taken and
     * merged into the full one. Either way the share is unmounted at the end.
     */
    public GIID startMySqlXtraBackupGiCreationOrUpdate(Configuration configuration) {

        giOperations.put(configuration.getGiid(), configuration);


        configuration.setGiStatus(new GIStatus()
                .setStatus(Status.IN_PROGRESS)
                .setCreation(new Date()));

        MountConfiguration mountConfiguration = configuration.getMountConfiguration();

        MysqlXtraBackupParameters mysqlXtraBackupParameters = configuration.getMysqlXtraBackupParameters();

        GIStatus status = configuration.getGiStatus();
        List<String> logs = status.getLogs();
        // All backup, log and parameter folders live under the mount target, so the state of the
        // previous run survives on the volume between runs.
        String fullBackupAbsolutePath = MessageFormat.format("{0}/mysql_full_backup", mountConfiguration.getTarget());
        String incrementalBackupAbsolutePath = MessageFormat.format("{0}/mysql_inc_backup", mountConfiguration.getTarget());
        String logAbsolutePath = MessageFormat.format("{0}/log", mountConfiguration.getTarget());
        String dbParametersAbsolutePath = MessageFormat.format("{0}/db_param", mountConfiguration.getTarget());

        logs.add(Utils.currentTimestampBlock(MessageFormat.format("GI Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));
        status.setPercent(1).updateDetails(configuration);


        executor.execute(() -> {

            try {
                mountZfsNetworkDiskAndCheckWritePermission(mountConfiguration, status, false, VolumeType.valueOf(configuration.getVolumeType()));
                grantAccessToMainPoolDir(configuration.getGiStatus());

                status.setPercent(2).updateDetails(configuration);
                String[] backupFiles = Utils.listFilesAndDirectories(fullBackupAbsolutePath);
                // The run mode is decided by the volume contents alone: no entries in
                // mysql_full_backup means a first load.
                boolean isCreate = (backupFiles == null || backupFiles.length == 0);
                logs.add(Utils.currentTimestampBlock("Start MYSQL XtraBackup " + (isCreate ? "Initial Load" : "Incremental Refresh")));

                if (isCreate) {

                    // The incremental, parameter and log folders are created during the first load
                    // so later refreshes find them.
                    processService.createDirectory(incrementalBackupAbsolutePath, false);
                    processService.createDirectory(dbParametersAbsolutePath, false);
                    processService.createDirectory(logAbsolutePath, false);
                    configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + incrementalBackupAbsolutePath + " directory"));

                    //create full backup
                    String createFullBackupCommand;
                    // The two branches differ only in --register-redo-log-consumer. User and host
                    // are quoted for the bash wrapper, and {2,number,#} keeps a port such as 3306
                    // without a grouping separator.
                    if (configuration.getMysqlXtraBackupParameters().getIsRegisterRedoLogConsumer()) {
                        createFullBackupCommand = MessageFormat.format(
                            "{0} --register-redo-log-consumer --backup --user={1} --port={2,number,#} --host={6}{7} --target-dir={3} --parallel={4,number,#}{5}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getDbUser()),
                            mysqlXtraBackupParameters.getPort(),
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getHost()),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl())
                        );
                    } else {
                        createFullBackupCommand = MessageFormat.format(
                            "{0} --backup --user={1} --port={2,number,#} --host={6}{7} --target-dir={3} --parallel={4,number,#}{5}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getDbUser()),
                            mysqlXtraBackupParameters.getPort(),
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getHost()),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl())
                        );
                    }
                    String createFullBackupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlXtraBackupParameters().getOsUser(), createFullBackupCommand);
                    // the password reaches XtraBackup through its environment, not its command line
                    String createFullBackupCommandOutput = CommandLineExecutor.executeBashCommand(createFullBackupCommandAsUser, false, status,
                            Map.of("MYSQL_PWD", mysqlXtraBackupParameters.getPassword()));
                    List<String> createFullBackupErrorLines = processService.getAnyErrorLines(createFullBackupCommandOutput, null);

                    if (!createFullBackupErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("XtraBackup full backup execution errors: {0}", StringUtils.join(createFullBackupErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    logs.add(Utils.currentTimestampBlock("MYSQL create full backup executed successfully. XtraBackup output: " + createFullBackupCommandOutput));

                    status.setPercent(33).updateDetails(configuration);

                    //prepare the full backup
                    String prepareFullBackupCommand = MessageFormat.format("{0} --prepare --apply-log-only --target-dir={1} --parallel={2,number,#}{3}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter());
                    String prepareFullBackupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlXtraBackupParameters().getOsUser(), prepareFullBackupCommand);
                    String prepareFullBackupCommandOutput = CommandLineExecutor.executeBashCommand(prepareFullBackupCommandAsUser, false, status);
                    List<String> prepareFullBackupErrorLines = processService.getAnyErrorLines(prepareFullBackupCommandOutput, null);

                    if (!prepareFullBackupErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("XtraBackup prepare the backup (make it consistent) execution errors: {0}", StringUtils.join(prepareFullBackupErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    logs.add(Utils.currentTimestampBlock("MYSQL prepare the backup (make it consistent) executed successfully. XtraBackup output: " + prepareFullBackupCommandOutput));

                    status.setPercent(66).updateDetails(configuration);

                    //Copy MYSQL parameter file into GI filesystem
                    String copyParamFileToGiVolumeCommandOutput = CommandLineExecutor.executeCommand(Arrays.asList("cp",
                            mysqlXtraBackupParameters.getParameterFilePath(),
                            dbParametersAbsolutePath + "/my.cnf.original"
                    ), false);
                    List<String> copyParamFileToGiVolumeErrorLines = processService.getAnyErrorLines(copyParamFileToGiVolumeCommandOutput, null);

                    if (!copyParamFileToGiVolumeErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("Copy MYSQL parameter file into GI filesystem execution errors: {0}", StringUtils.join(copyParamFileToGiVolumeErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    logs.add(Utils.currentTimestampBlock("Copy MYSQL parameter file into GI filesystem executed successfully. XtraBackup output: " + copyParamFileToGiVolumeCommandOutput));


                } else {

                    //create incremental backup
                    String createIncrementalBackupCommand;
                    if (configuration.getMysqlXtraBackupParameters().getIsRegisterRedoLogConsumer()) {
                        // The increment is taken relative to mysql_full_backup. Each increment is
                        // merged into that folder and then deleted, so the full folder always
                        // holds the base for the next one.
                        createIncrementalBackupCommand = MessageFormat.format(
                            "{0} --register-redo-log-consumer --backup --user={1} --port={2,number,#} --host={7}{8} --target-dir={3} --incremental-basedir={4} --parallel={5,number,#}{6}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getDbUser()),
                            mysqlXtraBackupParameters.getPort(),
                            incrementalBackupAbsolutePath,
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getHost()),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl()));
                    } else {
                        createIncrementalBackupCommand = MessageFormat.format(
                            "{0} --backup --user={1} --port={2,number,#} --host={7}{8} --target-dir={3} --incremental-basedir={4} --parallel={5,number,#}{6}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getDbUser()),
                            mysqlXtraBackupParameters.getPort(),
                            incrementalBackupAbsolutePath,
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            GenericCommandBuilder.quoteForBashExecuteAsUser(mysqlXtraBackupParameters.getHost()),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl()));
                    }
                    String createIncrementalBackupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlXtraBackupParameters().getOsUser(), createIncrementalBackupCommand);
                    String createIncrementalBackupCommandOutput = CommandLineExecutor.executeBashCommand(createIncrementalBackupCommandAsUser, false, status,
                            Map.of("MYSQL_PWD", mysqlXtraBackupParameters.getPassword()));
                    List<String> createIncrementalBackupErrorLines = processService.getAnyErrorLines(createIncrementalBackupCommandOutput, null);

                    if (!createIncrementalBackupErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("XtraBackup incremental backup execution errors: {0}", StringUtils.join(createIncrementalBackupErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    logs.add(Utils.currentTimestampBlock("MYSQL create incremental backup executed successfully. XtraBackup output: " + createIncrementalBackupCommandOutput));

                    status.setPercent(50).updateDetails(configuration);

                    //apply the incremental backup to the full backup
                    String incrementalBackupToFullCommand = MessageFormat.format("{0} --prepare --apply-log-only --target-dir={1} --incremental-dir={2} --parallel={3,number,#}{4}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            fullBackupAbsolutePath,
                            incrementalBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter());
                    String incrementalBackupToFullCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlXtraBackupParameters().getOsUser(), incrementalBackupToFullCommand);
                    String incrementalBackupToFullCommandOutput = CommandLineExecutor.executeBashCommand(incrementalBackupToFullCommandAsUser, false, status);
                    List<String> incrementalBackupToFullErrorLines = processService.getAnyErrorLines(incrementalBackupToFullCommandOutput, null);

                    if (!incrementalBackupToFullErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("XtraBackup apply the incremental backup to the full backup execution errors: {0}", StringUtils.join(incrementalBackupToFullErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    logs.add(Utils.currentTimestampBlock("MYSQL apply the incremental backup to the full backup executed successfully. XtraBackup output: " + incrementalBackupToFullCommandOutput));

                    //Cleanup incremental backup folder
                    Utils.removeFilesSilently(Collections.singletonList(incrementalBackupAbsolutePath + "/*"), status);

                }

                status.setPercent(99);

                // The share is unmounted and the local target removed after both modes; an unmount
                // failure here goes to the catch block and makes the run fail.
                advancedUnmount(configuration, logs);

                databaseService.removeFileOrDirectory(configuration.getMountConfiguration().getTarget(), status);

                logs.add(Utils.currentTimestampBlock("Zfs network disk unmounted successfully."));

                status.setPercent(100).setStatus(Status.UP);

            } catch (Exception e) {
                logger.error("Error during MYSQL Golden Image creation occurred", e);
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() + "\nException stackTrace:\n"
                        + ExceptionUtils.getStackTrace(e), "ERROR"));

                // On failure the unmount is still attempted and its own error only logged, then
                // the final status is STOPPED when a force stop was requested, otherwise ERROR.
                try {
                    advancedUnmount(configuration, logs);
                } catch (Exception ex) {
                    logs.add(Utils.currentTimestampBlock(ex.getMessage(), "ERROR"));
                }

                status.setStatus(status.isForceStop() ? Status.STOPPED : Status.ERROR);
            } finally {
                status.updateDetails(configuration);
            }
        });

        return new GIID(configuration.getGiid());
    }



    /**
     * Starts an AWS RDS/Aurora MySQL golden image run in the background: an initial load
     * (intermediate instance built from a dump plus replayed binary logs) when no backup
     * exists yet, otherwise an incremental refresh that replays only the new binary logs.
     */
    public GIID startMySqlRdsAuroraGiCreationOrUpdate(Configuration configuration) {

        giOperations.put(configuration.getGiid(), configuration);
        configuration.setGiStatus(new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date()));

        MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        MysqlRdsParameters mysqlRdsParameters = configuration.getMysqlRdsParameters();
        MysqlRdsConnectivityParameters masterConnectivityParameters = mysqlRdsParameters.getMasterConnectivityParameters();
        MysqlRdsConnectivityParameters replicaConnectivityParameters = mysqlRdsParameters.getReplicaConnectivityParameters();

        GIStatus status = configuration.getGiStatus();
        List<String> logs = status.getLogs();

        String fullBackupAbsolutePath = MessageFormat.format("{0}/mysql_full_backup", mountConfiguration.getTarget());

        // The intermediate mysqld's error log and general log are kept on the volume; the error
        // log is polled below to decide whether the start succeeded.
        String mysqlErrorLogAbsolutePath = MessageFormat.format("{0}/log/error.log", configuration.getMountConfiguration().getTarget());

        String mysqlGeneralErrorLogAbsolutePath = MessageFormat.format("{0}/log/mysql.log", configuration.getMountConfiguration().getTarget());

        // Holds the name of the last master binary log applied, carried on the volume from one run
        // to the next so a refresh knows where to continue.
        File lastAppliedBinaryLogFile = new File(configuration.getMountConfiguration().getTarget(), "lastAppliedBinaryLog.txt");

        logs.add(Utils.currentTimestampBlock(MessageFormat.format("GI Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));

        status.setPercent(1).updateDetails(configuration);

        executor.execute(() -> {
            // Declared outside the try so the catch block knows whether this run may have started
            // an intermediate mysqld that must be killed.
            boolean isCreate = false;
            try {
                mountZfsNetworkDiskAndCheckWritePermission(mountConfiguration, status, false, VolumeType.valueOf(configuration.getVolumeType()));
                grantAccessToMainPoolDir(configuration.getGiStatus());

                String[] backupFiles = Utils.listFilesAndDirectories(fullBackupAbsolutePath);
                // No entries in mysql_full_backup, which is the intermediate instance's datadir,
                // means no intermediate database exists yet and an initial load runs.
                isCreate = backupFiles == null || backupFiles.length == 0;

                logs.add(Utils.currentTimestampBlock(MessageFormat.format(
                        "Start AWS RDS/Aurora MYSQL {0}",
                        isCreate ? "Initial Load" : "Incremental Refresh")));

                if (isCreate) {

                    // All environment checks run before any folder is created, so a failed check
                    // leaves the volume untouched.
                    verifyMysqlRdsEnvironment(configuration);

                    processService.createDirectory(MessageFormat.format("{0}/log/", configuration.getMountConfiguration().getTarget()), false);

                    processService.createDirectory(MessageFormat.format("{0}/master_binlogs/", configuration.getMountConfiguration().getTarget()), false);

                    // Folders are handed to the MySQL OS user with mode 750, because mysqld and
                    // the MySQL tools run as that user.
                    grantMysqlRdsAccessToTargetDir(configuration);

                    status.setPercent(2);
                    logs.add(Utils.currentTimestampBlock("#1. Create the my.cnf file based on master configuration"));

                    Map<String, String> masterParameters = new HashMap<>();

                    try (Connection connection = DBUtils.openConnectionToRdsMySql(
                            masterConnectivityParameters.getHostname(),
                            masterConnectivityParameters.getPort(),
                            masterConnectivityParameters.getDbName(),
                            masterConnectivityParameters.getDbUser(),
                            masterConnectivityParameters.getDbPassword(),
                            masterConnectivityParameters.isUseSsl());

                         Statement statement = connection.createStatement()) {

                        // Reads a fixed set of server variables from the master, to be reused as
                        // the intermediate instance's my.cnf; a name that is not a variable simply
                        // returns no row.
                        String masterParametersQuery = "SELECT variable_name, variable_value\n" +
                                "FROM performance_schema.global_variables\n" +
                                "WHERE variable_name IN (\n" +
                                "                        'port',\n" +
                                "                        'datadir',\n" +
                                "                        'max_connections',\n" +
                                "                        'innodb_buffer_pool_size',\n" +
                                "                        'innodb_log_buffer_size',\n" +
                                "                        'innodb_flush_method',\n" +
                                "                        'innodb_sync_spin_loops',\n" +
                                "                        'innodb_checksum_algorithm',\n" +
                                "                        'innodb_adaptive_hash_index',\n" +
                                "                        'innodb_buffer_pool_dump_at_shutdown',\n" +
                                "                        'innodb_buffer_pool_load_at_startup',\n" +
                                "                        'innodb_deadlock_detect',\n" +
                                "                        'innodb_doublewrite',\n" +
                                "                        'key_buffer_size',\n" +
                                "                        'local_infile',\n" +
                                "                        'max_binlog_size',\n" +
                                "                        'read_buffer_size',\n" +
                                "                        'read_rnd_buffer_size',\n" +
                                "                        'thread_cache_size',\n" +
                                "                        'pid-file',\n" +
                                "                        'thread_stack',\n" +
                                "                        'tmp_table_size',\n" +
                                "                        'max_heap_table_size',\n" +
                                "                        'sort_buffer_size',\n" +
                                "                        'join_buffer_size',\n" +
                                "                        'binlog_format',\n" +
                                "                        'sync_binlog',\n" +
                                "                        'max_binlog_size',\n" +
                                "                        'gtid_mode',\n" +
                                "                        'general_log_file',\n" +
                                "                        'log_output'\n" +
                                "    )\n";

                        ResultSet rs = statement.executeQuery(masterParametersQuery);
                        while (rs.next()) {
                            masterParameters.put(rs.getString("variable_name"), rs.getString("variable_value"));
                        }
                    }

                    if (masterParameters.isEmpty()) {
                        throw new AgentException("Failed to retrieve RDS MySQL configuration");
                    }

                    //  update parameters
                    masterParameters.put("mysqlx", "OFF");
                    masterParameters.put("bind-address", mysqlRdsParameters.getHost());
                    masterParameters.put("socket", MessageFormat.format("/tmp/acc-mysql-{0}.sock", configuration.getGiid()));
                    masterParameters.put("pid-file", MessageFormat.format("/tmp/acc-mysqld-{0}.pid", configuration.getGiid()));
                    masterParameters.put("event_scheduler", "DISABLED");
                    masterParameters.put("log-error", mysqlErrorLogAbsolutePath);
                    masterParameters.put("general_log_file", mysqlGeneralErrorLogAbsolutePath);
                    masterParameters.put("datadir", fullBackupAbsolutePath);
                    //  overwrite by replica/connector parameters
                    masterParameters.put("port", String.valueOf(mysqlRdsParameters.getPort()));

                    String myCnfVdbAbsolutePath = MessageFormat.format("{0}/db_param/my.cnf", mountConfiguration.getTarget());
                    DBUtils.writeMapToPropertiesFile(masterParameters, myCnfVdbAbsolutePath);

                    logs.add(Utils.currentTimestampBlock("#1. Create the my.cnf file based on master configuration executed successfully. my.cnf location: " + myCnfVdbAbsolutePath));

                    logs.add(Utils.currentTimestampBlock("#2. Create an empty MYSQL instance."));

                    // --initialize-insecure creates an empty datadir whose root account has no
                    // password, which is why the GI user step connects as root without one.
                    String createEmptyDbInstanceCommand = MessageFormat.format(
                            "sudo {0}sbin/mysqld --defaults-file={1} --initialize-insecure --user={2}",
                            mysqlRdsParameters.getMysqlBinariesPath(), myCnfVdbAbsolutePath, mysqlRdsParameters.getOsUser());
                    String createEmptyDbInstanceCommandOutput = CommandLineExecutor.executeBashCommand(createEmptyDbInstanceCommand, false, status);

                    List<String> createEmptyDbInstanceErrorLines = processService.getAnyErrorLines(createEmptyDbInstanceCommandOutput, null);
                    if (!createEmptyDbInstanceErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("Create an empty MySQL instance execution errors: {0}", StringUtils.join(createEmptyDbInstanceErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    logs.add(Utils.currentTimestampBlock("#2. Create an empty MYSQL instance executed successfully. XtraBackup output: " + createEmptyDbInstanceCommandOutput));

                    status.setPercent(7);
                    logs.add(Utils.currentTimestampBlock("#3. Start the DB instance with prepared config file " + myCnfVdbAbsolutePath));

                    // mysqld is started in the background with its output discarded, so whether it
                    // started is judged by polling its error log and process list.
                    String startEmptyDbWithPreparedConfigCommand = MessageFormat.format(
                            "nohup {0}sbin/mysqld --defaults-file=''{1}'' > /dev/null 2>&1 &",
                            mysqlRdsParameters.getMysqlBinariesPath(), myCnfVdbAbsolutePath);
                    String startEmptyDbWithPreparedConfigCommandAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlRdsParameters().getOsUser(), startEmptyDbWithPreparedConfigCommand);
                    String startEmptyDbWithPreparedConfigCommandAsUserOutput = CommandLineExecutor.executeBashCommand(startEmptyDbWithPreparedConfigCommandAsUserCommand, false, status);

                    List<String> startEmptyDbWithPreparedConfigErrorLines = processService.getAnyErrorLines(startEmptyDbWithPreparedConfigCommandAsUserOutput, null);
                    if (!startEmptyDbWithPreparedConfigErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("Start the DB instance with prepared config file execution errors: {0}", StringUtils.join(startEmptyDbWithPreparedConfigErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);

                    }

                    Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

                    // Polls every 2 seconds for mysqlStartTotalSecBeforeFail / 2 rounds, so a
                    // 120-second limit gives 60 checks. It stops early once getMysqlSuccessLines
                    // finds a marker in the log, or once the status is no longer IN_PROGRESS.
                    int retryDelaySec = 2;
                    int currentAttempt = mysqlStartTotalSecBeforeFail / retryDelaySec;
                    String mysqlLogFileContent = "";
                    List<String> mysqlLogSuccessLines = new ArrayList<>();
                    do {
                        TimeUnit.SECONDS.sleep(retryDelaySec);

                        try {
                            mysqlLogFileContent = FileUtils.readFileToString(new File(mysqlErrorLogAbsolutePath), Charsets.UTF_8);
                        } catch (IOException e) {
                            status.addLogMessage(MessageFormat.format(
                                    "No log file has been created yet, expected location: {0}",
                                    mysqlErrorLogAbsolutePath));
                        }

                        // A missing mysqld process means it exited during start-up; the log
                        // content, or "NO CONTENT", goes into the error.
                        long mysqldInstancePid = processService.getMysqlInstancePid(configuration);
                        if (mysqldInstancePid == 0) {
                            throw new AgentException(MessageFormat.format(
                                    "MYSQL start failed after {2} with no mysqld process running. MYSQL start log file location: {0}\n" +
                                            "MYSQL start log file full content:\n{1}\n",
                                    mysqlErrorLogAbsolutePath,
                                    StringUtils.isNotBlank(mysqlLogFileContent) ? mysqlLogFileContent : "NO CONTENT",
                                    Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))
                            ));
                        }

                        if (StringUtils.isNotBlank(mysqlLogFileContent)) {
                            mysqlLogSuccessLines = processService.getMysqlSuccessLines(mysqlLogFileContent);
                            if (mysqlLogSuccessLines.isEmpty()) {
                                status.addLogMessage("Success or errors markers have not yet been found.");
                            }
                        }

                        currentAttempt--;
                    } while (status.getStatus() == Status.IN_PROGRESS
                            && mysqlLogSuccessLines.isEmpty()
                            && currentAttempt > 0);

                    if (currentAttempt <= 0) {
                        throw new AgentException(MessageFormat.format(
                                "No changes in MYSQL log file after {0}\n" +
                                        "MYSQL log file content:\n{1}\n ",
                                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())),
                                mysqlLogFileContent));
                    }

                    // A status changed from outside during the wait, for example by a stop
                    // request, ends the load instead of going on with the next steps.
                    if (status.getStatus() != Status.IN_PROGRESS) {
                        throw new AgentException(MessageFormat.format(
                                "Expect IN_PROGRESS status for start GI ID {0} process but actual status is {1}",
                                configuration.getGiid(), status.getStatus().name()));
                    }

                    status.addLogMessage(MessageFormat.format("#3. Start the DB instance with prepared config file executed successfully in {0}. " +
                                    "Full log content:\n{1}",
                            Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())),
                            mysqlLogFileContent));
                    status.setPercent(14).updateDetails(configuration);

                    status.addLogMessage(MessageFormat.format("#3b. Create GI user ''{0}'' in the intermediate database", mysqlRdsParameters.getDbUser()));

                    // Creates the GI user on the intermediate instance, allowed from any host
                    // ('%') with all privileges and the grant option, so the later import and
                    // binary-log replay can log in with the GI credentials.
                    String createGiUserSql = MessageFormat.format("CREATE USER ''\\''''{0}''\\''''@''\\''''%''\\'''' IDENTIFIED BY ''\\''''{1}''\\''''; GRANT ALL PRIVILEGES ON *.* TO ''\\''''{0}''\\''''@''\\''''%''\\'''' WITH GRANT OPTION; FLUSH PRIVILEGES;", mysqlRdsParameters.getDbUser(), mysqlRdsParameters.getDbPassword());
                    String createGiUserSqlBashCommand = MessageFormat.format("{0}bin/mysql --host={4} --user={1} --port={2,number,#} --protocol=TCP -N -s -e \"{3}\"",
                            mysqlRdsParameters.getMysqlBinariesPath(), "root", mysqlRdsParameters.getPort(), createGiUserSql, mysqlRdsParameters.getHost());
                    String createGiUserSqlBashAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlRdsParameters().getOsUser(), createGiUserSqlBashCommand);
                    String createGiUserBashCommandOutput = CommandLineExecutor.executeBashCommand(createGiUserSqlBashAsUserCommand, false, status);

                    List<String> createGiUserBashErrorLines = processService.getAnyErrorLines(createGiUserBashCommandOutput, null);
                    if (!createGiUserBashErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("#3b.Create ''{0}'' user with GI password execution errors: {1}", mysqlRdsParameters.getDbUser(), StringUtils.join(createGiUserBashErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    status.setPercent(21)
                            .addLogMessage(MessageFormat.format("#3b. Create GI user ''{0}'' in the intermediate database completed successfully.", mysqlRdsParameters.getDbUser()))
                            .updateDetails(configuration);

                    status.addLogMessage("#4b. Stop Read-Replica applying of binary logs");

                    // Replication on the read replica is paused so its data and its applied master
                    // position stay fixed while the dump is taken.
                    String stopApplyBinaryLogsBashCommand = MessageFormat.format("{0}bin/mysql --user={1} --password={2} --host={3} --port={4,number,#}{5} -N -s -e \"call mysql.rds_stop_replication;\"",
                            mysqlRdsParameters.getMysqlBinariesPath(),
                            replicaConnectivityParameters.getDbUser(),
                            replicaConnectivityParameters.getDbPassword(),
                            replicaConnectivityParameters.getHostname(),
                            replicaConnectivityParameters.getPort(),
                            GenericCommandBuilder.mysqlSslCliArgs(replicaConnectivityParameters.isUseSsl()));
                    String stopApplyBinaryLogsBashAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlRdsParameters().getOsUser(), stopApplyBinaryLogsBashCommand);
                    String stopApplyBinaryLogsBashCommandOutput = CommandLineExecutor.executeBashCommand(stopApplyBinaryLogsBashAsUserCommand, false, status);

                    List<String> stopApplyBinaryLogsErrorLines = processService.getAnyErrorLines(stopApplyBinaryLogsBashCommandOutput, null);
                    if (!stopApplyBinaryLogsErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("#4b. Stop Read-Replica applying of binary logs execution errors: {0}", StringUtils.join(stopApplyBinaryLogsErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    status.setPercent(28)
                            .addLogMessage("#4b. Stop Read-Replica applying of binary logs completed successfully.")
                            .updateDetails(configuration);

                    status.addLogMessage("#4c. Get the Read-Replica last applied log and its position");

                    String replicaMysqlFullVersion = databaseService.getVersionRdsMysqlDb(replicaConnectivityParameters);
                    // From MySQL 8.4 on, the replica status command and columns use the
                    // Replica/Source names. The version reduced by Utils.getVersion(..., 2) is
                    // compared with "8.4", so a replica reporting "8.4.3" uses SHOW REPLICA STATUS
                    // and Relay_Source_Log_File.
                    boolean isMysql84OrHigher = DBUtils.compareVersions(Utils.getVersion(replicaMysqlFullVersion, 2), "8.4") >= 0;
                    String showReplicaStatusCmd = isMysql84OrHigher ? "SHOW REPLICA STATUS\\G" : "SHOW SLAVE STATUS\\G";
                    String relayLogFileColumn = isMysql84OrHigher ? "Relay_Source_Log_File" : "Relay_Master_Log_File";
                    String execLogPosColumn = isMysql84OrHigher ? "Exec_Source_Log_Pos" : "Exec_Master_Log_Pos";

                    String lastAppliedLogPositionBashCommand = MessageFormat.format("{0}bin/mysql --user={1} --password={2} --host={3} --port={4,number,#}{6} -e \"{5}\"",
                            mysqlRdsParameters.getMysqlBinariesPath(),
                            replicaConnectivityParameters.getDbUser(),
                            replicaConnectivityParameters.getDbPassword(),
                            replicaConnectivityParameters.getHostname(),
                            replicaConnectivityParameters.getPort(),
                            showReplicaStatusCmd,
                            GenericCommandBuilder.mysqlSslCliArgs(replicaConnectivityParameters.isUseSsl()));
                    String lastAppliedLogPositionAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlRdsParameters().getOsUser(), lastAppliedLogPositionBashCommand);
                    String lastAppliedLogPositionBashCommandOutput = CommandLineExecutor.executeBashCommand(lastAppliedLogPositionAsUserCommand, false, status);

                    List<String> lastAppliedLogPositionErrorLines = processService.getAnyErrorLines(lastAppliedLogPositionBashCommandOutput, null);
                    if (!lastAppliedLogPositionErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("Get the Read-Replica last applied log and its position execution errors: {0}", StringUtils.join(lastAppliedLogPositionErrorLines, "; "));
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    Map<String, String> replicaStatuses = DBUtils.parseSlaveStatuses(lastAppliedLogPositionBashCommandOutput);
                    // The master log file and position the replica had executed when it was
                    // paused; the dump matches exactly this point, so replay must start there.
                    String relayMasterLogFile = replicaStatuses.get(relayLogFileColumn);
                    String masterLogPos = replicaStatuses.get(execLogPosColumn);

                    if (StringUtils.isBlank(relayMasterLogFile) || StringUtils.isBlank(masterLogPos)) {
                        String msg = MessageFormat.format("Can not find valid ''{0}'' and ''{1}'' in the Read-Replica status. MYSQL output:\n{2}",
                                relayLogFileColumn, execLogPosColumn, lastAppliedLogPositionBashCommandOutput);
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    status.setPercent(35)
                            .addLogMessage(MessageFormat.format("#4c. Get the Read-Replica last applied log and its position completed successfully.\n{0}: {1}\n{2}: {3}",
                                    relayLogFileColumn, relayMasterLogFile, execLogPosColumn, masterLogPos))
                            .updateDetails(configuration);

                    // Replication stays stopped only while the dump runs: it is resumed even when the export fails.
                    try {
                        // In MessageFormat, '{' and '}' print literal braces, so the script
                        // becomes util.dumpInstance('<target>/db_initial_dump', {consistent:
                        // false, threads: 4, compatibility: ["strip_invalid_grants"]}) for 4
                        // threads. With replication paused, the data does not change during the
                        // export.
                        String exportDatabaseFileContent = MessageFormat.format("util.dumpInstance(''{0}/db_initial_dump'', '{'{1}'}')",
                                configuration.getMountConfiguration().getTarget(),
                                MessageFormat.format("consistent: false, threads: {0,number,#}, compatibility: [\"strip_invalid_grants\"]", configuration.getParallelProcessNo()));

                        File exportDatabaseScriptFile = new File(configuration.getMountConfiguration().getTarget(), "export_dump.js");
                        FileUtils.writeStringToFile(exportDatabaseScriptFile, exportDatabaseFileContent, StandardCharsets.UTF_8);

                        status.addLogMessage(MessageFormat.format("#4d. Perform dumpInstance to export the database. Export script path: {0}\nExport script content: {1}\n",
                                exportDatabaseScriptFile.getAbsolutePath(), exportDatabaseFileContent));

                        String exportDatabaseBashCommand = MessageFormat.format("{0}bin/mysqlsh --user={1} --password={2} --host={3} --port={4,number,#}{6} --js --file={5}",
                                mysqlRdsParameters.getShellBinariesPath(),
                                replicaConnectivityParameters.getDbUser(),
                                replicaConnectivityParameters.getDbPassword(),
                                replicaConnectivityParameters.getHostname(),
                                replicaConnectivityParameters.getPort(),
                                exportDatabaseScriptFile.getAbsolutePath(),
                                GenericCommandBuilder.mysqlShellSslArgs(replicaConnectivityParameters.isUseSsl()));
                        // The whole mysqlsh command runs as the MySQL OS user inside single
                        // quotes, so it must not contain a single quote itself.
                        String exportDatabaseAsUserCommand = MessageFormat.format("su - {0} -c  ''{1}''",
                                configuration.getMysqlRdsParameters().getOsUser(), exportDatabaseBashCommand);

                        String exportDatabaseBashCommandOutput;
                        try {
                            exportDatabaseBashCommandOutput = CommandLineExecutor.executeBashCommand(exportDatabaseAsUserCommand, false, status);
                        } finally {
                            databaseService.removeFileOrDirectory(exportDatabaseScriptFile.getAbsolutePath(), status);
                        }

                        List<String> exportDatabaseErrorLines = processService.getAnyErrorLines(exportDatabaseBashCommandOutput, null);
                        if (!exportDatabaseErrorLines.isEmpty()) {
                            String msg = MessageFormat.format("Perform dumpInstance to export the database execution errors: {0}", StringUtils.join(exportDatabaseErrorLines, "; "));
                            logger.error(msg);
                            throw new AgentException(msg);
                        }

                        status.setPercent(42)
                                .addLogMessage(MessageFormat.format("#4d. Perform dumpInstance to export the database completed successfully. mysqlsh output:\n{0}", exportDatabaseBashCommandOutput))
                                .updateDetails(configuration);
                    } finally {
                        status.addLogMessage("#4e. Resume Read-Replica applying of binary logs");

                        String resumeApplyBinaryLogsBashCommand = MessageFormat.format("{0}bin/mysql --user={1} --password={2} --host={3} --port={4,number,#}{5} -N -s -e \"call mysql.rds_start_replication;\"",
                                mysqlRdsParameters.getMysqlBinariesPath(),
                                replicaConnectivityParameters.getDbUser(),
                                replicaConnectivityParameters.getDbPassword(),
                                replicaConnectivityParameters.getHostname(),
                                replicaConnectivityParameters.getPort(),
                                GenericCommandBuilder.mysqlSslCliArgs(replicaConnectivityParameters.isUseSsl()));
                        String resumeApplyBinaryLogsAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlRdsParameters().getOsUser(), resumeApplyBinaryLogsBashCommand);
                        String resumeApplyBinaryLogsBashCommandOutput = CommandLineExecutor.executeBashCommand(resumeApplyBinaryLogsAsUserCommand, false, status);

                        List<String> resumeApplyBinaryLogsErrorLines = processService.getAnyErrorLines(resumeApplyBinaryLogsBashCommandOutput, null);
                        if (!resumeApplyBinaryLogsErrorLines.isEmpty()) {
                            String msg = MessageFormat.format("Resume Read-Replica applying of binary logs execution errors: {0}", StringUtils.join(resumeApplyBinaryLogsErrorLines, "; "));
                            logger.error(msg);
                            throw new AgentException(msg);
                        }

                        status.setPercent(49)
                                .addLogMessage("#4e. Resume Read-Replica applying of binary logs completed successfully.")
                                .updateDetails(configuration);
                    }

                    status.addLogMessage("#5. Import the database into local intermediate instance");

                    // skipBinlog keeps the import out of the intermediate instance's own binary
                    // log, and handleGrantErrors "ignore" lets the load pass accounts whose grants
                    // cannot be applied.
                    String importDatabaseFileContent = MessageFormat.format("util.loadDump(''{0}/db_initial_dump'', '{'{1}'}')",
                            configuration.getMountConfiguration().getTarget(),
                            MessageFormat.format("threads: {0,number,#}, skipBinlog: true, handleGrantErrors: \"ignore\"", configuration.getParallelProcessNo()));

                    File importDatabaseScriptFile = new File(configuration.getMountConfiguration().getTarget(), "import_dump.js");
                    FileUtils.writeStringToFile(importDatabaseScriptFile, importDatabaseFileContent, StandardCharsets.UTF_8);

                    String importDatabaseBashCommand = MessageFormat.format("{0}bin/mysqlsh --user={1} --password={2} --host={3} --port={4,number,#} --js --file={5}",
                            mysqlRdsParameters.getShellBinariesPath(),
                            mysqlRdsParameters.getDbUser(),
                            mysqlRdsParameters.getDbPassword(),
                            mysqlRdsParameters.getHost(),
                            mysqlRdsParameters.getPort(),
                            importDatabaseScriptFile.getAbsolutePath());
                    String importDatabaseAsUserCommand = MessageFormat.format("su - {0} -c  ''{1}''",
                            configuration.getMysqlRdsParameters().getOsUser(), importDatabaseBashCommand);

                    String importDatabaseBashCommandOutput;
                    try {
                        importDatabaseBashCommandOutput = CommandLineExecutor.executeBashCommand(importDatabaseAsUserCommand, false, status);
                    } finally {
                        databaseService.removeFileOrDirectory(importDatabaseScriptFile.getAbsolutePath(), status);
                    }

                    List<String> importDatabaseErrorLines = processService.getAnyErrorLines(importDatabaseBashCommandOutput, null);
                    if (!importDatabaseErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("Import the database into local intermediate instance execution errors: {0}\nExport script path: {1}\nExport script content: {2}\n",
                                StringUtils.join(importDatabaseErrorLines, "; "), importDatabaseScriptFile.getAbsolutePath(), importDatabaseFileContent);
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    status.setPercent(56)
                            .addLogMessage(MessageFormat.format("#5. Import the database into local intermediate instance completed successfully. Import script path: {0}\nImport script content: {1}\n",
                                    importDatabaseScriptFile.getAbsolutePath(), importDatabaseFileContent))
                            .updateDetails(configuration);

                    status.addLogMessage("#6. Perform ''FLUSH BINARY LOGS'' on master");

                    // Flushing closes the master's current binary log, so every log before the
                    // newly opened one is complete and can be fetched whole.
                    flushLogsOnMaster(configuration);

                    status.setPercent(63)
                            .addLogMessage("#6. Perform ''FLUSH BINARY LOGS'' on master completed successfully.")
                            .updateDetails(configuration);

                    status.addLogMessage("#7. Get the list of binary logs from master");

                    String getLogsListFromMasterBashCommandOutput = getLogsListFromMaster(configuration);

                    List<String> binaryLogFilenameList = DBUtils.parseBinaryLogFilenames(getLogsListFromMasterBashCommandOutput);
                    if (binaryLogFilenameList.isEmpty()) {
                        String msg = MessageFormat.format("Cannot get the list of binary logs from master. Execution log: {0}",
                                getLogsListFromMasterBashCommandOutput);
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    // The logs uploaded from the master are up to the last closed one, excluding the last active one.
                    List<String> binaryLogFilenameWithoutLastList = binaryLogFilenameList.size() <= 1
                            ? Collections.emptyList()
                            : new ArrayList<>(binaryLogFilenameList.subList(0, binaryLogFilenameList.size() - 1));

                    // Inclusive, because the replica's position lies inside relayMasterLogFile:
                    // with closed logs [...016, ...017, ...018] and position in ...017, the result
                    // is [...017, ...018]. If the file is no longer listed, the whole list is
                    // used.
                    List<String> binaryLogAfterSaved = getBinlogsAfter(binaryLogFilenameWithoutLastList, relayMasterLogFile, true);
                    List<String> binaryLogFilenameWithTargetPathList = binaryLogAfterSaved.stream()
                            .map(name -> MessageFormat.format("{0}/master_binlogs/{1}", configuration.getMountConfiguration().getTarget(), name))
                            .collect(Collectors.toList());

                    status.setPercent(70)
                            .addLogMessage(MessageFormat.format("#7. Get the list of binary logs from master completed successfully. Binary logs selected to processing:\n{0}\n",
                                    StringUtils.join(binaryLogAfterSaved, "\n")))
                            .updateDetails(configuration);

                    status.addLogMessage("#8. Get the binary logs from recorded position: " + masterLogPos);

                    // --start-position applies to the first file fetched, so events before the
                    // recorded position, already contained in the dump, are not fetched again.
                    getBinaryLogsFromPosition(configuration, masterLogPos, binaryLogAfterSaved);

                    status.setPercent(77)
                            .addLogMessage("#8. Get the binary logs from recorded position completed successfully.")
                            .updateDetails(configuration);

                    status.addLogMessage("#9. Apply the binary logs to local intermediate instance");

                    applyLogsToIntermediateInstance(configuration, binaryLogFilenameWithTargetPathList);

                    status.setPercent(84)
                            .addLogMessage("#9. Apply the binary logs to local intermediate instance completed successfully.")
                            .updateDetails(configuration);

                    // The last file processed is saved; a refresh continues with the logs after
                    // it. The list must not be empty here, or get(size - 1) throws.
                    String lastAppliedBinaryLog = binaryLogAfterSaved.get(binaryLogAfterSaved.size() - 1);
                    FileUtils.writeStringToFile(lastAppliedBinaryLogFile, lastAppliedBinaryLog, StandardCharsets.UTF_8);

                    status.setPercent(91)
                            .addLogMessage(MessageFormat.format("#9a. Save last applied binary log completed successfully.\nFile: {0}\n Content: {1}",
                                    lastAppliedBinaryLogFile.getAbsolutePath(), lastAppliedBinaryLog))
                            .updateDetails(configuration);

                    // The dump and the downloaded logs are removed once applied; only the
                    // intermediate datadir and the saved log name remain.
                    databaseService.removeFileOrDirectory(MessageFormat.format("{0}/db_initial_dump", configuration.getMountConfiguration().getTarget()), status);
                    databaseService.removeFileOrDirectory(MessageFormat.format("{0}/master_binlogs", configuration.getMountConfiguration().getTarget()), status);

                    status.addLogMessage(MessageFormat.format("#10. Clean initial dump files ({0}/db_initial_dump) and binary logs ({0}/master_binlogs) completed successfully", configuration.getMountConfiguration().getTarget()))
                            .updateDetails(configuration);
                } else {

                    // FLUSH BINARY LOGS
                    status.addLogMessage("#1. Perform ''FLUSH BINARY LOGS'' on master");

                    // Refresh: flush the master, list its closed logs, take those after the saved
                    // one, fetch and apply them, then save the new last name.
                    String flushLogsOnMasterBashCommandOutput = flushLogsOnMaster(configuration);

                    status.setPercent(16)
                            .addLogMessage(MessageFormat.format("#1. Perform ''FLUSH BINARY LOGS'' on master completed successfully. MYSQL output:\n{0}", flushLogsOnMasterBashCommandOutput))
                            .updateDetails(configuration);

                    // Get binlog list
                    status.addLogMessage("#2. Get the list of binary logs from master");

                    String getLogsListFromMasterBashCommandOutput = getLogsListFromMaster(configuration);
                    List<String> binaryLogFilenames = DBUtils.parseBinaryLogFilenames(getLogsListFromMasterBashCommandOutput);
                    if (binaryLogFilenames.isEmpty()) {
                        String msg = MessageFormat.format("Cannot get the list of binary logs from master. Execution log: {0}",
                                getLogsListFromMasterBashCommandOutput);
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    status.setPercent(32)
                            .addLogMessage("#2. Get the list of binary logs from master completed successfully.")
                            .updateDetails(configuration);

                    // Read last applied file
                    status.addLogMessage("#3. Get the binary logs from recorded position");

                    String savedMasterLogPos;
                    try {
                        // The saved name comes from the previous run; a missing file means no
                        // earlier initial load finished, and the refresh fails.
                        savedMasterLogPos = FileUtils.readFileToString(lastAppliedBinaryLogFile, StandardCharsets.UTF_8);
                        status.addLogMessage(MessageFormat.format("Successfully read the last applied binary log ''{0}'' from ''{1}'' file.",
                                savedMasterLogPos, lastAppliedBinaryLogFile.getAbsolutePath()));
                    } catch (IOException e) {
                        String msg = MessageFormat.format("Cannot read the last applied binary log from ''{0}'' file. Error: {1}",
                                lastAppliedBinaryLogFile.getAbsolutePath(), e.getMessage());
                        logger.error(msg);
                        throw new AgentException(msg);
                    }

                    // The logs uploaded from the master are up to the last closed one, excluding the last active one.
                    List<String> binaryLogFilenameWithoutLastList = binaryLogFilenames.size() <= 1
                            ? Collections.emptyList()
                            : new ArrayList<>(binaryLogFilenames.subList(0, binaryLogFilenames.size() - 1));

                    // Exclusive, because the saved log was already applied completely: with saved
                    // ...017 and closed [...017, ...018, ...019] the result is [...018, ...019]. A
                    // saved name no longer on the master, for example after its retention ran out,
                    // gives the whole list.
                    List<String> binlogsAfterSaved = getBinlogsAfter(binaryLogFilenameWithoutLastList, savedMasterLogPos, false);

                    processService.createDirectory(MessageFormat.format("{0}/master_binlogs/", configuration.getMountConfiguration().getTarget()), false);
                    grantMysqlRdsAccessToTargetDir(configuration);
                    // No start position on refresh: every selected file is fetched in full.
                    getBinaryLogsFromPosition(configuration, null, binlogsAfterSaved);

                    status.setPercent(77)
                            .addLogMessage(MessageFormat.format("#3. Get the binary logs from recorded position completed successfully.\nBinary logs selected to processing:\n{0}\n",
                                    StringUtils.join(binlogsAfterSaved, "\n")))
                            .updateDetails(configuration);

                    // Apply to the intermediate instance
                    status.addLogMessage("#4. Apply the binary logs to local intermediate instance");

                    List<String> binlogsAfterSavedWithTargetPath = binlogsAfterSaved.stream()
                            .map(name -> MessageFormat.format("{0}/master_binlogs/{1}", configuration.getMountConfiguration().getTarget(), name))
                            .collect(Collectors.toList());

                    applyLogsToIntermediateInstance(configuration, binlogsAfterSavedWithTargetPath);

                    status.setPercent(84)
                            .addLogMessage("#4. Apply the binary logs to local intermediate instance completed successfully.")
                            .updateDetails(configuration);

                    // Update last applied file
                    String lastBinaryLogFilename = binlogsAfterSaved.get(binlogsAfterSaved.size() - 1);
                    FileUtils.writeStringToFile(lastAppliedBinaryLogFile, lastBinaryLogFilename, StandardCharsets.UTF_8);

                    status.setPercent(91)
                            .addLogMessage(MessageFormat.format("#5. Save last applied binary log ''{0}'' to file ''{1}'' completed successfully.",
                                    lastBinaryLogFilename, lastAppliedBinaryLogFile.getAbsolutePath()))
                            .updateDetails(configuration);

                    // Clean
                    databaseService.removeFileOrDirectory(MessageFormat.format("{0}/master_binlogs", configuration.getMountConfiguration().getTarget()), status);
                    status.addLogMessage(MessageFormat.format("#6. Clean binary logs ({0}/master_binlogs) completed successfully", configuration.getMountConfiguration().getTarget()))
                            .updateDetails(configuration);

                }

                status.setPercent(100)
                        .setStatus(Status.UP);

            } catch (Exception e) {
                logger.error("Error during MYSQL Golden Image creation occurred", e);
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() + "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
                // "OS errno 13 - Permission denied" in the message adds a WARNING pointing to
                // apparmor restrictions as a likely cause.
                if (StringUtils.contains(e.getMessage(), "OS errno 13 - Permission denied")) {
                    logs.add(Utils.currentTimestampBlock("It could be related to \"apparmor\" utility restrictions, refer to the following documentation: " +
                            " https://wiki.example/pages/fix-mysqld-permission-exclude-mysql-from-apparmor-selinux", "WARNING"));
                }

                // Only an initial load starts its own mysqld, so only then is it killed (-9,
                // errors only logged) before the share is unmounted.
                if (isCreate) {
                    try {
                        findAndKillMysqlProcess(configuration, true, false);
                    } catch (Exception ex) {
                        logs.add(Utils.currentTimestampBlock(ex.getMessage(), "WARNING"));
                    }
                }

                try {
                    advancedUnmount(configuration, logs);
                } catch (Exception ex) {
                    logs.add(Utils.currentTimestampBlock(ex.getMessage(), "ERROR"));
                }

                status.setStatus(status.isForceStop() ? Status.STOPPED : Status.ERROR);
            } finally {
                status.updateDetails(configuration);
            }
        });

        return new GIID(configuration.getGiid());
    }



    /**
     * Verification of validation needed before the provisioning of Golden Image.
     *
     * @param configuration details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     * @throws IOException          an I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    private void verifyMysqlRdsEnvironment(Configuration configuration) throws IOException, InterruptedException {

        // Every check runs and logs its own OK or FAILED line; the single exception at the end is
        // thrown only after all of them ran.
        boolean verificationSuccess = true;

        // check #1: MySQL Server must have the same main version as MySQL Shell,
        // and MySQL Shell's full version must be the same or higher than MySQL Server's
        String mysqldFullVersion = databaseService.getMysqldVersion(configuration);
        String mysqldMainVersion = Utils.getVersion(mysqldFullVersion, 2);

        String mysqlshFullVersion = databaseService.getMysqlshVersion(configuration);
        String mysqlshMainVersion = Utils.getVersion(mysqlshFullVersion, 2);

        // compare main versions
        int mainUtilitiesVersionDiff = DBUtils.compareVersions(mysqlshMainVersion, mysqldMainVersion);

        // compare versions
        int minorUtilitiesVersionDiff = DBUtils.compareVersions(mysqlshFullVersion, mysqldFullVersion);

        // #1 actual check
        if (mainUtilitiesVersionDiff != 0) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #1 [FAILED]" +
                            " MySQL Server main versions ''{0}'' has to be the same as MySQL-Shell main versions ''{1}''.",
                    mysqldMainVersion,
                    mysqlshMainVersion), "ERROR");
            verificationSuccess = false;
        } else if (minorUtilitiesVersionDiff < 0) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #1 [FAILED]" +
                            " Minor version of MySQL-Shell ''{0}'' has to be higher or same as of MySQL Server ''{1}''.",
                    mysqlshFullVersion,
                    mysqldFullVersion), "ERROR");
            verificationSuccess = false;
        } else {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #1 [OK]" +
                            " MySQL Server main version ''{0}'' is the same as MySQL-Shell main versions ''{1}'', and" +
                            " the minor version of MySQL-Shell ''{2}'' is higher or same as of MySQL Server ''{3}''.",
                    mysqldMainVersion,
                    mysqlshMainVersion,
                    mysqlshFullVersion,
                    mysqldFullVersion));
        }

        // check #2: the source RDS/Aurora version must be the same or lower than MySQL Shell's
        String rdsFullVersion = databaseService.getVersionRdsMysqlDb(configuration.getMysqlRdsParameters()
                .getMasterConnectivityParameters());
        Utils.getVersion(rdsFullVersion, 2);

        // A negative difference means the shell is older than the source: RDS 8.0.39 against
        // mysqlsh 8.0.38 fails check #2.
        int fullMysqlshVsRdsVersionDiff = DBUtils.compareVersions(mysqlshFullVersion, rdsFullVersion);

        // #2 actual check
        if (fullMysqlshVsRdsVersionDiff < 0) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #2 [FAILED]" +
                            " Version of MySQL RDS/Aurora ''{0}''" +
                            " has to be the same or less from MySQL-Shell ''{1}''.",
                    rdsFullVersion,
                    mysqlshFullVersion) , "ERROR");
            verificationSuccess = false;
        } else {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #2 [OK]" +
                            " MySQL RDS/Aurora version ''{0}''" +
                            " is the same or less from MySQL-Shell ''{1}''.",
                    rdsFullVersion,
                    mysqlshFullVersion));
        }

        // check #3
        //compare versions between mysql RDS and Server
        int fullMysqldVsRdsVersionDiff = DBUtils.compareVersions(mysqldFullVersion, rdsFullVersion);

        // #3 actual check
        if (fullMysqldVsRdsVersionDiff < 0) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #3 [FAILED]" +
                            " Version of MySQL RDS/Aurora ''{0}''" +
                            " has to be the same or less from MySQL Server ''{1}''.",
                    rdsFullVersion,
                    mysqldFullVersion) , "ERROR");
            verificationSuccess = false;
        } else {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #3 [OK]" +
                            " MySQL RDS/Aurora version ''{0}''" +
                            " is the same or less from MySQL Server ''{1}''.",
                    rdsFullVersion,
                    mysqldFullVersion));
        }

        // check #4 that source master MySQL RDS instance has binary logs retention of at least 48 hours
        int expectedBinlogRetentionHours = 48;
        // Retention below 48 hours fails check #4, since the binary logs needed between refreshes
        // could then be purged from the master.
        int rdsBinlogRetentionHours = databaseService.getBinaryLogsRetentionRdsMysqlDb(configuration.getMysqlRdsParameters()
                .getMasterConnectivityParameters());

        // #4 actual check
        if (rdsBinlogRetentionHours < expectedBinlogRetentionHours) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #4" +
                            " [FAILED] The binary logs retention on RDS/Aurora is set to {0,number,#}" +
                            " but it should be set to at least {1,number,#} hours.",
                    rdsBinlogRetentionHours,
                    expectedBinlogRetentionHours) , "ERROR");
            verificationSuccess = false;
        } else {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #4" +
                            " [OK] The binary logs retention on RDS/Aurora is set to {0,number,#}" +
                            " (should at least {1,number,#} hours).",
                    rdsBinlogRetentionHours,
                    expectedBinlogRetentionHours));
        }

        // check #5 that source master MySQL RDS instance has binlog format "row based replication"
        String rdsBinlogFormat = databaseService.getBinlogFormatRdsMysqlDb(configuration.getMysqlRdsParameters()
                .getMasterConnectivityParameters());

        // #5 actual check
        if (!rdsBinlogFormat.equalsIgnoreCase("ROW")) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #5 [FAILED]" +
                            " The ''binlog_format'' parameter on RDS/Aurora should be set to ''ROW''" +
                            " (row based replication) but currently is set to ''{0}''.",
                    rdsBinlogFormat) , "ERROR");
            verificationSuccess = false;
        } else {
            configuration.getGiStatus()
                    .addLogMessage("Verification #5 [OK] The ''binlog_format'' parameter on RDS/Aurora is set to ''ROW'' (row based replication).");
        }

        // check #6 is there enough free space in the pool for the database and its export dump files?
        long zfsPoolFreeSpaceBytes = configuration.getMountConfiguration().getPoolFreeSpace();

        // #6 actual check
        if (zfsPoolFreeSpaceBytes > 0) {
            long rdsDbSizeBytes = databaseService.getDbSizeRdsMysqlDb(configuration.getMysqlRdsParameters()
                    .getMasterConnectivityParameters());
            // Space for the database plus its dump: a 40 GB source needs 80 GB, so 100 GB free
            // passes while 80 GB free fails, because equality also fails.
            long rdsDoubleDbSizeBytes = rdsDbSizeBytes * 2; // database plus export dump files
            if (rdsDoubleDbSizeBytes >= zfsPoolFreeSpaceBytes) {
                configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #6 [FAILED]" +
                                " " +
                                "The ACC-Server ZFS pool does not have enough free space to handle database as well as export dump files." +
                                " " +
                                "Current ZFS pool free space is {0} GB, when {1} GB is needed. Free up another {2} GB.",
                        Utils.humanReadableGbCountSI(zfsPoolFreeSpaceBytes),
                        Utils.humanReadableGbCountSI(rdsDoubleDbSizeBytes),
                        Utils.humanReadableGbCountSI(rdsDoubleDbSizeBytes - zfsPoolFreeSpaceBytes)) , "ERROR");
                verificationSuccess = false;
            } else {
                configuration.getGiStatus().addLogMessage(MessageFormat.format("Verification #6 [OK]" +
                                " " +
                                "The ACC-Server ZFS pool has enough free space to handle database as well as export dump files." +
                                " " +
                                "Current ZFS pool free space is {0} GB, when {1} GB is needed.",
                        Utils.humanReadableGbCountSI(zfsPoolFreeSpaceBytes),
                        Utils.humanReadableGbCountSI(rdsDoubleDbSizeBytes)));
            }
        } else {
            configuration.getGiStatus().addLogMessage("Verification #6 [WARNING] The free space check skipped"
                      + " because the request does not contain the pool free space data.", "WARNING");
        }

        if (!verificationSuccess) {
            // throw exception if not success, but we run each verification anyway for user provide more info
            throw new AgentException("Verification failed. Please check the verification logs for more details.");
        }
    }



    /**
     * Use `mysqlbinlog` command line utility to extract the contents of MySQL binary logs and apply
     * them to the local intermediate MySQL instance.
     * <p>
     * Example command:
     * <code>
     * &lt;mysql binaries path&gt;bin/mysqlbinlog --disable-log-bin &lt;binlog files&gt; |
     * mysql --force -h &lt;host&gt; -u &lt;user&gt; --password=&lt;password&gt; -P 3306
     * </code>
     *
     * @param configuration                           details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     * @param binaryLogFilenameWithTargetPathList     A list containing the full paths of the binary log files to apply
     * @return the output of the executed bash command
     * @throws IOException          an I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    private String applyLogsToIntermediateInstance(Configuration configuration, List<String> binaryLogFilenameWithTargetPathList)
            throws IOException, InterruptedException {

        // --disable-log-bin keeps the replayed events out of the intermediate instance's own
        // binary log, and mysql --force keeps going past failing statements, whose error lines are
        // filtered below.
        String applyLogsToIntermediateInstanceBashCommand = MessageFormat.format("{0}bin/mysqlbinlog" +
                        " --disable-log-bin {1} | mysql --force -h {2}" +
                        " -u {3} --password={4} -P {5,number,#}",
                configuration.getMysqlRdsParameters().getMysqlBinariesPath(),
                StringUtils.join(binaryLogFilenameWithTargetPathList /* with full target path */, " "),
                configuration.getMysqlRdsParameters().getHost(),
                configuration.getMysqlRdsParameters().getDbUser(),
                configuration.getMysqlRdsParameters().getDbPassword(),
                configuration.getMysqlRdsParameters().getPort());
        String applyLogsToIntermediateInstanceAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(
                configuration.getMysqlRdsParameters().getOsUser(),
                applyLogsToIntermediateInstanceBashCommand);

        String applyLogsToIntermediateInstanceBashCommandOutput = CommandLineExecutor.executeBashCommand(applyLogsToIntermediateInstanceAsUserCommand,
                false, configuration.getGiStatus());

        // TODO consider to avoid this skip of errors
        // these errors are tolerated while applying the binary logs
        List<String> mysqlBinlogExcludeErrorCodes = Arrays.asList("ERROR 1007",  // DATABASE_EXIST
                                                                  "ERROR 1008",  //NO SUCH DATABASE
                                                                  "ERROR 1032",  //Record not found
                                                                  "ERROR 1050",  //TABLE_EXIST
                                                                  "ERROR 1051",  //UNKNOWN_TABLE
                                                                  "ERROR 1054",  //BAD_FIELD_ERROR
                                                                  "ERROR 1060",  //DUP_FIELDNAME
                                                                  "ERROR 1061",  //DUP_KEYNAME
                                                                  "ERROR 1062",  //DUP_ENTRY
                                                                  "ERROR 1146"); //NO_SUCH_TABLE

        // Any error line whose code is not in the tolerated list fails the step.
        List<String> applyLogsToIntermediateInstanceErrorLines = processService.getAnyErrorLines(
                applyLogsToIntermediateInstanceBashCommandOutput, mysqlBinlogExcludeErrorCodes);
        if (!applyLogsToIntermediateInstanceErrorLines.isEmpty()) {
            String msg = MessageFormat.format("Apply the binary logs to local intermediate instance"
                            + " execution errors: {0}",
                    StringUtils.join(applyLogsToIntermediateInstanceErrorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }

        return applyLogsToIntermediateInstanceBashCommandOutput;
    }


    /**
     * Get logs from recorded position for fulfilling changes after a backup was taken.
     * <p>
     * Example command:
     * <code>
     * &lt;mysql binaries path&gt;bin/mysqlbinlog
     * --read-from-remote-server --user=&lt;user&gt; --password=&lt;password&gt; --host=&lt;host&gt; --port=3306
     * --raw --verbose --start-position=123 --result-file=&lt;target&gt;/master_binlogs/ &lt;binlog files&gt;
     * </code>
     *
     * @param configuration                   details about source master MySQL RDS/Aurora, target intermediate MySQL instance installation of MySQL tools on target instance
     * @param masterLogPos                    recorded from source RDS/AWS step
     * @param binaryLogFilenamesWithoutLast   A list containing the file names of the binary log files
     *                                        from which the last file is excluded.
     * @return the output of the executed bash command
     * @throws IOException          an I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    private String getBinaryLogsFromPosition(Configuration configuration,
                                             String masterLogPos,
                                             List<String> binaryLogFilenamesWithoutLast)
            throws IOException, InterruptedException {

        // --raw writes the logs as files, and a result-file ending in "/" is used as a prefix, so
        // each file lands as <target>/master_binlogs/<original name>, the path the callers build
        // before replay.
        String getBinaryLogsPositionBashCommand = MessageFormat.format("{0}bin/mysqlbinlog" +
                        " --read-from-remote-server --user={1} --password={2}" +
                        " --host={3} --port={4,number,#}{8}" +
                        " --raw --verbose {5} --result-file={6}/master_binlogs/ {7}",
                configuration.getMysqlRdsParameters().getMysqlBinariesPath(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getDbUser(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getDbPassword(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getHostname(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getPort(),
                (StringUtils.isNotBlank(masterLogPos) ? "--start-position=" + masterLogPos : ""),
                configuration.getMountConfiguration().getTarget(),
                StringUtils.join(binaryLogFilenamesWithoutLast, " "),
                GenericCommandBuilder.mysqlSslCliArgs(configuration.getMysqlRdsParameters().getMasterConnectivityParameters().isUseSsl()));

        String getBinaryLogsPositionAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(
                configuration.getMysqlRdsParameters().getOsUser(),
                getBinaryLogsPositionBashCommand);

        String getBinaryLogsPositionBashCommandOutput = CommandLineExecutor.executeBashCommand(getBinaryLogsPositionAsUserCommand,
                false, configuration.getGiStatus());

        List<String> getBinaryLogsPositionErrorLines = processService.getAnyErrorLines(
                getBinaryLogsPositionBashCommandOutput, null);
        if (!getBinaryLogsPositionErrorLines.isEmpty()) {
            String msg = MessageFormat.format("Get the binary logs from recorded position"
                            + " execution errors: {0}",
                    StringUtils.join(getBinaryLogsPositionErrorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }
        return getBinaryLogsPositionBashCommandOutput;
    }


    /**
     * Get list of all MySQL binary log files on source RDS/AWS Aurora database.
     * <p>
     * Example command output:
     * <code>
     * mysql-bin-changelog.018214	671629078	No
     * mysql-bin-changelog.018215	671832534	No
     * mysql-bin-changelog.018216	20619336	No
     * </code>
     *
     * @param configuration details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     * @return the output of the executed bash command
     * @throws IOException          an I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    private String getLogsListFromMaster(Configuration configuration) throws IOException, InterruptedException {

        // TODO query to  performance_schema.binary_log_files instead of outdated "SHOW BINARY LOGS"
        String getLogsListFromMasterBashCommand = MessageFormat.format("{0}bin/mysql" +
                        " --user={1} --password={2} --host={3} --port={4,number,#}{5}" +
                        " --batch --silent -e \"SHOW BINARY LOGS;\"",
                configuration.getMysqlRdsParameters().getMysqlBinariesPath(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getDbUser(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getDbPassword(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getHostname(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getPort(),
                GenericCommandBuilder.mysqlSslCliArgs(configuration.getMysqlRdsParameters().getMasterConnectivityParameters().isUseSsl()));

        String getLogsListFromMasterAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(
                configuration.getMysqlRdsParameters().getOsUser(),
                getLogsListFromMasterBashCommand);

        String getLogsListFromMasterBashCommandOutput = CommandLineExecutor.executeBashCommand(getLogsListFromMasterAsUserCommand,
                false, configuration.getGiStatus());

        List<String> getLogsListFromMasterErrorLines = processService.getAnyErrorLines(
                getLogsListFromMasterBashCommandOutput, null);
        if (!getLogsListFromMasterErrorLines.isEmpty()) {
            String msg = MessageFormat.format("Get the list of binary logs from master"
                            + " execution errors: {0}",
                    StringUtils.join(getLogsListFromMasterErrorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }
        return getLogsListFromMasterBashCommandOutput;
    }


    /**
     * Forces the MySQL server to close the current binary log file and open a new one,
     * on the source RDS/AWS Aurora MySQL instance.
     * <p>
     * Example command:
     * <code>
     * &lt;mysql binaries path&gt;bin/mysql
     * --user=&lt;user&gt; --password=&lt;password&gt;
     * --host=&lt;host&gt; --port=3306
     * -e "FLUSH BINARY LOGS; FLUSH BINARY LOGS;"
     * </code>
     *
     * @param configuration details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     * @return the output of the executed bash command
     * @throws IOException          an I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    private String flushLogsOnMaster(Configuration configuration) throws IOException, InterruptedException {

        // After two flushes the log opened by the first flush is closed too; callers drop the last
        // listed log, so only closed logs are processed.
        String flushLogsOnMasterBashCommand = MessageFormat.format("{0}bin/mysql" +
                        " --user={1} --password={2} --host={3} --port={4,number,#}{5}" +
                        " -e \"FLUSH BINARY LOGS; FLUSH BINARY LOGS;\"", // flushed twice
                configuration.getMysqlRdsParameters().getMysqlBinariesPath(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getDbUser(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getDbPassword(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getHostname(),
                configuration.getMysqlRdsParameters().getMasterConnectivityParameters().getPort(),
                GenericCommandBuilder.mysqlSslCliArgs(configuration.getMysqlRdsParameters().getMasterConnectivityParameters().isUseSsl()));

        String flushLogsOnMasterAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(
                configuration.getMysqlRdsParameters().getOsUser(),
                flushLogsOnMasterBashCommand);

        String flushLogsOnMasterBashCommandOutput = CommandLineExecutor.executeBashCommand(flushLogsOnMasterAsUserCommand,
                false, configuration.getGiStatus());

        List<String> flushLogsOnMasterErrorLines = processService.getAnyErrorLines(
                flushLogsOnMasterBashCommandOutput, null);
        if (!flushLogsOnMasterErrorLines.isEmpty()) {
            String msg = MessageFormat.format("Perform ''FLUSH BINARY LOGS'' on master"
                            + " execution errors: {0}",
                    StringUtils.join(flushLogsOnMasterErrorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }
        return flushLogsOnMasterBashCommandOutput;
    }


    /**
     * Force-stops a running XtraBackup run: flags it, then in the background kills the xtrabackup
     * process and unmounts the share with retries. Unlike forceStopRmanDump it does not pause
     * first, and an unmounted share is reported as ABSENT.
     */
    public GIStatus forceStopMysqlXtrabackupProcess(Configuration configuration) throws Exception {
        configuration.setGiStatus(new GIStatus());
        GIStatus giStatus = configuration.getGiStatus();
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        BaseConfiguration refreshConfiguration = giOperations.get(configuration.getGiid());
        if (refreshConfiguration != null) {
            refreshConfiguration.getGiStatus().setForceStop(true);
        }

        giStatus.setStatus(Status.IN_PROGRESS);
        forceStopOperations.put(configuration.getGiid(), configuration);
        try {
            if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                executor.execute(() -> {
                    try {
                        giStatus.setPercent(10).addLogMessage("#1 Stopping local xtrabackup process");
                        stopXtrabackupProcess(configuration);

                        giStatus.setPercent(70).addLogMessage(MessageFormat.format("#2 Unmount ''{0}'' network filesystem...",
                                mountConfiguration.buildSource()));
                        tryToUnmountWithRetry(configuration.getGiStatus(), configuration.getDatabaseConfiguration(), configuration.getMountConfiguration());

                        // STOPPED and 100 are set after the retry loop in every case where no
                        // exception was thrown.
                        giStatus.setStatus(Status.STOPPED).setPercent(100);
                    } catch (Exception e1) {
                        giStatus.setStatus(Status.ERROR).addLogMessage("Force stop xtrabackup process error: " + e1.getMessage(), "ERROR");
                    } finally {
                        giStatus.updateDetails(configuration);
                    }
                });
            } else {
                giStatus.setStatus(Status.ABSENT).setPercent(100).addLogMessage(MessageFormat.format("Network file system ''{0}'' is not mounted.",
                        mountConfiguration.buildSource()) , "WARNING");
            }
        } catch (Exception e) {
            logger.error("error during forceStopMysqlBackup", e);
            giStatus.setStatus(Status.ERROR).addLogMessage("Force stop xtrabackup process error: "
                    + e.getMessage(), "ERROR");
            return giStatus;
        } finally {
            giStatus.updateDetails(configuration);
        }

        return giStatus;
    }


    /**
     * Kills the running xtrabackup process found for this GI, then checks again that it is gone;
     * any kill output or a surviving process fails the stop. No process found is only logged.
     */
    public void stopXtrabackupProcess(Configuration configuration) throws Exception {
        long xtrabackupPid = processService.getMysqlXtrabackupPid(configuration);
        if (xtrabackupPid > 0) {
            String killXtrabackupProcessCommand = GenericCommandBuilder.buildKillProcessCommand(String.valueOf(xtrabackupPid), null);
            String killXtrabackupProcessOutput = CommandLineExecutor.executeBashCommand(killXtrabackupProcessCommand, configuration.getGiStatus());
            if (StringUtils.isNotBlank(killXtrabackupProcessOutput)) {
                throw new AgentException(MessageFormat.format("Error during kill xtrabackupProcess. Command:\n{0}\nOutput:\n{1}\n ", killXtrabackupProcessCommand, killXtrabackupProcessOutput));
            }
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Xtrabackup process {0,number,#}" +
                            " running on {1} . Successfully killed.",
                    xtrabackupPid, configuration.getMountConfiguration().getTarget()));

            // pid check
            long xtrabackupPidRecheck = processService.getMysqlXtrabackupPid(configuration);
            if (xtrabackupPidRecheck > 0) {
                throw new AgentException(MessageFormat.format("Double check found still working process {1,number,#}." +
                                " Failed to stop xtrabackup running with PID {0,number,#}.",
                        xtrabackupPid, xtrabackupPidRecheck));
            } else {
                configuration.getGiStatus().addLogMessage(MessageFormat.format("Second check did not found xtrabackup process" +
                                " working on {0}. ",
                        configuration.getMountConfiguration().getTarget()));
            }
        } else {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("No xtrabackup process found running on {0} to stop.",
                    configuration.getMountConfiguration().getTarget()));
        }
    }


    /**
     * Grant the MySQL RDS 'os user' ownership and 750 permissions on the mount target directory.
     *
     * @param configuration details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     */
    public void grantMysqlRdsAccessToTargetDir(Configuration configuration) {
        // The MySQL OS user becomes owner of the whole mount target with mode 750, so mysqlbinlog
        // and mysqld running as that user can write there.
        grantAccessToDir(configuration.getMountConfiguration().getTarget(),
                configuration.getMysqlRdsParameters().getOsUser(),
                "750");
    }


    /**
     * @param targetPath  path as new directory
     * @param osUser      os user to be owner
     * @param permissions permissions to apply recursively
     */
    public void grantAccessToDir(String targetPath, String osUser, String permissions) {
        // Recursive chown to osUser as both owner and group, then recursive chmod: "chown -R
        // mysql:mysql /mnt/gi ; chmod -R 750 /mnt/gi". Any output, including a message from only
        // one of the two commands, fails the call.
        MessageFormat grantExecutionPermissionsFormat = new MessageFormat("chown -R {0}:{0} {1} ; chmod -R {2} {1}");
        String grantExecutionPermissionsOutput = CommandLineExecutor.executeCommandLine(grantExecutionPermissionsFormat
                .format(new Object[]{osUser, targetPath, permissions}));
        if (!StringUtils.isEmpty(grantExecutionPermissionsOutput)) {
            throw new AgentException(MessageFormat.format("Can not give permissions to ''{0}''. Command output: ''{1}'' ",
                    targetPath,
                    grantExecutionPermissionsOutput));
        }
    }


    /**
     * @param configuration details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     * @see #findFilesAndChangePermissions(Configuration, String)
     */
    public void grantAccessToMysqlFiles(Configuration configuration) {
        // Applies the permission commands to the directories and then the files under the mount
        // target; either one fails with an AgentException on any output.
        findDirectoriesAndChangePermissions(configuration, configuration.getMountConfiguration().getTarget());
        findFilesAndChangePermissions(configuration, configuration.getMountConfiguration().getTarget());
    }


    /**
     * Changes the permissions of the directories found under the given path.
     *
     * @param configuration details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     * @param path          path as parent directory
     * @see #findFilesAndChangePermissions(Configuration, String)
     */
    private static void findDirectoriesAndChangePermissions(Configuration configuration, String path) {
        // The command comes from GenericCommandBuilder; the find-based change prints nothing on
        // success, so any output is treated as an error.
        String changePermissionsCommand = GenericCommandBuilder.buildFindDirectoriesAndChangePermissionsCommand(path);
        String changePermissionsCommandOutput = CommandLineExecutor
                .executeCommandLine(changePermissionsCommand, configuration.getGiStatus());

        if (StringUtils.isNotEmpty(changePermissionsCommandOutput)) {
          throw new AgentException(MessageFormat.format("Error on change directories permissions. " +
                          "Command: ''{0}''. Command output: ''{1}'' ",
                  changePermissionsCommand,
                  changePermissionsCommandOutput));
        }
    }


    /**
     * Runs the command built by buildFindDirectoriesAndChangePermissionsCommand for the path and
     * fails on any output, like the directory variant.
     */
    private static void findFilesAndChangePermissions(Configuration configuration, String path) {
        String changePermissionsCommand = GenericCommandBuilder.buildFindDirectoriesAndChangePermissionsCommand(path);
        String changePermissionsCommandOutput = CommandLineExecutor.executeCommandLine(changePermissionsCommand, configuration.getGiStatus());
        if (StringUtils.isNotEmpty(changePermissionsCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on change directories permissions. Command: ''{0}''. Command output: ''{1}'' ", changePermissionsCommand, changePermissionsCommandOutput));
        }
    }


    /**
     * Returns all the binlogs after the given binlog
     *
     * @param binlogFilename to find binlogs after this
     * @param isInclusive    indicates whether it is required to include the given binlog
     * @return All the binlogs after the given binlog
     */
    public static List<String> getBinlogsAfter(List<String> binlogs, String binlogFilename, boolean isInclusive) {
        if (binlogs == null || binlogs.isEmpty()) {
            return Collections.emptyList();
        }
        // Example with [b.1, b.2, b.3]: "b.2" inclusive gives [b.2, b.3], exclusive gives [b.3],
        // "b.3" exclusive gives an empty list, and a name not in the list returns the same list
        // object unchanged.
        int index = binlogs.indexOf(binlogFilename);
        if (index == -1) {
            return binlogs;
        }
        int indexFrom = isInclusive ? index : index + 1;
        if (indexFrom >= binlogs.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(binlogs.subList(indexFrom, binlogs.size()));
    }


    /**
     * Kills the GI's mysqld, sending -9 for a force stop and the default signal otherwise, and
     * checks again after each wait. With a 5 s period and a 30 s limit it makes at most 6 rounds.
     * A process still alive at the end throws only when throwException is set; otherwise it is
     * logged as a warning.
     */
    private void findAndKillMysqlProcess(Configuration configuration, boolean isForceStop, boolean throwException) throws Exception {
        long mysqlInstancePid = processService.getMysqlInstancePid(configuration);
        if (mysqlInstancePid > 0) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Found MYSQL process {0,number,#} .", mysqlInstancePid));
            int mysqlStopExecution = 0;
            do {
                String killSignal = isForceStop ? "-9" : "";
                String killProcessCommandOutput = processService.killProcess(String.valueOf(mysqlInstancePid), configuration, killSignal);
                if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                    configuration.getGiStatus().addLogMessage(MessageFormat.format("Cannot kill MYSQL process. Command output: {0}", killProcessCommandOutput), "WARNING");
                } else {
                    configuration.getGiStatus().addLogMessage(MessageFormat.format("MYSQL process {0,number,#} for GI ID {1} was killed", mysqlInstancePid, configuration.getGiid()));
                }
                TimeUnit.SECONDS.sleep(mysqlWaitPeriodBetweenProcessCheckSec);
                mysqlStopExecution += mysqlWaitPeriodBetweenProcessCheckSec;
                mysqlInstancePid = processService.getMysqlInstancePid(configuration);
                if (mysqlInstancePid <= 0) {
                    configuration.getGiStatus().addLogMessage("An additional process check confirmed that the kill MYSQL command successfully stopped the process.");
                    break;
                } else {
                    configuration.getGiStatus().addLogMessage(MessageFormat.format("Kill MYSQL command fail to stop process with PID: {0,number,#}. GI mounted to {1} is still alive.", mysqlInstancePid, configuration.getMountConfiguration().getTarget()), "WARNING");
                }
            } while (mysqlStopExecution < mysqlStopTotalSecBeforeFail);
            if (mysqlInstancePid > 0) {
                String message = MessageFormat.format("Kill MYSQL command fail to stop process with PID: {0,number,#} in {1,number,#} seconds. GI mounted to {2} is still alive.", mysqlInstancePid, mysqlStopExecution, configuration.getMountConfiguration().getTarget());
                if (throwException) {
                    throw new AgentException(message);
                } else {
                    configuration.getGiStatus().addLogMessage(message, "WARNING");
                }
            }
        } else {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("MYSQL instance for GI ID {0} is not found in MYSQL processes.", configuration.getGiid()));
        }
    }


    /**
     * A force stop targets only pg_receivewal processes and interrupts them with -2; a normal stop
     * targets every process found for the GI and kills them with -9. Waits and limits reuse the
     * MySQL settings, and survivors throw only when throwException is set.
     */
    private void findAndKillPgProcess(Configuration configuration, boolean isForceStop, boolean throwException) throws Exception {
        String processName = isForceStop ? "pg_receivewal" : null;
        List<Long> pgGiPids = processService.getPgInstancePid(configuration, processName);
        if (!pgGiPids.isEmpty()) {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Found PostgreSQL Native GI process {0} .", StringUtils.join(pgGiPids, ", ")));
            int stopExecution = 0;
            do {
                String killSignal = isForceStop ? "-2" : "-9";
                for (Long pgGiPid : pgGiPids) {
                    String killProcessCommandOutput = processService.killProcess(String.valueOf(pgGiPid), configuration, killSignal, true);
                    if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                        configuration.getGiStatus().addLogMessage(MessageFormat.format("Cannot kill {0,number,#} process. Command output: {1}", pgGiPid, killProcessCommandOutput), "WARNING");
                    } else {
                        configuration.getGiStatus().addLogMessage(MessageFormat.format("Process {0,number,#} for GI ID {1} was killed", pgGiPid, configuration.getGiid()));
                    }
                }
                TimeUnit.SECONDS.sleep(mysqlWaitPeriodBetweenProcessCheckSec);
                stopExecution += mysqlWaitPeriodBetweenProcessCheckSec;
                // The PID list is fetched again each round, so processes that already exited are
                // not signalled again.
                pgGiPids = processService.getPgInstancePid(configuration, processName);
                if (pgGiPids.isEmpty()) {
                    configuration.getGiStatus().addLogMessage("An additional process check confirmed that the kill PostgreSQL Native GI command successfully stopped the process.");
                    break;
                } else {
                    for (Long pgGiPid : pgGiPids) {
                        configuration.getGiStatus().addLogMessage(MessageFormat.format("Kill command fail to stop process with PID: {0,number,#}. GI mounted to {1} is still alive.", pgGiPid, configuration.getMountConfiguration().getTarget()), "WARNING");
                    }
                }
            } while (stopExecution < mysqlStopTotalSecBeforeFail);
            if (!pgGiPids.isEmpty()) {
                String message = MessageFormat.format("Kill PostgreSQL Native GI command fail to stop process with PID: {0} in {1,number,#} seconds. GI mounted to {2} is still alive.", StringUtils.join(pgGiPids, ", "), stopExecution, configuration.getMountConfiguration().getTarget());
                if (throwException) {
                    throw new AgentException(message);
                } else {
                    configuration.getGiStatus().addLogMessage(message, "WARNING");
                }
            }
        } else {
            configuration.getGiStatus().addLogMessage(MessageFormat.format("PostgreSQL Native GI instance for GI ID {0} is not found in GI processes by mount path {1}.", configuration.getGiid(), configuration.getMountConfiguration().getTarget()));
        }
    }


    /**
     * Starts a PostgreSQL native GI run in the background. An initial load builds a standby copy
     * of the source with pg_basebackup and a replication slot; a refresh streams the WAL produced
     * since then into the standby. Both end by cleaning archived WAL that the slot no longer
     * needs.
     */
    public GIID startPostgresNativeBackupCreationOrUpdate(Configuration configuration) {

        giOperations.put(configuration.getGiid(), configuration);
        configuration.setGiStatus(new GIStatus()
                .setStatus(Status.IN_PROGRESS)
                .setCreation(new Date())
        );

        MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();
        status.addLogMessage(MessageFormat.format("GI Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", "")));
        status.setPercent(1).updateDetails(configuration);
        executor.execute(() -> {
            try {
                List<String> allMountPoints = fileSystemService.getAllMountedPoints();
                // Spaces around the target keep "/mnt/gi" from matching a mount line for
                // "/mnt/gi2". An existing mount is reused, and only a missing one is mounted with
                // the fresh-mount routine.
                if (allMountPoints.stream().noneMatch(s -> s.contains(" " + mountConfiguration.getTarget() + " "))) {
                    mountZfsNetworkDiskAndCheckWritePermission(mountConfiguration, status, false, VolumeType.valueOf(configuration.getVolumeType()));
                    grantAccessToMainPoolDir(status);
                    status.addLogMessage(MessageFormat.format("The target directory was not found in the list of mounted directories and mounted as ''{0}''.", mountConfiguration.getTarget()));
                } else {
                    status.addLogMessage(MessageFormat.format("The target directory was found in the list of mounted directories and reused as ''{0}''.", mountConfiguration.getTarget()));
                }
                status.setPercent(10).updateDetails(configuration);
                DbVersionRequest dbVersionRequest = new DbVersionRequest();
                dbVersionRequest.setOsUser(osUser);
                dbVersionRequest.setDbHome(pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath());
                String pgVersionFull = databaseService.getPgVersion(dbVersionRequest);
                String pgVersionMajor = Utils.getMajorVersion(pgVersionFull);
                status.addLogMessage(MessageFormat.format("The PostgreSQL version is discovered as ''{0}'', the major version is ''{1}''.", pgVersionFull, pgVersionMajor)).setPercent(20).updateDetails(configuration);

                // Paths depend on the major version: target /mnt/gi with major 16 gives
                // /mnt/gi/16/data, its postgresql.conf, log/postgresql.log and archives, while
                // tablespaces go to /mnt/gi/tablespace.
                String dataPath = MessageFormat.format("{0}/{1}/data", mountConfiguration.getTarget(), pgVersionMajor);
                String tablespacePath = MessageFormat.format("{0}/tablespace", mountConfiguration.getTarget());
                String postgresqlConfPath = MessageFormat.format("{0}/{1}/data/postgresql.conf", mountConfiguration.getTarget(), pgVersionMajor);
                String postgresqlLogPath = MessageFormat.format("{0}/{1}/data/log/postgresql.log", mountConfiguration.getTarget(), pgVersionMajor);
                String archivesPath = MessageFormat.format("{0}/{1}/data/archives", mountConfiguration.getTarget(), pgVersionMajor);
                boolean ifFailedSlotDropIsRequired = false;
                boolean isCreate = isPgNativeInitialRefresh(configuration);
                if (isCreate) {
                    try {

                        status.addLogMessage("Start PostgreSQL Native Backup Initial Load");
                        processService.createDirectory(dataPath, false);
                        // Mode 750 and ownership by the staging OS user are set before
                        // pg_basebackup writes into the folder, since the staging server runs as
                        // that user.
                        grantAccessToDir(dataPath, osUser, "750");
                        status.addLogMessage("Created " + dataPath + " directory");

                        // A leftover slot on the source makes the load fail here, before anything
                        // is copied, because pg_basebackup -C below creates that slot itself.
                        verifyPgMasterSlotDoesNotExists(configuration);
                        status.addLogMessage("Clear slot on source server executed successfully.");
                        status.setPercent(30).updateDetails(configuration);

                        String tablespaceMapping = "";
                        Map<String, String> externalTablespaces = getExternalTablespaces(configuration, tablespacePath);
                        if (!externalTablespaces.isEmpty()) {
                            createDirectoriesForExternalTablespaces(externalTablespaces, osUser);
                            tablespaceMapping = generateMappingForExternalTablespaces(externalTablespaces);
                        }

                        // From here on the slot may exist on the source, so a failure drops it
                        // again and does not leave it holding WAL there.
                        ifFailedSlotDropIsRequired = true;
                        // --wal-method=stream with -C creates the slot and streams WAL during the
                        // copy, --checkpoint=fast starts at once, and -P reports progress. The
                        // password goes into PGPASSWORD quoted for the bash wrapper, and each line
                        // of output is logged as it arrives.
                        String createFullBackupCommand = MessageFormat.format("export PGPASSWORD={0} && {1}/bin/pg_basebackup -h {2} -p {3,number,#} -U {4} -D \"{5}\" "
                                        + " --wal-method=stream --slot=\"valnetra\" --label=valnetra_full_bck"
                                        + " --checkpoint=fast {6} -C -P",
                                GenericCommandBuilder.quoteForBashExecuteAsUser(pgNativeBackupParameters.getSourceDbParameters().getDbPassword()),
                                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                                pgNativeBackupParameters.getSourceDbParameters().getDbUser(),
                                dataPath,
                                tablespaceMapping);
                        String createFullBackupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, createFullBackupCommand);
                        String createFullBackupCommandOutput = CommandLineExecutor.executeCommandLineWithEachLineLogging(createFullBackupCommandAsUser, true, status);
                        List<String> createFullBackupErrorLines = processService.getAnyErrorLines(createFullBackupCommandOutput, null);
                        if (!createFullBackupErrorLines.isEmpty()) {
                            String msg = MessageFormat.format("pg_basebackup execution errors: {0}", StringUtils.join(createFullBackupErrorLines, "; "));
                            logger.error(msg);
                            throw new AgentException(msg);
                        }
                        status.addLogMessage("Postgres create full backup executed successfully.");
                        status.setPercent(50).updateDetails(configuration);

                        // recovery.signal and standby.signal make the copied server start as a
                        // standby that keeps replaying WAL instead of opening for writes.
                        processService.createEmptyFileAsOsUser(dataPath, "recovery.signal", osUser, status);
                        processService.createEmptyFileAsOsUser(dataPath, "standby.signal", osUser, status);

                        processService.createDirectory(archivesPath, false);
                        grantAccessToDir(archivesPath, osUser, "750");
                        status.addLogMessage("Created " + archivesPath + " directory").updateDetails(configuration);
                        // The configuration is rewritten for the staging instance with the archive
                        // folder as its WAL source, and the resulting file is copied into the GI
                        // log.
                        DBUtils.replacePgNativePostgresqlValues(postgresqlConfPath, archivesPath, configuration);
                        status.addLogMessage("Postgres configuration file content after the changes:\n" + FileUtils.readFileToString(new File(postgresqlConfPath), Charsets.UTF_8)).setPercent(60).updateDetails(configuration);

                        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
                        String pgCtlShellOutputFileAbsolutePath = MessageFormat.format("{0}/pg_ctl_start.log", dataPath);
                        // pg_ctl writes its own output to pg_ctl_start.log; both the shell output
                        // and that file are scanned for errors.
                        String controlIntermediateInstanceCommand = MessageFormat.format("{0}/bin/pg_ctl -D {1} -l {2} start", pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(), dataPath, pgCtlShellOutputFileAbsolutePath);
                        String controlIntermediateInstanceCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, controlIntermediateInstanceCommand);
                        String controlIntermediateInstanceCommandOutput = CommandLineExecutor.executeBashCommand(controlIntermediateInstanceCommandAsUser, true, status);
                        status.addLogMessage(MessageFormat.format("Staging database pg_ctl shell output:\n{0}", controlIntermediateInstanceCommandOutput));
                        List<String> controlIntermediateInstanceErrorLines = processService.getAnyErrorLines(controlIntermediateInstanceCommandOutput, null);
                        if (!controlIntermediateInstanceErrorLines.isEmpty()) {
                            String msg = MessageFormat.format("start staging instance execution errors: {0}", StringUtils.join(controlIntermediateInstanceErrorLines, "; "));
                            logger.error(msg);
                            throw new AgentException(msg);
                        }
                        String pgCtlLogContent = FileUtils.readFileToString(new File(pgCtlShellOutputFileAbsolutePath), StandardCharsets.UTF_8);
                        status.addLogMessage(MessageFormat.format("Staging database pg_ctl log file content:\n{0}", pgCtlLogContent));
                        List<String> pgCtlLogErrorLines = processService.getAnyErrorLines(pgCtlLogContent, null);
                        if (!pgCtlLogErrorLines.isEmpty()) {
                            String msg = MessageFormat.format("start staging instance execution errors: {0}", StringUtils.join(pgCtlLogErrorLines, "; "));
                            logger.error(msg);
                            throw new AgentException(msg);
                        }

                        String logFileContent = "";
                        try {
                            logFileContent = FileUtils.readFileToString(new File(postgresqlLogPath), Charsets.UTF_8);
                        } catch (IOException e) {
                            throw new AgentException(MessageFormat.format("No log file has been created yet, expected location: {0}", postgresqlLogPath));
                        }
                        if (!StringUtils.isNotBlank(logFileContent)) {
                            throw new AgentException(MessageFormat.format("No content in log file : {0}", postgresqlLogPath));
                        }

                        // The server log must hold a start-up success marker; an absent, empty or
                        // marker-less log fails the load.
                        List<String> logSuccessLines = processService.getPostgresIntermediateDbStartupSuccessLines(logFileContent);
                        if (logSuccessLines.isEmpty()) {
                            throw new AgentException("Success marker have not yet been found. Log file content :\n" + logFileContent);
                        }

                        status.addLogMessage(MessageFormat.format("Start staging database is completed successfully in {0}. Startup log:\n{1}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), logFileContent)).setPercent(70).updateDetails(configuration);

                        syncSourceWalFilesToTarget(dataPath, configuration);

                        // The flag file holds the creation time in epoch seconds (1700000000123 ms
                        // is written as "1700000000") and is written last, so its presence marks a
                        // finished initial load for isPgNativeInitialRefresh.
                        File flagFile = new File(configuration.getMountConfiguration().getTarget(), "pg_gi_native_backup.creation_time");
                        FileUtils.writeStringToFile(flagFile, String.valueOf(System.currentTimeMillis() / 1000L), StandardCharsets.UTF_8);
                        status.addLogMessage(MessageFormat.format("Flag file ''{0}'' created", flagFile.getAbsolutePath()));
                        status.setPercent(100).setStatus(Status.UP);
                    } catch (Exception e) {
                        String msg = MessageFormat.format("Error during PostgreSQL Native Backup Golden Image Initial Load. Exception message: {0}\nException stackTrace:\n{1}", e.getMessage(), ExceptionUtils.getStackTrace(e));
                        logger.error(msg, e);
                        status.addLogMessage(msg, "ERROR");
                        // The slot is dropped only when pg_basebackup may already have created it;
                        // drop errors are logged and the load still ends in ERROR.
                        if (ifFailedSlotDropIsRequired) {
                            try {
                                dropPgMasterSlot(configuration, false);
                            } catch (Exception ex) {
                                status.addLogMessage("Error during drop Master Slot: " + ex.getMessage(), "ERROR");
                            }
                        }
                        status.setStatus(Status.ERROR);
                    }
                } else {//Update
                    try {
                        status.addLogMessage("Start PostgreSQL Native Backup Incremental Refresh");
                        // The staging standby must answer the health query before any WAL is
                        // fetched; the text it returns becomes the error message.
                        String stagingInstanceErrors = isStagingInstanceHealthy(configuration);
                        if (StringUtils.isNotBlank(stagingInstanceErrors)) {
                            throw new AgentException(stagingInstanceErrors);
                        }
                        throwErrorIfOperationIsCancelled(configuration);
                        syncSourceWalFilesToTarget(dataPath, configuration);
                        status.setPercent(100).setStatus(Status.UP);
                    } catch (Exception e) {
                        // A failure after a force stop is reported as STOPPED, since
                        // throwErrorIfOperationIsCancelled throws on purpose once the flag is set.
                        if (configuration.getGiStatus().isForceStop()) {
                            String msg = "PostgreSQL Native Backup Golden Image Incremental Refresh was stopped by force stop request.";
                            logger.info(msg);
                            status.addLogMessage(msg);
                            status.setStatus(Status.STOPPED);
                        } else {
                            String msg = MessageFormat.format("Error during PostgreSQL Native Backup Golden Image Incremental Refresh. Exception message: {0}\nException stackTrace:\n{1}", e.getMessage(), ExceptionUtils.getStackTrace(e));
                            logger.error(msg, e);
                            status.addLogMessage(msg, "ERROR");
                            status.setStatus(Status.ERROR);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error during PostgreSQL Native Backup Golden Image creation occurred", e);
                status.addLogMessage("Exception message: " + e.getMessage() + "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR");
                status.setStatus(Status.ERROR);
            } finally {
                status.updateDetails(configuration);
            }
        });
        return new GIID(configuration.getGiid());
    }


    /**
     * Returns null when the staging standby is healthy, otherwise the error text. A healthy answer
     * has three "|"-separated parts, such as "<time> | 0/3000060 | t": a non-blank time, an LSN
     * containing "/", and "t" for in recovery.
     */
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
            // Any other number of parts, including an answer without "|", is reported as malformed
            // with the raw text.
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


    /**
     * Switches WAL, drops the source replication slot and runs a checkpoint in one psql session. A
     * "does not exist" error is removed from the error lines, so dropping a missing slot passes;
     * other errors throw only when failOnErrors is true.
     */
    private void dropPgMasterSlot(Configuration configuration, boolean failOnErrors) throws IOException, InterruptedException {
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();
        // The quoted heredoc marker ('SQL' after MessageFormat reduces ''SQL'') stops bash from
        // expanding anything inside the SQL text.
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


    /**
     * Runs the slot query with -t, which prints rows only. Any output is fatal: either it holds
     * error lines, or it is the row of an existing slot.
     */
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


    /**
     * Maps each source tablespace location to a folder under tablespacePath: "16401 | ts1 |
     * /data/ts1" with tablespacePath "/mnt/gi/tablespace" gives "/data/ts1" ->
     * "/mnt/gi/tablespace/data/ts1". Lines with fewer than three columns are skipped, and two
     * tablespaces with the same location make Collectors.toMap throw IllegalStateException.
     */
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


    /**
     * Each mapped folder is created and given to the staging OS user with mode 700.
     */
    private void createDirectoriesForExternalTablespaces(Map<String, String> externalTablespaces, String osUser) {
        for (Map.Entry<String, String> tablespace : externalTablespaces.entrySet()) {
            processService.createDirectory(tablespace.getValue(), false);
            grantAccessToDir(tablespace.getValue(), osUser, "700");
        }
    }


    /**
     * One option per tablespace, for example
     * --tablespace-mapping="/data/ts1"="/mnt/gi/tablespace/data/ts1", appended to the
     * pg_basebackup command; the map's iteration order decides the option order.
     */
    private String generateMappingForExternalTablespaces(Map<String, String> externalTablespaces) {
        StringBuilder tablespaceMapping = new StringBuilder();
        for (Map.Entry<String, String> tablespace : externalTablespaces.entrySet()) {
            tablespaceMapping.append(MessageFormat.format(" --tablespace-mapping=\"{0}\"=\"{1}\"", tablespace.getKey(), tablespace.getValue()));
        }
        return tablespaceMapping.toString();
    }


    /**
     * Order on the source: CHECKPOINT, two WAL switches, CHECKPOINT, then the current LSN as the
     * end point. The WAL up to that LSN is fetched through the slot, the method waits until the
     * standby stops advancing, and archives no longer needed are removed. Between steps a force
     * stop aborts through throwErrorIfOperationIsCancelled.
     */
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

        cleanArchiveDirectory(configuration, dataPath);
    }


    /**
     * pg_receivewal writes into <data>/archives through the slot and exits at --endpos; --no-loop
     * exits on connection loss instead of retrying, and -w never prompts for a password, which
     * comes from PGPASSWORD.
     */
    private void synchronizeWalFiles(Configuration configuration, String dataPath, String sourceServerLsn) {
        PgNativeBackupParameters pgNativeBackupParameters = configuration.getPgNativeBackupParameters();
        String osUser = pgNativeBackupParameters.getStagingDbParameters().getOsUser();
        GIStatus status = configuration.getGiStatus();
        String receiveWalCommand = MessageFormat.format("export PGPASSWORD={0} && {1}/bin/pg_receivewal -h {2} -p {3,number,#} -U {4} -D \"{5}/archives\" --slot=\"valnetra\" --endpos=\"{6}\" --no-loop -w -v",
                GenericCommandBuilder.quoteForBashExecuteAsUser(pgNativeBackupParameters.getSourceDbParameters().getDbPassword()),
                pgNativeBackupParameters.getStagingDbParameters().getSqlBinariesPath(),
                pgNativeBackupParameters.getSourceDbParameters().getHost(),
                pgNativeBackupParameters.getSourceDbParameters().getPort(),
                pgNativeBackupParameters.getSourceDbParameters().getDbUser(),
                dataPath, sourceServerLsn);

        String receiveWalCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, receiveWalCommand);
        String receiveWalCommandOutput = CommandLineExecutor.executeCommandLineWithEachLineLogging(receiveWalCommandAsUser, false, status);

        List<String> receiveWalErrorLines = processService.getAnyErrorLines(receiveWalCommandOutput, null);
        if (!receiveWalErrorLines.isEmpty()) {
            String msg = MessageFormat.format("pg_receivewal synchronize WAL files from source to target execution errors: {0}", StringUtils.join(receiveWalErrorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }

        status
                .addLogMessage("Postgres synchronize WAL files from source to target executed successfully.")
                .setPercent(90)
                .updateDetails(configuration);
    }


    /**
     * Asks the source for the WAL file containing the slot's restart_lsn, the oldest one still
     * needed, and lets pg_archivecleanup delete older files from the archive folder. A blank
     * answer, for example when the slot is missing, only logs a warning.
     */
    private void cleanArchiveDirectory(Configuration configuration, String dataPath) throws IOException, InterruptedException {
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
                    GenericCommandBuilder.quoteForBashExecuteAsUser(pgNativeBackupParameters.getSourceDbParameters().getDbPassword()),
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


    /**
     * Polls the standby's replay LSN until it has stayed unchanged for
     * postgresRecoverySuccessfulAttempts readings in a row. With 3 that is at least four queries,
     * since the first reading always differs from the initial null. A force stop or a query
     * failure ends the wait with an AgentException.
     */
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


    /**
     * Runs one SQL statement through psql as the OS user and returns the trimmed output; any error
     * line throws, with the password masked in the logged command.
     */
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


    /**
     * Called between long PostgreSQL steps so a force stop, which only sets the flag, ends the
     * running operation at the next step.
     */
    void throwErrorIfOperationIsCancelled(Configuration configuration) {
        if (configuration.getGiStatus().isForceStop()) {
            throw new AgentException("Operation stopped because of forceStop GI income request.");
        }
    }


    /**
     * On Windows, copies the SqlServer module check script into the current working directory,
     * runs it and deletes it again. A failure is rethrown as RuntimeException; on other systems
     * the check is only logged as not needed.
     */
    public void installSqlServerModuleIfNeeded() {
        if (SystemUtils.IS_OS_WINDOWS) {
            logger.info("The Windows operating system was detected. Checking if the SqlServer module needs to be updated...");
            File installSqlServerModuleScript = null;
            try {
                String rootDir = new File(".").getCanonicalPath();
                installSqlServerModuleScript = processService.copyResourceFile("mssql/install_SqlServer_module.ps1", rootDir, "install_SqlServer_module.ps1");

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
