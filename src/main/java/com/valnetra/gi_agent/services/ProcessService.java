package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.aws.AwsService;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.OracleRDSParameters;
import com.valnetra.gi_agent.model.WalletConfiguration;
import com.valnetra.gi_agent.model.representation.OracleVariables;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jutils.jprocesses.JProcesses;
import org.jutils.jprocesses.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    private final GeneratorAppConfiguration configuration;
    private final FileSystemService fileSystemService;
    private final AwsService awsService;

    private static final String THE_TASK_FINISHED_SUCCESSFULLY_PREFIX = "The task finished successfully";
    private static final String THE_TASK_FAILED_PREFIX = "The task failed";

    public static final String BUILD_VERSION = "buildNumber";


    private final Map<String, String> versionInfo;
    private final int connectionPort;
    private static List<String> commonExcludedErrorCodes;
    private static List<String> customerExcludedErrorCodes;
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTime;
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE = new File("./gi-agent-excluded-error-codes.properties");
    private static final String WALLET_ROOT_SQL = "SELECT VALUE FROM V$PARAMETER WHERE NAME = 'wallet_root'";
    public static final String ORACLE_PROCESS_PREFIX = "ora_pmon_";
    public static final String TEST_FILE_CONTENT_ORIGINAL_TEXT = "Test S3 access from RDS";
    public final int S3_COPY_WAIT_ATTEMPTS;
    public final int S3_COPY_SLEEP_DELAY_SEC;
    private final int S3_TEST_COPY_SLEEP_DELAY_SEC = 1;
    private final int CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS;
    private final int CROSSCHECK_ARCHIVED_LOGS_DELAY_SEC = 1;
    private final boolean oracleRmanCleanDuplicatesScriptExecution;
    private final Map<String, Object> dbStructureLocks = new ConcurrentHashMap<>();


    public static List<String> getCopyOfAllExcludedErrorCodes() {
        readCustomerExcludedErrorCodes();
        List<String> allExcludedErrorCodes = new ArrayList<>();
        if (Objects.nonNull(commonExcludedErrorCodes) && !commonExcludedErrorCodes.isEmpty()) {
            allExcludedErrorCodes.addAll(commonExcludedErrorCodes);
        }
        if (Objects.nonNull(customerExcludedErrorCodes) && !customerExcludedErrorCodes.isEmpty()) {
            allExcludedErrorCodes.addAll(customerExcludedErrorCodes);
        }
        return allExcludedErrorCodes;
    }

    public static List<String> getDefaultBackupScriptParameters(OracleVariables oracleVariables) {
        return new ArrayList<String>() {{
            add(oracleVariables.getOracleSid());
            add(oracleVariables.getOracleBase());
            add(oracleVariables.getOracleHome());
        }};
    }

    public static List<String> getSqlplusWrapperScriptParameters(Configuration configuration) {
        return new ArrayList<String>() {{
            add(configuration.getDatabaseConfiguration().getDbSid());
            add(configuration.getDatabaseConfiguration().getDbHomeDir());
        }};
    }

    @Inject
    public ProcessService(GeneratorAppConfiguration configuration, FileSystemService fileSystemService, AwsService awsService) {
        this.configuration = configuration;
        this.connectionPort = Utils.getApplicationConnectionPort(configuration);
        this.fileSystemService = fileSystemService;
        this.awsService = awsService;
        this.S3_COPY_WAIT_ATTEMPTS = configuration.getAttemptsToS3Copy();
        this.S3_COPY_SLEEP_DELAY_SEC = configuration.getWaitPeriodBeforeCheckStatusOfS3Copy();
        this.CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS = configuration.getAttemptsToCrosscheckArchivedLogs();

        String artifactVersion = null;
        String buildNumber = null;
        try {
            artifactVersion = Utils.getBuildProperty("artifact.version");
            buildNumber = Utils.getBuildProperty(BUILD_VERSION);
        } catch (IOException e) {
            logger.error("Error during building app version", e);
        }
        if (artifactVersion == null) {
            artifactVersion = "UNDEFINED";
        }
        if (buildNumber == null) {
            buildNumber = "UNDEFINED";
        }
        this.versionInfo = ImmutableMap.of("artifactVersion", artifactVersion, BUILD_VERSION, buildNumber);

        if (!CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.exists()) {
            try {
                CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.createNewFile();
            } catch (Exception ex) {
                logger.error("Failed to create excluded error codes CSV file", ex);
            }
        }
        this.oracleRmanCleanDuplicatesScriptExecution = configuration.isOracleRmanCleanDuplicatesScriptExecution();
        readCommonExcludedErrorCodes();
        readCustomerExcludedErrorCodes();
    }

    public String executeScript(OracleVariables oracleVariables, String scriptAbsolutePath,
                                List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {

        // script path followed by its space-separated, quoted parameters, executed as the Oracle user
        StringBuilder scriptCommandBuilder = new StringBuilder(scriptAbsolutePath);
        if (params != null) {
            scriptCommandBuilder.append(" ").append(params.stream()
                    .map(ProcessService::quoteScriptArgument)
                    .collect(Collectors.joining(" ")));
        }
        String executeAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                oracleVariables, scriptCommandBuilder.toString());
        return CommandLineExecutor.executeBashCommand(executeAsUserCommand, true, logs);
    }

    private static String quoteScriptArgument(String value) {
        if (value == null) {
            return "";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`") + "\"";
    }

    public Map<String, String> getArtifactVersion() {
        return versionInfo;
    }

    public String getOwnJavaProcessesId(Configuration configuration) throws Exception {
        String command = GenericCommandBuilder.buildProcessesIdByTcpPortCommand(connectionPort);
        configuration.getGiStatus().addLogMessage(MessageFormat.format("Executing get own process ID by open TCP port {0,number,#} using command line: {1}", this.connectionPort, command));
        String commandOutput = CommandLineExecutor.executeBashCommand(command, configuration);
        if (StringUtils.isNotBlank(commandOutput)) {
            List<String> processList = Arrays.asList(commandOutput.split("\\r?\\n"));
            if (processList.size() == 1) {
                return processList.get(0);
            } else {
                throw new AgentException(MessageFormat.format("Expected only one PID to be found, but found {0}. {1}", processList.isEmpty() ? "none" : processList.size(), processList.isEmpty() ? "" : StringUtils.join(processList, ", ")));
            }
        } else {
            throw new AgentException("No process found. Expect exactly one.");
        }

    }

    public String getListsOfProcessesFromOpenFiles(String targetDirectory, Configuration configuration) throws Exception {
        String commandListsOfdProcessFromOpenFiles = GenericCommandBuilder.buildListsOfdProcessesFromOpenFilesCommand(targetDirectory);
        configuration.getGiStatus().addLogMessage(MessageFormat.format("Executing get lists of processes from open files {0}, using command line: {1}",
                targetDirectory, commandListsOfdProcessFromOpenFiles));
        String commandOutput = CommandLineExecutor.executeBashCommand(commandListsOfdProcessFromOpenFiles, configuration);
        configuration.getGiStatus().addLogMessage("Command line output:\n" + commandOutput);
        return commandOutput;
    }

    public List<String> getAllDatabaseProcesses() {
        return JProcesses.getProcessList().stream().filter(pi -> pi.getCommand().contains("smon"))
                .map(ProcessInfo::getCommand)
                .map(this::extractDbNameOrNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private String extractDbNameOrNull(String processName) {
        String underscore = "_";
        String[] split = processName.split(underscore + "smon" + underscore);
        if (split.length == 2) {
            return split[1];
        }
        return null;
    }

    public String executeRman(Configuration configuration, WalletConfiguration walletConfiguration) throws Exception {
        List<String> rmList = new ArrayList<>();
        try {
            String targetPath = configuration.getMountConfiguration().getTarget();
            String logsPath = MessageFormat.format("/{0}/logs", targetPath);
            String dbPath = MessageFormat.format("/{0}/DB", targetPath);
            String scriptsPath = MessageFormat.format("/{0}/scripts", targetPath);
            String walletDirectory = MessageFormat.format("/{0}/wallet", targetPath);
            createDirectory(logsPath, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + logsPath + " directory"));
            createDirectory(scriptsPath, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + scriptsPath + " directory"));
            createDirectory(dbPath, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + dbPath + " directory"));
            createDirectory(walletDirectory, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + walletDirectory + " directory"));
            resetDirectoryPermissions(targetPath);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Reset " + targetPath + " directory permissions completed successfully."));
            if (oracleRmanCleanDuplicatesScriptExecution) {
                executeCleanDuplicatesScript(configuration);
            }
            File destinationFile = copyResourceFile("dump_script.sh", targetPath + "/scripts", "dump_script.sh");
            changeFileMod(destinationFile);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("File " + destinationFile.getAbsolutePath() + " created as executable."));
            rmList.add(destinationFile.getAbsolutePath());
            return executeRmanDumpScript(configuration, walletConfiguration);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }

    public void executeCleanDuplicatesScript(Configuration configuration) throws IOException, InterruptedException {
        List<String> rmList = new ArrayList<>();
        try {
            String targetPath = configuration.getMountConfiguration().getTarget();
            File cleanDuplicateFilesScript = copyResourceFile("clean_duplicate_files.sh", targetPath + "/scripts", "clean_duplicate_files.sh");
            changeFileMod(cleanDuplicateFilesScript);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("File " + cleanDuplicateFilesScript.getAbsolutePath() + " created as executable."));
            rmList.add(cleanDuplicateFilesScript.getAbsolutePath());
            String rmanScriptRunCommand = MessageFormat.format("{0}/scripts/{1} \"{2}\" \"{3}\" \"{4}\" \"{0}\" \"{5}\"",
                    configuration.getMountConfiguration().getTarget(), "clean_duplicate_files.sh", configuration.getParallelProcessNo(), configuration.getDatabaseConfiguration().getDbSid(), configuration.getDatabaseConfiguration().getDbHomeDir(), GenericCommandBuilder.getRmanTargetString(configuration));
            String scriptExecuteAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getDatabaseConfiguration().getOsUser(),
                    rmanScriptRunCommand);
            List<String> excludeErrorCodes = getCopyOfAllExcludedErrorCodes();
            excludeErrorCodes.add("RMAN-07517");
            String scriptExecuteAsUserCommandOutput = CommandLineExecutor.executeBashCommand(scriptExecuteAsUserCommand, true, configuration);
            String rmanLogFilePath = MessageFormat.format("/{0}/logs/clean_duplicate_files.log", configuration.getMountConfiguration().getTarget());
            String logFileContent = FileUtils.readFileToString(new File(rmanLogFilePath), Charsets.UTF_8);
            List<String> logFileExecutionErrors = getAnyErrorLines(scriptExecuteAsUserCommandOutput, excludeErrorCodes);
            logFileExecutionErrors.addAll(getAnyErrorLines(logFileContent, excludeErrorCodes));
            if (!logFileExecutionErrors.isEmpty()) {
                configuration.getGiStatus().setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock("Drop expired tablespace data files log file content:\n" + logFileContent, "ERROR"));
                throw new AgentException(MessageFormat.format("Drop expired tablespace data files command ''{0}'' failed with errors:\n{1}", scriptExecuteAsUserCommand, StringUtils.join(logFileExecutionErrors, "\n")));
            } else {
                configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Rman log file ({0}) content:\n{1}", rmanLogFilePath, logFileContent)));
                configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("No errors were detected during drop expired tablespace data files."));
            }
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }

    public void executeRdsRman(Configuration configuration, boolean isRefresh) throws SQLException {
        boolean isMultitenantConfiguration = DBUtils.isMultitenantConfiguration(configuration);
        boolean isNewStageDbSidRequired = isMultitenantConfiguration && configuration.getDatabaseConfiguration()
                .getDbSid().equalsIgnoreCase(configuration.getOracleRdsParameters().getServiceName());
        String stagingDbSid = isMultitenantConfiguration ? generateStageDbSid(
                configuration.getDatabaseConfiguration().getDbSid().toUpperCase(),
                isNewStageDbSidRequired).toUpperCase() : null;
        String dbSid = isMultitenantConfiguration && isRefresh ? stagingDbSid :
                configuration.getDatabaseConfiguration().getDbSid().toUpperCase();
        configuration.getDatabaseConfiguration().setDbSid(dbSid);

        final List<String> mkdirList = new ArrayList<>();
        final OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
        final String targetPath = configuration.getMountConfiguration().getTarget();
        final String scriptsPath = MessageFormat.format("{0}/scripts", targetPath);

        try {
            resetDirectoryPermissions(targetPath);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Reset " + targetPath + " directory permissions completed successfully."));
            if (!isRefresh) {
                createRequiredDirectories(configuration, targetPath, mkdirList);
                copyWrapperFileToDirectory(scriptsPath);
                if (configuration.getAwsParameters().isAuthenticationByCredentials()) {
                    createS3fsPasswordFile(configuration);
                }
                verifyOracleRdsEnvironment(configuration);
            } else {
                startLocalOracleIfStopped(configuration);
            }
            s3BucketMountOrReuse(configuration);
            try (Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(),
                    oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword())) {
                cleanupPumpDirectoryWithStatusUpdate(configuration, connection);
                listFilesInS3LocalDirectory(configuration);
                cleanupS3fsDirectory(configuration);
                verifyPumpDirAndS3fsDirDoesNotHaveFiles(configuration, connection);
                crosscheckArchiveLogs(configuration, connection);
                if (isRefresh) {
                    backupDatabaseArchivelogSequence(configuration, connection);
                } else {
                    backupDatabaseIncremental(configuration, connection);
                }
                configuration.getGiStatus().setStageName("(2 of 3) Copy to S3").setStagePercent(1).setPercent(33);
                transferBackupToS3AndWaitForCompletion(configuration, connection);
                listFilesInS3LocalDirectory(configuration);

                configuration.getGiStatus().setStageName("(3 of 3) Restore to GI").setStagePercent(1).setPercent(66);
                if (isRefresh) {
                    restoreAndRecoverDatabaseIncremental(configuration);
                } else {
                    restoreAndRecoverDatabaseInitial(configuration, stagingDbSid);
                    if (isMultitenantConfiguration) {
                        Set<String> pdbContainerNames = retrievePdbContainers(configuration);
                        pdbContainerNames.forEach(p -> reenableRecoverPdb(configuration, p));
                    }
                }
                createControlfile(configuration, isMultitenantConfiguration ? "create_controlfile_multitenant.sh" : "create_controlfile.sh");
                if (isMultitenantConfiguration && !isRefresh) {
                    recoverMultitenantDatabase(configuration);
                }
                createRdsInfoLogFile(configuration, connection, isMultitenantConfiguration, stagingDbSid);
                cleanupPumpDirectory(configuration, connection);
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Error during RDS RMAN {0} recovery: {1}", isRefresh ? "incremental" : "initial", ExceptionUtils.getStackTrace(e));
            logger.error(msg, e);
            throw new AgentException(MessageFormat.format(msg, e.getMessage()), e);
        } finally {
            s3BucketUmount(configuration);
        }
    }

    private void listFilesInS3LocalDirectory(Configuration configuration) throws IOException, InterruptedException {
        String s3fsDirectory = configuration.getAwsParameters().buildFullS3fsPath();
        List<String> scriptOutput = new ArrayList<>();
        CommandLineExecutor.executeBashCommand("ls -l " + s3fsDirectory + " ||true", scriptOutput);
        String messageToLog = MessageFormat.format("Listing directory {0} , got results: \n" + String.join("\n", scriptOutput), s3fsDirectory);
        if (configuration.getGiStatus() != null) {
            configuration.getGiStatus().addLogMessage(messageToLog);
        } else {
            logger.info(messageToLog);
        }
    }

    private Set<String> retrievePdbContainers(Configuration configuration) {
        Set<String> containers = new HashSet<>();
        OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
        try (Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(),
                oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword());
             Statement statement = connection.createStatement();
             ResultSet rs = DBUtils.getPdbContainerNamesQuery(statement)) {
            while (rs.next()) {
                String containerName = rs.getString(1);
                if (StringUtils.isNotBlank(containerName)) {
                    containers.add(containerName);
                }
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to retrieve PDB container names. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
        return containers;
    }

}
