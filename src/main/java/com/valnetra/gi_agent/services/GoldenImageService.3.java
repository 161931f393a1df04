package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.AgentApp;
import com.valnetra.gi_agent.aws.AwsService;
import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.GIID;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.valnetra.gi_agent.model.MssqlDbStructureInfo;
import com.valnetra.gi_agent.model.MssqlRdsParameters;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.model.representation.StorageTypeEnum;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs MSSQL golden image operations (initial load, auto sync) and the mount handling around them.
 * Long operations run on a shared 20-thread pool; extra tasks wait in the pool's queue.
 */
public class GoldenImageService {


    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final AwsService awsService;


    private static final Map<String, Object> dbStructureLocks = new ConcurrentHashMap<>();

    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(20);


    private void initialLoadForNativeSource(MssqlConfiguration configuration,
                                            Path scriptsDirectoryPath,
                                            String volumePath) throws IOException {

        String originalDbName = configuration.getMssqlSambaConfiguration().getDbName();
        String sourceDbName = StringUtils.isNotBlank(configuration.getMssqlSambaConfiguration().getSourceDbName()) ? configuration.getMssqlSambaConfiguration().getSourceDbName() : originalDbName;
        String instanceName = Constants.getFullInstanceName(configuration);
        String dbInfo = queryMsSqlDbInfo(sourceDbName, instanceName);
        // Initial load needs the target name to be free. Auto sync makes the opposite check and
        // needs the database to exist.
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
        // Base64 output has no quotes or spaces, so the password goes unquoted and skips
        // quotePsSingle. The script has to decode it with the same charset as the platform-default
        // getBytes. Null gives an empty argument; a blank but non-null password is still encoded
        // here.
        String encodedBackupPassword = backupPassword == null ? "" : Base64.getEncoder().encodeToString(backupPassword.getBytes());
        String isLocalBackupFolder = Boolean.TRUE.equals(configuration.getMssqlSambaConfiguration().getIsLocalBackupFolder()) ? "1" : "0";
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
        if (!processService.getPowerShellErrorLines(initialLoadOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on MSSQL initial load command output: ''{0}'' ", initialLoadOutput));
        }

        // MessageFormat turns '' into one apostrophe, giving "There's no Full Backup for database
        // with name X". This must match the script's output text exactly, because the script
        // reports this case as ordinary output and the error-line check above does not catch it.
        String msg = MessageFormat.format("There''s no Full Backup for database with name {0}",originalDbName);

        if (initialLoadOutput.contains(msg)){
            throw new AgentException(msg);
        }
        saveDbInfoToFile(configuration, volumePath);
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("MSSQL initial load scripts executed successfully."));
    }

    private void saveDbInfoToFile(MssqlConfiguration configuration, String volumePath) throws IOException {
        // The structure file is written only for iSCSI volumes; any other storage type just logs
        // that the step was skipped.
        if (StorageTypeEnum.ISCSI.name().equals(configuration.getMountConfiguration().getStorageType()) && StringUtils.isNotBlank(configuration.getMountConfiguration().getStorageType())) {
            String dbName;
            if (configuration.getVolumeType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())) {
                dbName = configuration.getMssqlIntermediateDbConfiguration().getDbName();
            } else if (configuration.getVolumeType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
                dbName = StringUtils.isNotBlank(configuration.getMssqlIntermediateDbConfiguration().getSourceDbName()) ? configuration.getMssqlIntermediateDbConfiguration().getSourceDbName() : configuration.getMssqlIntermediateDbConfiguration().getDbName();
            } else {
                dbName = StringUtils.isNotBlank(configuration.getMssqlSambaConfiguration().getSourceDbName()) ? configuration.getMssqlSambaConfiguration().getSourceDbName() : configuration.getMssqlSambaConfiguration().getDbName();
            }

            String instanceName = Constants.getFullInstanceName(configuration);
            String dbStructureQuery = MessageFormat.format("SELECT fg.name fileGroupName,fg.data_space_id fileGroupID,fg.type_desc fileGroupDescription,df.file_id fileID,df.name fileLogicalName,df.physical_name filePhysicalName,df.type_desc fileDescription\n" +
                    " FROM [{0}].sys.filegroups fg\n" +
                    " FULL JOIN [{0}].sys.database_files df ON fg.data_space_id=df.data_space_id\n" +
                    " ORDER BY fg.data_space_id,df.file_id", dbName == null ? null : dbName.replace("]", "]]"));
            String dbStructureCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"{1}\"\"", escapePsDouble(instanceName), escapePsDouble(dbStructureQuery));
            String dbStructureOutput = CommandLineExecutor.executeCommandLine(dbStructureCommand);
            if (!processService.getPowerShellErrorLines(dbStructureOutput).isEmpty()) {
                throw new AgentException(MessageFormat.format("Error on MSSQL query to retrieve the information about Filegroups and files of GI database: ''{0}'' ", dbStructureOutput));
            }
            List<MssqlDbStructureInfo> mssqlDbStructureInfo = parseMssqlDbStructureInfo(dbStructureOutput);

