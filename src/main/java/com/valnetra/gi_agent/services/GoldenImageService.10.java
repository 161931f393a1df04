package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.GIID;
import com.valnetra.gi_agent.model.PgNativeBackupParameters;
import com.valnetra.gi_agent.model.representation.DbVersionRequest;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    private final int mysqlWaitPeriodBetweenProcessCheckSec;
    private final int mysqlStopTotalSecBeforeFail;

    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final DatabaseService databaseService;
    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newFixedThreadPool(20);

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
                if (allMountPoints.stream().noneMatch(s -> s.contains(mountConfiguration.getTarget()))) {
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
                        grantAccessToDir(dataPath, osUser, "750");
                        status.addLogMessage("Created " + dataPath + " directory");

                        verifyPgMasterSlotDoesNotExists(configuration);
                        status.addLogMessage("Clear slot on source server executed successfully.");
                        status.setPercent(30).updateDetails(configuration);

                        String tablespaceMapping = "";
                        Map<String, String> externalTablespaces = getExternalTablespaces(configuration, tablespacePath);
                        if (!externalTablespaces.isEmpty()) {
                            createDirectoriesForExternalTablespaces(externalTablespaces, osUser);
                            tablespaceMapping = generateMappingForExternalTablespaces(externalTablespaces);
                        }

                        ifFailedSlotDropIsRequired = true;
                        String createFullBackupCommand = MessageFormat.format("export PGPASSWORD={0} && {1}/bin/pg_basebackup -h {2} -p {3,number,#} -U {4} -D \"{5}\" "
                                        + " --wal-method=stream --slot=\"valnetra\" --label=valnetra_full_bck"
                                        + " --checkpoint=fast {6} -C -P",
                                pgNativeBackupParameters.getSourceDbParameters().getDbPassword(),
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

                        processService.createEmptyFileAsOsUser(dataPath, "recovery.signal", osUser, status);
                        processService.createEmptyFileAsOsUser(dataPath, "standby.signal", osUser, status);

                        processService.createDirectory(archivesPath, false);
                        grantAccessToDir(archivesPath, osUser, "750");
                        status.addLogMessage("Created " + archivesPath + " directory").updateDetails(configuration);
                        DBUtils.replacePgNativePostgresqlValues(postgresqlConfPath, archivesPath, configuration);
                        status.addLogMessage("Postgres configuration file content after the changes:\n" + FileUtils.readFileToString(new File(postgresqlConfPath), Charsets.UTF_8)).setPercent(60).updateDetails(configuration);

                        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
                        String pgCtlShellOutputFileAbsolutePath = MessageFormat.format("{0}/pg_ctl_start.log", dataPath);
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

                        List<String> logSuccessLines = processService.getPostgresIntermediateDbStartupSuccessLines(logFileContent);
                        if (logSuccessLines.isEmpty()) {
                            throw new AgentException("Success marker have not yet been found. Log file content :\n" + logFileContent);
                        }

                        status.addLogMessage(MessageFormat.format("Start staging database is completed successfully in {0}. Startup log:\n{1}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), logFileContent)).setPercent(70).updateDetails(configuration);

                        syncSourceWalFilesToTarget(dataPath, configuration);

                        File flagFile = new File(configuration.getMountConfiguration().getTarget(), "pg_gi_native_backup.creation_time");
                        FileUtils.writeStringToFile(flagFile, String.valueOf(System.currentTimeMillis() / 1000L), StandardCharsets.UTF_8);
                        status.addLogMessage(MessageFormat.format("Flag file ''{0}'' created", flagFile.getAbsolutePath()));
                        status.setPercent(100).setStatus(Status.UP);
                    } catch (Exception e) {
                        String msg = MessageFormat.format("Error during PostgreSQL Native Backup Golden Image Initial Load. Exception message: {0}\nException stackTrace:\n{1}", e.getMessage(), ExceptionUtils.getStackTrace(e));
                        logger.error(msg, e);
                        status.addLogMessage(msg, "ERROR");
                        status.setStatus(Status.ERROR);
                        if (ifFailedSlotDropIsRequired) {
                            try {
                                dropPgMasterSlot(configuration, false);
                            } catch (Exception ex) {
                                status.addLogMessage("Error during drop Master Slot: " + ex.getMessage(), "ERROR");
                            }
                        }
                    }
                } else {//Update
                    try {
                        status.addLogMessage("Start PostgreSQL Native Backup Incremental Refresh");
                        String stagingInstanceErrors = isStagingInstanceHealthy(configuration);
                        if (StringUtils.isNotBlank(stagingInstanceErrors)) {
                            throw new AgentException(stagingInstanceErrors);
                        }
                        throwErrorIfOperationIsCancelled(configuration);
                        syncSourceWalFilesToTarget(dataPath, configuration);
                        status.setPercent(100).setStatus(Status.UP);
                    } catch (Exception e) {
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

}
