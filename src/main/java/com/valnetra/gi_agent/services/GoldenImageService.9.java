package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    private final FileSystemService fileSystemService;

    private final ProcessService processService;

    private final DatabaseService databaseService;
    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();
    private final Map<String, BaseConfiguration> forceStopOperations = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newFixedThreadPool(20);


    /**
     * Verification of validation needed before the provisioning of Golden Image.
     *
     * @param configuration details about source Master MySQL RDS/Aurora and installation of MySQL tools on target instance
     * @throws IOException          an I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    private void verifyMysqlRdsEnvironment(Configuration configuration) throws IOException, InterruptedException {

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

}