            // Synchronize on a lock object that is unique for each volumePath
            Object lock = dbStructureLocks.computeIfAbsent(volumePath, k -> new Object());

            File dbStructureFile = new File(volumePath, "DbStructure.json");
            synchronized (lock) {
                // FileOutputStream truncates any earlier DbStructure.json. The lock keeps two
                // writers on one volume from interleaving, and force(true) pushes both data and
                // metadata to disk before the lock is released.
                try (FileOutputStream fos = new FileOutputStream(dbStructureFile);
                     FileChannel channel = fos.getChannel()) {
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


    public GIID mssqlAutoSync(MssqlConfiguration configuration) {
        logger.info("mssqlAutoSync start {}", configuration);
        // Registration and the IN_PROGRESS status happen before the task is queued, so a caller
        // polling by GI id sees the operation at once. A repeated GI id replaces the earlier
        // entry.
        giOperations.put(configuration.getGiid(), configuration);
        configuration.setGiStatus(new GIStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date()));
        List<String> logs = configuration.getGiStatus().getLogs();
        // Strips the first and last character of the version's string form. A one-character value
        // becomes empty.
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("GI Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));
        logs.add(Utils.currentTimestampBlock("Start MSSQL auto sync procedure."));
        // The method returns the GI id right away; success or failure is reported only through the
        // GI status.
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
                String dbInfo = queryMsSqlDbInfo(dbName, instanceName);
                if (StringUtils.isBlank(dbInfo)) {
                    throw new AgentException(MessageFormat.format("Database ''{0}'' does not exist", dbName));
                }
                MountConfiguration mountConfiguration = configuration.getMountConfiguration();
                String volumePath;
                if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) && StringUtils.isNotBlank(mountConfiguration.getStorageType())) {
                    String mountDrive = processService.getDriveLetterByIqn(mountConfiguration.getIqn(), new GIStatus().setStatus(Status.IN_PROGRESS), scriptsDirectoryPath);
                    // An iSCSI volume is reached through the drive letter found by its IQN, so E
                    // becomes E:\. Other storage uses the built source path. Both end in a
                    // backslash for the scripts.
                    volumePath = mountDrive + ":\\";
                } else {
                    volumePath = mountConfiguration.buildSource() + "\\";
                }

                String autoSyncOutput = "";
                if (configuration.getVolumeType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())) {
                    autoSyncOutput = mssqlAutoSyncForForRdsSource(configuration, scriptsDirectoryPath, volumePath);
                } else {
                    autoSyncOutput = mssqlAutoSyncForNativeSource(configuration, scriptsDirectoryPath, volumePath, instanceName);
                }

