package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.GIID;
import com.valnetra.gi_agent.model.MysqlRdsParameters;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.MysqlRdsConnectivityParameters;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    private final int mysqlStartTotalSecBeforeFail;

    private final ProcessService processService;

    private final DatabaseService databaseService;

    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(20);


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

        String mysqlErrorLogAbsolutePath = MessageFormat.format("{0}/log/error.log", configuration.getMountConfiguration().getTarget());

        String mysqlGeneralErrorLogAbsolutePath = MessageFormat.format("{0}/log/mysql.log", configuration.getMountConfiguration().getTarget());

        File lastAppliedBinaryLogFile = new File(configuration.getMountConfiguration().getTarget(), "lastAppliedBinaryLog.txt");

        logs.add(Utils.currentTimestampBlock(MessageFormat.format("GI Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));

        status.setPercent(1).updateDetails(configuration);

        executor.execute(() -> {
            boolean isCreate = false;
            try {
                mountZfsNetworkDiskAndCheckWritePermission(mountConfiguration, status, false, VolumeType.valueOf(configuration.getVolumeType()));
                grantAccessToMainPoolDir(configuration.getGiStatus());

                String[] backupFiles = Utils.listFilesAndDirectories(fullBackupAbsolutePath);
                isCreate = backupFiles == null || backupFiles.length == 0;

                logs.add(Utils.currentTimestampBlock(MessageFormat.format(
                        "Start AWS RDS/Aurora MYSQL {0}",
                        isCreate ? "Initial Load" : "Incremental Refresh")));

                if (isCreate) {

                    verifyMysqlRdsEnvironment(configuration);

                    processService.createDirectory(MessageFormat.format("{0}/log/", configuration.getMountConfiguration().getTarget()), false);

                    processService.createDirectory(MessageFormat.format("{0}/master_binlogs/", configuration.getMountConfiguration().getTarget()), false);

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

                    int retryDelaySec = 2;
                    int currentAttempt = mysqlStartTotalSecBeforeFail / retryDelaySec;
                    String mysqlLogFileContent = "";
                    List<String> mysqlLogSuccessLines = new ArrayList<>();
                    do {
                        TimeUnit.SECONDS.sleep(2);

                        try {
                            mysqlLogFileContent = FileUtils.readFileToString(new File(mysqlErrorLogAbsolutePath), Charsets.UTF_8);
                        } catch (IOException e) {
                            status.addLogMessage(MessageFormat.format(
                                    "No log file has been created yet, expected location: {0}",
                                    mysqlErrorLogAbsolutePath));
                        }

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

                    status.addLogMessage("#5. Import the database into local intermediate instance");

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

                    List<String> binaryLogAfterSaved = getBinlogsAfter(binaryLogFilenameWithoutLastList, relayMasterLogFile, true);
                    List<String> binaryLogFilenameWithTargetPathList = binaryLogAfterSaved.stream()
                            .map(name -> MessageFormat.format("{0}/master_binlogs/{1}", configuration.getMountConfiguration().getTarget(), name))
                            .collect(Collectors.toList());

                    status.setPercent(70)
                            .addLogMessage(MessageFormat.format("#7. Get the list of binary logs from master completed successfully. Binary logs selected to processing:\n{0}\n",
                                    StringUtils.join(binaryLogAfterSaved, "\n")))
                            .updateDetails(configuration);

                    status.addLogMessage("#8. Get the binary logs from recorded position: " + masterLogPos);

                    getBinaryLogsFromPosition(configuration, masterLogPos, binaryLogAfterSaved);

                    status.setPercent(77)
                            .addLogMessage("#8. Get the binary logs from recorded position completed successfully.")
                            .updateDetails(configuration);

                    status.addLogMessage("#9. Apply the binary logs to local intermediate instance");

                    applyLogsToIntermediateInstance(configuration, binaryLogFilenameWithTargetPathList);

                    status.setPercent(84)
                            .addLogMessage("#9. Apply the binary logs to local intermediate instance completed successfully.")
                            .updateDetails(configuration);

                    String lastAppliedBinaryLog = binaryLogAfterSaved.get(binaryLogAfterSaved.size() - 1);
                    FileUtils.writeStringToFile(lastAppliedBinaryLogFile, lastAppliedBinaryLog, StandardCharsets.UTF_8);

                    status.setPercent(91)
                            .addLogMessage(MessageFormat.format("#9a. Save last applied binary log completed successfully.\nFile: {0}\n Content: {1}",
                                    lastAppliedBinaryLogFile.getAbsolutePath(), lastAppliedBinaryLog))
                            .updateDetails(configuration);

                    databaseService.removeFileOrDirectory(MessageFormat.format("{0}/db_initial_dump", configuration.getMountConfiguration().getTarget()), status);
                    databaseService.removeFileOrDirectory(MessageFormat.format("{0}/master_binlogs", configuration.getMountConfiguration().getTarget()), status);

                    status.addLogMessage(MessageFormat.format("#10. Clean initial dump files ({0}/db_initial_dump) and binary logs ({0}/master_binlogs) completed successfully", configuration.getMountConfiguration().getTarget()))
                            .updateDetails(configuration);
                } else {

                    // FLUSH BINARY LOGS
                    status.addLogMessage("#1. Perform ''FLUSH BINARY LOGS'' on master");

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

                    List<String> binlogsAfterSaved = getBinlogsAfter(binaryLogFilenameWithoutLastList, savedMasterLogPos, false);

                    processService.createDirectory(MessageFormat.format("{0}/master_binlogs/", configuration.getMountConfiguration().getTarget()), false);
                    grantMysqlRdsAccessToTargetDir(configuration);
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
                if (StringUtils.contains(e.getMessage(), "OS errno 13 - Permission denied")) {
                    logs.add(Utils.currentTimestampBlock("It could be related to \"apparmor\" utility restrictions, refer to the following documentation: " +
                            " https://wiki.example/pages/fix-mysqld-permission-exclude-mysql-from-apparmor-selinux", "WARNING"));
                }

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


}
