package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.GIID;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);
    private final ProcessService processService;
    private final DatabaseService databaseService;
    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

    public GIID startMySqlXtraBackupGiCreationOrUpdate(Configuration configuration) {

        giOperations.put(configuration.getGiid(), configuration);


        configuration.setGiStatus(new GIStatus()
                .setStatus(Status.IN_PROGRESS)
                .setCreation(new Date()));

        MountConfiguration mountConfiguration = configuration.getMountConfiguration();

        MysqlXtraBackupParameters mysqlXtraBackupParameters = configuration.getMysqlXtraBackupParameters();

        GIStatus status = configuration.getGiStatus();
        List<String> logs = status.getLogs();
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
                boolean isCreate = (backupFiles == null || backupFiles.length == 0);
                logs.add(Utils.currentTimestampBlock("Start MYSQL XtraBackup " + (isCreate ? "Initial Load" : "Incremental Refresh")));

                if (isCreate) {

                    processService.createDirectory(incrementalBackupAbsolutePath, false);
                    processService.createDirectory(dbParametersAbsolutePath, false);
                    processService.createDirectory(logAbsolutePath, false);
                    configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + incrementalBackupAbsolutePath + " directory"));

                    //create full backup
                    String createFullBackupCommand;
                    if (configuration.getMysqlXtraBackupParameters().getIsRegisterRedoLogConsumer()) {
                        createFullBackupCommand = MessageFormat.format(
                            "{0} --register-redo-log-consumer --backup --user={1} --password={2} --port={3,number,#} --host={7}{8} --target-dir={4} --parallel={5,number,#}{6}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            mysqlXtraBackupParameters.getDbUser(),
                            mysqlXtraBackupParameters.getPassword(),
                            mysqlXtraBackupParameters.getPort(),
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            mysqlXtraBackupParameters.getHost(),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl())
                        );
                    } else {
                        createFullBackupCommand = MessageFormat.format(
                            "{0} --backup --user={1} --password={2} --port={3,number,#} --host={7}{8} --target-dir={4} --parallel={5,number,#}{6}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            mysqlXtraBackupParameters.getDbUser(),
                            mysqlXtraBackupParameters.getPassword(),
                            mysqlXtraBackupParameters.getPort(),
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            mysqlXtraBackupParameters.getHost(),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl())
                        );
                    }
                    String createFullBackupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlXtraBackupParameters().getOsUser(), createFullBackupCommand);
                    String createFullBackupCommandOutput = CommandLineExecutor.executeBashCommand(createFullBackupCommandAsUser, false, status);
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
                    String copyParamFileToGiVolumeCommand = MessageFormat.format("cp {0} {1}/my.cnf.original",
                            mysqlXtraBackupParameters.getParameterFilePath(),
                            dbParametersAbsolutePath
                    );
                    String copyParamFileToGiVolumeCommandOutput = CommandLineExecutor.executeBashCommand(copyParamFileToGiVolumeCommand, false, status);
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
                        createIncrementalBackupCommand = MessageFormat.format(
                            "{0} --register-redo-log-consumer --backup --user={1} --password={2} --port={3,number,#} --host={8}{9} --target-dir={4} --incremental-basedir={5} --parallel={6,number,#}{7}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            mysqlXtraBackupParameters.getDbUser(),
                            mysqlXtraBackupParameters.getPassword(),
                            mysqlXtraBackupParameters.getPort(),
                            incrementalBackupAbsolutePath,
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            mysqlXtraBackupParameters.getHost(),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl()));
                    } else {
                        createIncrementalBackupCommand = MessageFormat.format(
                            "{0} --backup --user={1} --password={2} --port={3,number,#} --host={8}{9} --target-dir={4} --incremental-basedir={5} --parallel={6,number,#}{7}",
                            mysqlXtraBackupParameters.getPxbBinariesPath(),
                            mysqlXtraBackupParameters.getDbUser(),
                            mysqlXtraBackupParameters.getPassword(),
                            mysqlXtraBackupParameters.getPort(),
                            incrementalBackupAbsolutePath,
                            fullBackupAbsolutePath,
                            configuration.getParallelProcessNo(),
                            mysqlXtraBackupParameters.generateUseMemoryParameter(),
                            mysqlXtraBackupParameters.getHost(),
                            GenericCommandBuilder.mysqlSslCliArgs(mysqlXtraBackupParameters.isUseSsl()));
                    }
                    String createIncrementalBackupCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getMysqlXtraBackupParameters().getOsUser(), createIncrementalBackupCommand);
                    String createIncrementalBackupCommandOutput = CommandLineExecutor.executeBashCommand(createIncrementalBackupCommandAsUser, false, status);
                    List<String> createFullBackupErrorLines = processService.getAnyErrorLines(createIncrementalBackupCommandOutput, null);

                    if (!createFullBackupErrorLines.isEmpty()) {
                        String msg = MessageFormat.format("XtraBackup incremental backup execution errors: {0}", StringUtils.join(createFullBackupErrorLines, "; "));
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

                advancedUnmount(configuration, logs);

                databaseService.removeFileOrDirectory(configuration.getMountConfiguration().getTarget(), status);

                logs.add(Utils.currentTimestampBlock("Zfs network disk unmounted successfully."));

                status.setPercent(100).setStatus(Status.UP);

            } catch (Exception e) {
                logger.error("Error during MYSQL Golden Image creation occurred", e);
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() + "\nException stackTrace:\n"
                        + ExceptionUtils.getStackTrace(e), "ERROR"));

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

}