                // Runs after the sync so DbStructure.json reflects the database files as they are
                // after the restore.
                saveDbInfoToFile(configuration, volumePath);
                logs.add(Utils.currentTimestampBlock(String.format("MSSQL auto sync scripts executed successfully.%s", StringUtils.isNotBlank(autoSyncOutput) ? " Script output: " + autoSyncOutput : "")));
                configuration.getGiStatus().setStatus(Status.UP);
                logger.info("mssqlAutoSync for GI ID {} finished:\n\r{}", configuration.getGiid(), autoSyncOutput);
            } catch (Exception e) {
                logger.error("Error during MSSQL auto sync for GI " + configuration.getGiid(), e);
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() + "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
                configuration.getGiStatus().setStatus(Status.ERROR);
            } finally {
                // Runs on success and on failure, so the stored details always match the final
                // status.
                configuration.getGiStatus().updateDetails(configuration);
            }
        });

        return new GIID(configuration.getGiid());
    }

    private String mssqlAutoSyncForForRdsSource(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath) throws SQLException, IOException {
        MssqlRdsParameters rdsParameters = configuration.getMssqlRdsParameters();
        // Clears the bucket and local mount before the backup, so the restore sees only files from
        // this run.
        deleteAllFilesFromS3AndLocalFS(configuration);

        String rdsStartingLsn;
        String incrementalBackupLog = "";
        // The RDS connection is closed as soon as the backup completes and before the restore
        // starts.
        try (Connection rdsConnection = DBUtils.openConnectionToRdsMssql(rdsParameters.getEndpoint(), rdsParameters.getPort(), configuration.getMssqlRdsParameters().getDatabaseName(), rdsParameters.getUser(), rdsParameters.getPassword())) {
            rdsStartingLsn = mssqlTakeIncrementalBackupAndWaitForCompletion(configuration, rdsConnection);
        }

        // A blank LSN means there was no log backup to apply. The restore and the second clean-up
        // are skipped, the skip message is returned, and the status still ends UP.
        if (StringUtils.isNotBlank(rdsStartingLsn)){
            mssqlIncrementalBackupRestoreAndWaitForCompletion(configuration,scriptsDirectoryPath, volumePath);
            deleteAllFilesFromS3AndLocalFS(configuration);
        } else {
            incrementalBackupLog = "Skip the current update because backup logs were not found.";
        }

        return incrementalBackupLog;
    }

    private void deleteAllFilesFromS3AndLocalFS(MssqlConfiguration configuration) throws IOException {
        awsService.removeObjectsFromBucket(configuration.getAwsParameters());
        FileUtils.deleteDirectory(Paths.get(configuration.getAwsParameters().getS3LocalMountPath()).toFile());
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Clean-up of S3 and local folder successfully completed"));
    }


    private String mssqlAutoSyncForNativeSource(MssqlConfiguration configuration, Path scriptsDirectoryPath, String volumePath, String instanceName) {

        String dbName = configuration.getMssqlSambaConfiguration().getDbName();
        String sourceDbName = StringUtils.isNotBlank(configuration.getMssqlSambaConfiguration().getSourceDbName()) ? configuration.getMssqlSambaConfiguration().getSourceDbName() : dbName;
        String sharedBackupLocation = configuration.getMssqlSambaConfiguration().getBackupPath();
        String backupLogin = configuration.getMssqlSambaConfiguration().getBackupLogin();
        String backupPassword = configuration.getMssqlSambaConfiguration().getBackupPassword();
        // Unlike the initial load, a blank password is sent as an empty argument here instead of
        // being encoded.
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

        // Percent becomes 100 only when the script reports a processed log restore; otherwise it
        // keeps its previous value.
        if (autoSyncOutput.contains("RESTORE LOG successfully processed")) {
            configuration.getGiStatus().setPercent(100);
        }

        return autoSyncOutput;
    }

    private static String queryMsSqlDbInfo(String dbName, String instanceName) throws AgentException {
        // Apostrophes in the name are doubled for the T-SQL literal before the PowerShell
        // escaping; escapePsDouble leaves apostrophes alone, so it cannot undo the doubling.
        // state=0 matches only ONLINE databases, so a blank result means no online database of
        // that name.
        String dbNameCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"SELECT * FROM sys.databases WHERE name=''{1}'' AND state=0 \"\"", escapePsDouble(instanceName), escapePsDouble(dbName == null ? null : dbName.replace("'", "''")));
        return CommandLineExecutor.executeCommandLine(dbNameCommand);
    }

    private static String quotePsSingle(String value) {
        // Doubles every character PowerShell accepts as a single quote (the ASCII apostrophe and
        // the typographic variants U+2018 to U+201B), so the value stays literal inside the '...'
        // wrapping the command builds around it; O'Brien becomes O''Brien. Null stays null.
        return value == null ? null : value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    }

    private static String escapePsDouble(String value) {
        // Prefixes backtick, $, " and the typographic double quotes with a backtick, PowerShell's
        // escape character, so that inside a double-quoted argument they stay literal and $ starts
        // no variable expansion; a$b becomes a`$b. Null stays null.
        return value == null ? null : value.replaceAll("[`$\"\u201C\u201D\u201E]", "`$0");
    }

    /**
     * First tries a plain unmount and verifies it. On any failure, it kills processes holding
     * files on the mount (except on AIX) and tries the unmount once more. A second failure
     * propagates to the caller, and that retry is not followed by the recheck.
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
     * An existing mount is removed first, so the new mount always uses the given configuration.
     * Throws AgentException if the drive is still not mounted afterwards, then checks that the
     * target is writable.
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
        if (mountedFilesystemSecondCheck == null) throw new AgentException("Drive not mounted!");
        status.getLogs().add(Utils.currentTimestampBlock("Drive mounted as: " + mountedFilesystemSecondCheck));
        fileSystemService.checkTargetDirectoryWritePermission(mountConfiguration.getTarget(), status.getLogs());
        status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " mounted successfully. Local path: " + mountConfiguration.getTarget() + " "));
    }

    /**
     * Reuses an existing mount as is and mounts only when none is found. Either way the mount is
     * checked again, and AgentException is thrown if it is absent.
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

}
