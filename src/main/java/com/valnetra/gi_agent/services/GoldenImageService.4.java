package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.DatabaseConfiguration;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.model.representation.StorageTypeEnum;
import com.valnetra.gi_agent.utils.Utils;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs mount, stop and force-stop work for GI operations. Both maps are keyed by giid, and
 * background force stops run on a fixed pool.
 */
public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(com.valnetra.gi_agent.services.GoldenImageService.class);

    private final int attemptsToUnmount;

    private final int waitPeriodBeforeRetryUnmountSec;

    private final int waitPeriodBeforeForceStopSec;

    private final FileSystemService fileSystemService;

    private final ProcessService processService;

    private final DatabaseService databaseService;

    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<String, BaseConfiguration>();

    private final Map<String, BaseConfiguration> forceStopOperations = new ConcurrentHashMap<>();

    /**
     * With 20 threads, further force-stop tasks wait in the pool's queue until a thread is free.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * Only valid for RDS_ORA_GI_RMAN; other types throw. A refresh is detected by rds_info.json in
     * the mount target. It also appends a log line to the configuration's status.
     */
    public boolean isRdsRefresh(Configuration configuration) {
        if(!VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType())){
            throw new AgentException(MessageFormat.format("This feature can not be used for ''{0}'' type, only for ''{1}'' type.",
                configuration.getVolumeType(), VolumeType.RDS_ORA_GI_RMAN.name()));
        }

        final String targetPath = configuration.getMountConfiguration().getTarget();
        // listFiles returns null when the target is missing, not a directory or unreadable. That
        // case counts as "no flag file", that is, not a refresh.
        File[] rdsInfoFiles = new File(targetPath).listFiles((FileFilter) new WildcardFileFilter("rds_info.json"));
        if (rdsInfoFiles == null || rdsInfoFiles.length == 0) {
            return false;
        }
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
     * Opposite sense to isRdsRefresh: this returns true when the flag file is absent, meaning an
     * initial load. When the file is present, the run is incremental and this returns false.
     */
    public boolean isPgNativeInitialRefresh(Configuration configuration) {
        if(!VolumeType.PG_GI_NATIVE_BACKUP.name().equals(configuration.getVolumeType())){
            throw new AgentException(MessageFormat.format("This feature can not be used for ''{0}'' type, only for ''{1}'' type.",
                configuration.getVolumeType(), VolumeType.PG_GI_NATIVE_BACKUP.name()));
        }

        final String targetPath = configuration.getMountConfiguration().getTarget();
        // A null result from a missing or unreadable target counts as an absent flag file, so the
        // run is treated as an initial load.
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
        File rdsFlagFile = pgNativeFlagFile[0];
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format(
            "The current execution is defined as a ''Incremental Refresh'', because the flag file is present ''{0}'', and the file system is mounted to ''{1}''.",
            rdsFlagFile.getAbsolutePath(), targetPath)));
        return false;
    }

    public GIStatus stopMysqlRdsGi(Configuration configuration, boolean isForceStop) {
        final MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        BaseConfiguration previousConfiguration = giOperations.get(configuration.getGiid());
        GIStatus giStatus;
        // A force stop gets a fresh status, registered under the giid in forceStopOperations,
        // instead of reusing the running operation's status.
        if (isForceStop){
            configuration.setGiStatus(new GIStatus());
            giStatus = configuration.getGiStatus();
            giStatus.setStatus(Status.IN_PROGRESS).addLogMessage("Force stop request received.");
            forceStopOperations.put(configuration.getGiid(), configuration);
        } else if (previousConfiguration == null) {
            // With no running operation the status starts as ABSENT, but the mount check below
            // still runs and can unmount a leftover mount.
            giStatus = new GIStatus().setStatus(Status.ABSENT);
        } else {
            // The running operation's status object is reused and its logs are cleared, so this
            // stop and the running operation share one status.
            giStatus = previousConfiguration.getGiStatus();
            giStatus.getLogs().clear();
        }

        try {
            if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                if(configuration.getVolumeType().equals(VolumeType.RDS_MYSQL_GI.name())) {
                    try {
                        // In the non-force path, previousConfiguration's status is the same object
                        // as giStatus, so this marks the shared status STOPPED before the kill.
                        // Later steps can still change it to ERROR.
                        if (previousConfiguration != null && !isForceStop){
                            previousConfiguration.getGiStatus().setStatus(Status.STOPPED).setPercent(100).updateDetails(configuration);
                        }
                        // The status is set on the configuration before the kill, so the messages
                        // from findAndKillMysqlProcess land in the status returned here.
                        configuration.setGiStatus(giStatus);
                        findAndKillMysqlProcess(configuration, isForceStop, false);
                    } catch (Exception ex) {
                        // if exception occurred killing mysql process, log warning, but continue the disk unmount process.
                        giStatus.getLogs().add(Utils.currentTimestampBlock(ex.getMessage(), "WARNING"));
                    }
                }
                giStatus.getLogs().add(Utils.currentTimestampBlock("Trying to unmount " + mountConfiguration.buildSource()));
                // verify that the dir is mounted
                if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                    fileSystemService.unmount(mountConfiguration);
                }
                giStatus.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " unmounted."));
                recheckUnmountAndRemoveDirectory(mountConfiguration, giStatus);
                // Reported as STOPPED even when the recheck found the target still mounted and the
                // directory was kept.
                giStatus.setPercent(100).setStatus(Status.STOPPED);
            } else { // isMounted == false
                giStatus.getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Directory {0} is not mounted! No instance to stop.", mountConfiguration.getTarget())));
                giStatus.setPercent(100).setStatus(Status.ABSENT);
            }
        } catch (Exception e) {
            logger.error("error during stop {} GI", configuration.getVolumeType(), e);
            giStatus.setStatus(Status.ERROR);
            giStatus.getLogs().add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() +"\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));
        } finally {
            // Runs on every outcome, including ERROR, whenever a previous configuration exists.
            if (Objects.nonNull(previousConfiguration)){
                giStatus.updateDetails(previousConfiguration);
            }
        }

        return giStatus;
    }
    public GIStatus stopPgNativeGi(Configuration configuration, boolean isForceStop) {
        // This type check also keeps the later isPgNativeInitialRefresh call from throwing on a
        // type mismatch.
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
                previousConfiguration.getGiStatus().setForceStop(true);
            }
            configuration.setGiStatus(new GIStatus());
            GIStatus stopStatus = configuration.getGiStatus();
            stopStatus.setStatus(Status.IN_PROGRESS).setPercent(0).addLogMessage("Force stop request received.");
            forceStopOperations.put(configuration.getGiid(), configuration);
            // The force stop runs on the pool after waitPeriodBeforeForceStopSec. The method
            // returns at once with a status at IN_PROGRESS and 0 percent.
            executor.execute(() -> {
                try {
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

        GIStatus stopStatus = new GIStatus().setStatus(Status.ABSENT);
        configuration.setGiStatus(stopStatus);
        // The non-force path also flags the running operation's status for force stop before it
        // kills and unmounts.
        if (previousConfiguration != null){
            previousConfiguration.getGiStatus().setForceStop(true);
        }

        try {
            // The status must already be set on the configuration at this point, because
            // isPgNativeInitialRefresh writes its log line into configuration.getGiStatus(). If
            // the target is not mounted, listFiles returns null, the run counts as an initial
            // load, and the slot is not dropped.
            boolean isItStillInitialRefresh = isPgNativeInitialRefresh(configuration);
            if(!isItStillInitialRefresh) {
                dropPgMasterSlot(configuration, false);
            }
            // check whether the data folder is mounted
            if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                try {
                    // The running operation's status is marked STOPPED before its process is
                    // killed. A kill failure is only logged as a warning, and the unmount goes
                    // ahead.
                    if (previousConfiguration != null){
                        previousConfiguration.getGiStatus().setStatus(Status.STOPPED).setPercent(100);
                    }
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
            // This sleep runs on the caller's thread, so the request blocks for
            // waitPeriodBeforeForceStopSec before it returns. An interrupt lands in the catch
            // below and yields ERROR.
            TimeUnit.SECONDS.sleep(waitPeriodBeforeForceStopSec);
            if (fileSystemService.getMountDetails(mountConfiguration, true) != null) {
                // Killing the sessions and unmounting run on the pool, so the returned status is
                // usually still IN_PROGRESS. The task keeps updating the same GIStatus object
                // afterwards.
                executor.execute(() -> {
                    try {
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
                        // Anything other than STOPPED, including ERROR from a failed retry loop,
                        // gets one more round: processes holding files under the target are killed
                        // (not on AIX), then the unmount is retried.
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
            // This runs on the caller's thread while the background task may still be changing
            // giStatus. The task calls updateDetails again when it finishes.
            giStatus.updateDetails(configuration);
        }
        return giStatus;
    }

    private void tryToUnmountWithRetry(GIStatus giStatus, DatabaseConfiguration databaseConfiguration, MountConfiguration mountConfiguration) {
        String mountDetails;
        String unmountOutput;
        int waitAttemptsLeft = attemptsToUnmount;
        try {
            do {
                TimeUnit.SECONDS.sleep(waitPeriodBeforeRetryUnmountSec);
                // Each pass sleeps before unmounting, so even the first attempt waits
                // waitPeriodBeforeRetryUnmountSec. The do-while makes at least one attempt even
                // when attemptsToUnmount is zero or negative.
                unmountOutput = fileSystemService.unmount(mountConfiguration.getTarget(), true);
                mountDetails = fileSystemService.getMountDetails(mountConfiguration, true);
                if (mountDetails != null){
                    // The attempt number is attemptsToUnmount - waitAttemptsLeft + 1. With 5
                    // attempts, the first pass has 5 left and reports "Attempt 1 of 5". Percent
                    // grows by 1 for each failed attempt.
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
                    recheckUnmountAndRemoveDirectory(mountConfiguration, giStatus);
                }
                waitAttemptsLeft--;
            } while (mountDetails != null && waitAttemptsLeft > 0);

            if (mountDetails != null){
                String operationOn = StringUtils.isNotBlank(databaseConfiguration.getDbSid()) ? "Rman DB " + databaseConfiguration.getDbSid() +
                    " dump" : "Xtrabackup execution at " + mountConfiguration.getTarget();
                // Reports the total wait as attempts times delay, for example 5 * 10 = 50 seconds.
                // The ERROR status makes forceStopRmanDump try the kill-and-retry step.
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
            // Any exception, including an interrupted sleep, ends the retries with status ERROR,
            // even though the log level is WARNING.
            giStatus
                .setStatus(Status.ERROR)
                .addLogMessage(MessageFormat.format("Attempt {0} of {1} failed with error: {2}",
                    attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, e.getMessage()), "WARNING");
        }
    }

    /**
     * The target directory is deleted only when the mount lookup returns null, so files are never
     * removed through a live mount point.
     */
    private void recheckUnmountAndRemoveDirectory(MountConfiguration mountConfiguration, GIStatus status) {
        // recheck unmount and then delete
        if (Objects.isNull(fileSystemService.getMountDetails(mountConfiguration, true))) {
            Utils.removeFilesSilently(Collections.singletonList(mountConfiguration.getTarget()), status);
        }
    }

    private void findAndKillProcessByOpenedFiles(Configuration configuration) throws Exception {
        String targetDirectory = configuration.getMountConfiguration().getTarget();
        String javaProcessesId = processService.getOwnJavaProcessesId(configuration);
        String processListString = processService.getListsOfProcessesFromOpenFiles(targetDirectory, configuration);
        // Expects one PID per line. Both \n and \r\n line endings are accepted.
        List<String> processList = Arrays.asList(processListString.split("\\r?\\n"));
        if (processList.isEmpty()){
            configuration.getGiStatus().addLogMessage(MessageFormat.format("No files are open in directory ''{0}''", targetDirectory));
            return;
        }
        configuration.getGiStatus().addLogMessage(MessageFormat.format("Found {0} processes that opened files in {1}: {2}",
            processList.size(), targetDirectory, StringUtils.join(processList, ", ")));
        String killProcessCommandOutput;
        for (String pid : processList) {
            // Exact string match against the agent's own Java PID, so the agent does not kill
            // itself.
            if (pid.equals(javaProcessesId)){
                configuration.getGiStatus().addLogMessage(MessageFormat.format(
                    "Process {0} belongs to GI-Agent application. Skip it from kill list.", pid), "WARNING");
                continue;
            }
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Trying to kill {0} process... ", pid));
            killProcessCommandOutput = null;
            try {
                // Blank command output counts as a successful kill. Failures and exceptions are
                // logged and skipped, and the loop moves to the next PID.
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
     * Failures do not propagate. They are returned as an ERROR status with the message logged.
     * Percent is 100 both on success and on failure.
     */
    public GIStatus mountGIFolder(MountConfiguration mountConfiguration) throws Exception {
        GIStatus mountStatus = new GIStatus().setStatus(Status.IN_PROGRESS);
        try {
            // Only the ISCSI storage type takes the Windows iSCSI path. Any other value, including
            // null, goes to the NFS mount.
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

    private void mountNFSForLinux(MountConfiguration mountConfiguration, GIStatus mountStatus) throws Exception {
        String mountedFilesystemWithSrcOrDst = fileSystemService.getMountDetails(mountConfiguration, false);
        // A non-null lookup result aborts before anything is mounted, so this call never mounts
        // over an existing match.
        if (mountedFilesystemWithSrcOrDst != null) {
            throw new AgentException(MessageFormat.format("At least one similar configuration already mounted to the host:  {0}", mountedFilesystemWithSrcOrDst));
        }

        mountZfsNetworkDiskAndCheckWritePermission(mountConfiguration, mountStatus, false, null);
    }

}
