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
import com.valnetra.gi_agent.AgentApp;
import com.valnetra.gi_agent.aws.RdsCredentials;
import com.valnetra.gi_agent.aws.S3Credentials;
import com.valnetra.gi_agent.model.AWSParameters;
import com.valnetra.gi_agent.model.MssqlAwsParameters;
import com.valnetra.gi_agent.model.MssqlConfiguration;
import com.valnetra.gi_agent.model.MssqlRdsParameters;
import com.valnetra.gi_agent.model.rds.RdsInfo;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.s3.AmazonS3;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import com.valnetra.gi_agent.model.rds.RdsDirectoryPrivileges;
import com.valnetra.gi_agent.utils.S3UploadStatusParser;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import org.apache.commons.codec.binary.Base32;
import com.valnetra.gi_agent.enums.VolumeType;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.apache.commons.lang3.math.NumberUtils;
import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.model.MssqlDbStructureInfo;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBMsSqlVariables;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBOracleVariables;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBPostgresVariables;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBRequest;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.StorageTypeEnum;
import java.nio.channels.FileChannel;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;
import com.valnetra.gi_agent.model.DatabaseType;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.representation.MsSQLBackupVariables;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.LinkedList;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    /**
     * Injected collaborators. The configuration supplies retry counts and delays once, at
     * construction, and later the PostgreSQL file list read by pgValidateFilesOnDisk.
     * fileSystemService answers mount and unmount requests, and awsService performs the SQL Server
     * RDS checks.
     */
    private final GeneratorAppConfiguration configuration;
    private final FileSystemService fileSystemService;
    private final AwsService awsService;

    /**
     * These two phrases are matched, ignoring case, against the text of an RDS upload task log.
     * The first marks a finished copy to S3 and the second a failed one;
     * transferBackupToS3AndWaitForCompletion polls for them.
     */
    private static final String THE_TASK_FINISHED_SUCCESSFULLY_PREFIX = "The task finished successfully";
    private static final String THE_TASK_FAILED_PREFIX = "The task failed";

    /**
     * Key of the build number in the build properties. The same text is also the key of that value
     * in the map returned by getArtifactVersion.
     */
    public static final String BUILD_VERSION = "buildNumber";


    /**
     * Immutable map with the keys artifactVersion and buildNumber, built once in the constructor.
     * A value that could not be read is stored as UNDEFINED, so both keys are always present.
     */
    private final Map<String, String> versionInfo;
    /**
     * TCP port the agent listens on, taken from configuration. getOwnJavaProcessesId looks for the
     * process holding this port open.
     */
    private final int connectionPort;
    /**
     * Codes from the bundled resource. The field is static, so every instance shares it, and each
     * new instance reloads it in its constructor.
     */
    private static List<String> commonExcludedErrorCodes;
    /**
     * Codes from the local customer properties file. They are reread at most once every ten
     * seconds, on demand, by readCustomerExcludedErrorCodes.
     */
    private static List<String> customerExcludedErrorCodes;
    /**
     * Time of the last successful read of the customer file. It stays null until the first
     * success, and null forces a read on the next call.
     */
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTime;
    //	customer-defined error codes to exclude
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE = new File("./gi-agent-excluded-error-codes.properties");
    /**
     * Reads the WALLET_ROOT initialization parameter. No row or a null value leaves the wallet
     * search to the sqlnet.ora fallback in getWalletConfiguration.
     */
    private static final String WALLET_ROOT_SQL = "SELECT VALUE FROM V$PARAMETER WHERE NAME = 'wallet_root'";
    /**
     * A pmon process name is this prefix followed by the SID. getOraclePmonPid builds the name it
     * searches for from it and compares ignoring case, so SID orcl matches a process named
     * ora_pmon_ORCL.
     */
    public static final String ORACLE_PROCESS_PREFIX = "ora_pmon_";
    /**
     * The text is written into the RDS directory by verifyDbDirectoryIsAvailable. It is expected
     * back unchanged, after line breaks are removed, when read through UTL_FILE and again through
     * the s3fs mount.
     */
    public static final String TEST_FILE_CONTENT_ORIGINAL_TEXT = "Test S3 access from RDS";
    /**
     * Maximum number of reads of an RDS upload task log before the copy is declared timed out. It
     * is read from configuration at construction.
     */
    public final int S3_COPY_WAIT_ATTEMPTS;
    /**
     * Seconds between polls of a full-backup copy. A single-file test copy waits
     * S3_TEST_COPY_SLEEP_DELAY_SEC instead, so verification stays short.
     */
    public final int S3_COPY_SLEEP_DELAY_SEC;
    private final int S3_TEST_COPY_SLEEP_DELAY_SEC = 1;
    /**
     * Maximum number of reads of the crosscheck log, one second apart, so the timeout in seconds
     * equals this count.
     */
    private final int CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS;
    private final int CROSSCHECK_ARCHIVED_LOGS_DELAY_SEC = 1;
    /**
     * When true, executeRman runs clean_duplicate_files.sh before the dump script.
     */
    private final boolean oracleRmanCleanDuplicatesScriptExecution;
    /**
     * One lock object per volume path, created on demand with computeIfAbsent. Concurrent writes
     * of DbStructure.json to the same volume run one at a time, while writes to different volumes
     * proceed in parallel.
     */
    private final Map<String, Object> dbStructureLocks = new ConcurrentHashMap<>();


    /**
     * Refreshes the customer list if it is stale, then returns a new mutable list: common codes
     * first, then customer codes. Callers append step-specific codes such as RMAN-07517 to this
     * copy without touching the shared static lists. A code present in both sources appears twice,
     * which does no harm because exclusion is a substring test.
     */
    public static List<String> getCopyOfAllExcludedErrorCodes() {
        readCustomerExcludedErrorCodes();
        List<String> allExcludedErrorCodes = new ArrayList<>();
        // Either list may be null or empty, for example before the first load. Such a list is
        // skipped instead of throwing.
        if (Objects.nonNull(commonExcludedErrorCodes) && !commonExcludedErrorCodes.isEmpty()) {
            allExcludedErrorCodes.addAll(commonExcludedErrorCodes);
        }
        if (Objects.nonNull(customerExcludedErrorCodes) && !customerExcludedErrorCodes.isEmpty()) {
            allExcludedErrorCodes.addAll(customerExcludedErrorCodes);
        }
        return allExcludedErrorCodes;
    }

    /**
     * Argument order for scripts run through executeScript: SID, Oracle base, Oracle home. Each
     * value is later quoted individually by quoteScriptArgument.
     */
    public static List<String> getDefaultBackupScriptParameters(OracleVariables oracleVariables) {
        return new ArrayList<String>() {{
            add(oracleVariables.getOracleSid());
            add(oracleVariables.getOracleBase());
            add(oracleVariables.getOracleHome());
        }};
    }

    /**
     * Arguments for sqlplus_wrapper.sh: SID, then the database home. Callers that run a SQL file
     * add its path as a third element, as in restoreAndRecoverDatabaseInitial.
     */
    public static List<String> getSqlplusWrapperScriptParameters(Configuration configuration) {
        return new ArrayList<String>() {{
            add(configuration.getDatabaseConfiguration().getDbSid());
            add(configuration.getDatabaseConfiguration().getDbHomeDir());
        }};
    }

    /**
     * Reads the retry settings once, so a configuration change needs a new instance. Build
     * properties that cannot be read are logged and replaced by UNDEFINED, so startup does not
     * fail. A missing customer exclusion file is created empty, so later reads find a file; a
     * failure to create it is only logged. Both static exclusion lists are reloaded last.
     */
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
        // An IOException leaves both values null. The checks below then turn both into UNDEFINED.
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

        // The path is relative to the process working directory. The file is created empty, so a
        // customer can add codes later, one code per properties key.
        if (!CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.exists()) {
            try {
                CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.createNewFile();
            } catch (Exception ex) {
                logger.error("Failed to create excluded error codes CSV file", ex);
            }
        }
        this.oracleRmanCleanDuplicatesScriptExecution = configuration.isOracleRmanCleanDuplicatesScriptExecution();
        // The common list is loaded before the customer list, so the first call to
        // getCopyOfAllExcludedErrorCodes has both sources.
        readCommonExcludedErrorCodes();
        readCustomerExcludedErrorCodes();
    }

    /**
     * Runs a script as the Oracle OS user described by oracleVariables and returns its output; the
     * executor also appends the output to logs. The true flag asks the executor to ignore the exit
     * code, so callers must scan the returned text for error lines themselves. Each parameter is
     * quoted separately, so a value containing spaces stays one argument.
     */
    public String executeScript(OracleVariables oracleVariables, String scriptAbsolutePath,
                                List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {

        // script path followed by its space-separated, quoted parameters, executed as the Oracle user
        StringBuilder scriptCommandBuilder = new StringBuilder(scriptAbsolutePath);
        // Null params runs the script with no arguments. An empty list only appends one trailing
        // space.
        if (params != null) {
            scriptCommandBuilder.append(" ").append(params.stream()
                    .map(ProcessService::quoteScriptArgument)
                    .collect(Collectors.joining(" ")));
        }
        String executeAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                oracleVariables, scriptCommandBuilder.toString());
        return CommandLineExecutor.executeBashCommand(executeAsUserCommand, true, logs);
    }

    /**
     * Escapes the four characters that keep a special meaning inside bash double quotes. Backslash
     * goes first, so the backslashes added next are not doubled; then double quote, dollar and
     * backtick. Example: the value a"b$c becomes "a\"b\$c". A null value becomes an empty string
     * with no quotes.
     */
    private static String quoteScriptArgument(String value) {
        if (value == null) {
            return "";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`") + "\"";
    }

    /**
     * Returns the shared immutable map built in the constructor; callers cannot change it.
     */
    public Map<String, String> getArtifactVersion() {
        return versionInfo;
    }

    /**
     * Finds the agent's own PID by listing the processes that hold the agent's TCP port open. The
     * output is split into lines and exactly one line must remain, which is returned as is. Blank
     * output and output with several lines both raise AgentException, the latter listing every PID
     * found.
     */
    public String getOwnJavaProcessesId(Configuration configuration) throws Exception {
        String command = GenericCommandBuilder.buildProcessesIdByTcpPortCommand(connectionPort);
        configuration.getGiStatus().addLogMessage(MessageFormat.format("Executing get own process ID by open TCP port {0,number,#} using command line: {1}", this.connectionPort, command));
        String commandOutput = CommandLineExecutor.executeBashCommand(command, configuration);
        if (StringUtils.isNotBlank(commandOutput)) {
            // Splits on LF or CRLF, so output produced on either kind of host gives the same
            // lines.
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

    /**
     * Runs the open-files listing for the directory and returns the raw output without parsing it.
     * The command and its output are both logged to the status so the caller's decision can be
     * traced.
     */
    public String getListsOfProcessesFromOpenFiles(String targetDirectory, Configuration configuration) throws Exception {
        String commandListsOfProcessFromOpenFiles = GenericCommandBuilder.buildListsOfProcessesFromOpenFilesCommand(targetDirectory);
        configuration.getGiStatus().addLogMessage(MessageFormat.format("Executing get lists of processes from open files {0}, using command line: {1}",
                targetDirectory, commandListsOfProcessFromOpenFiles));
        String commandOutput = CommandLineExecutor.executeBashCommand(commandListsOfProcessFromOpenFiles, configuration);
        configuration.getGiStatus().addLogMessage("Command line output:\n" + commandOutput);
        return commandOutput;
    }

    /**
     * Lists local processes whose command contains smon and returns, for each one, the text after
     * _smon_. Example: ora_smon_ORCL yields ORCL. Commands that contain smon but do not split into
     * exactly two parts give null and are dropped, so the list may be empty but never holds null.
     */
    public List<String> getAllDatabaseProcesses() {
        return JProcesses.getProcessList().stream().filter(pi -> pi.getCommand().contains("smon"))
                .map(ProcessInfo::getCommand)
                .map(this::extractDbNameOrNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Splits on _smon_. Two parts return the second. One part, when the separator is missing or
     * only trailing (ora_smon_ drops its empty tail), or three or more parts, as in
     * a_smon_b_smon_c, return null.
     */
    private String extractDbNameOrNull(String processName) {
        String underscore = "_";
        String[] split = processName.split(underscore + "smon" + underscore);
        if (split.length == 2) {
            return split[1];
        }
        return null;
    }

    /**
     * Prepares the mount target for an RMAN dump and runs it. It creates the logs, scripts, DB and
     * wallet directories, opens permissions on the target, optionally runs the clean-duplicates
     * script, then copies dump_script.sh, makes it executable and hands off to
     * executeRmanDumpScript. The content of that method's log is returned. The copied script is
     * removed in finally whether the dump succeeds or not; the directories are kept.
     */
    public String executeRman(Configuration configuration, WalletConfiguration walletConfiguration) throws Exception {
        List<String> rmList = new ArrayList<>();
        try {
            String targetPath = configuration.getMountConfiguration().getTarget();
            // Each path is a leading slash followed by the target, the same form that
            // executeRmanDumpScript and executeCleanDuplicatesScript use when they read their log
            // files back.
            String logsPath = MessageFormat.format("/{0}/logs", targetPath);
            String dbPath = MessageFormat.format("/{0}/DB", targetPath);
            String scriptsPath = MessageFormat.format("/{0}/scripts", targetPath);
            String walletDirectory = MessageFormat.format("/{0}/wallet", targetPath);
            // ignoreExitCode is false, so a failing create command is raised as AgentException and
            // stops the preparation before anything runs.
            createDirectory(logsPath, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + logsPath + " directory"));
            createDirectory(scriptsPath, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + scriptsPath + " directory"));
            createDirectory(dbPath, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + dbPath + " directory"));
            createDirectory(walletDirectory, false);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + walletDirectory + " directory"));
            // Runs after the directories exist. A failing reset is only logged inside
            // resetDirectoryPermissions, so the next log line is written either way.
            resetDirectoryPermissions(targetPath);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Reset " + targetPath + " directory permissions completed successfully."));
            // Runs before dump_script.sh is copied and uses the same scripts directory, so both
            // scripts share the target layout created above.
            if (oracleRmanCleanDuplicatesScriptExecution) {
                executeCleanDuplicatesScript(configuration);
            }
            File destinationFile = copyResourceFile("dump_script.sh", targetPath + "/scripts", "dump_script.sh");
            changeFileMod(destinationFile);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("File " + destinationFile.getAbsolutePath() + " created as executable."));
            // Recorded for the cleanup in finally once the copy and chmod have succeeded.
            rmList.add(destinationFile.getAbsolutePath());
            return executeRmanDumpScript(configuration, walletConfiguration);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }

    /**
     * Copies clean_duplicate_files.sh into the scripts directory and runs it as the database OS
     * user. Errors are gathered from both the command output and logs/clean_duplicate_files.log,
     * with RMAN-07517 tolerated on top of the shared exclusions. Any remaining error sets the
     * status to ERROR, logs the whole file and throws. The script copy is removed in finally.
     */
    public void executeCleanDuplicatesScript(Configuration configuration) throws IOException, InterruptedException {
        List<String> rmList = new ArrayList<>();
        try {
            String targetPath = configuration.getMountConfiguration().getTarget();
            File cleanDuplicateFilesScript = copyResourceFile("clean_duplicate_files.sh", targetPath + "/scripts", "clean_duplicate_files.sh");
            changeFileMod(cleanDuplicateFilesScript);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("File " + cleanDuplicateFilesScript.getAbsolutePath() + " created as executable."));
            rmList.add(cleanDuplicateFilesScript.getAbsolutePath());
            // Arguments in order: parallelism, SID, database home, target and RMAN target string,
            // each in double quotes. {0}, the target, is used twice: as the directory prefix of
            // the script path and as the fourth argument.
            String rmanScriptRunCommand = MessageFormat.format("{0}/scripts/{1} \"{2}\" \"{3}\" \"{4}\" \"{0}\" \"{5}\"",
                    configuration.getMountConfiguration().getTarget(), "clean_duplicate_files.sh", configuration.getParallelProcessNo(), configuration.getDatabaseConfiguration().getDbSid(), configuration.getDatabaseConfiguration().getDbHomeDir(), GenericCommandBuilder.getRmanTargetString(configuration));
            String scriptExecuteAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(configuration.getDatabaseConfiguration().getOsUser(),
                    rmanScriptRunCommand);
            // A fresh copy, so adding RMAN-07517 here leaves the shared lists unchanged for other
            // steps.
            List<String> excludeErrorCodes = getCopyOfAllExcludedErrorCodes();
            excludeErrorCodes.add("RMAN-07517");
            // The exit code is ignored. Success is decided only by the error scans of the output
            // and of the log file below.
            String scriptExecuteAsUserCommandOutput = CommandLineExecutor.executeBashCommand(scriptExecuteAsUserCommand, true, configuration);
            String rmanLogFilePath = MessageFormat.format("/{0}/logs/clean_duplicate_files.log", configuration.getMountConfiguration().getTarget());
            // The script must leave its log file behind. If the file is missing, readFileToString
            // throws an IOException, which ends the step.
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

    /**
     * Runs one RDS-to-local cycle: isRefresh false for the initial copy, true for an incremental
     * refresh. For a multitenant source whose SID equals the RDS service name (ignoring case), a
     * hash-based eight-character staging SID is used; otherwise the uppercased SID. The
     * configuration's SID is overwritten before any step, so every later step reads the new value.
     * Any failure is rethrown as AgentException with the full stack trace, and the S3 mount is
     * released in finally.
     */
    public void executeRdsRman(Configuration configuration, boolean isRefresh) throws SQLException {
        boolean isMultitenantConfiguration = DBUtils.isMultitenantConfiguration(configuration);
        // Example: SID orcl with service name ORCL gives true, so a new staging SID is generated.
        // SID ORCLCDB with service ORCL gives false, and the uppercased SID is reused as the
        // staging SID.
        boolean isNewStageDbSidRequired = isMultitenantConfiguration && configuration.getDatabaseConfiguration()
                .getDbSid().equalsIgnoreCase(configuration.getOracleRdsParameters().getServiceName());
        String stagingDbSid = isMultitenantConfiguration ? generateStageDbSid(
                configuration.getDatabaseConfiguration().getDbSid().toUpperCase(),
                isNewStageDbSidRequired).toUpperCase() : null;
        // Non-multitenant runs always use the uppercased configured SID. A multitenant initial run
        // also keeps it at this point and switches to the staging SID only after the pfile has
        // been restored.
        String dbSid = isMultitenantConfiguration && isRefresh ? stagingDbSid :
                configuration.getDatabaseConfiguration().getDbSid().toUpperCase();
        configuration.getDatabaseConfiguration().setDbSid(dbSid);

        // Receives the directories that createRequiredDirectories creates on an initial run.
        final List<String> mkdirList = new ArrayList<>();
        final OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
        final String targetPath = configuration.getMountConfiguration().getTarget();
        final String scriptsPath = MessageFormat.format("{0}/scripts", targetPath);

        try {
            resetDirectoryPermissions(targetPath);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Reset " + targetPath + " directory permissions completed successfully."));
            // An initial run builds the local layout, installs sqlplus_wrapper.sh, writes the s3fs
            // password file when access keys are used, and runs every environment check. A refresh
            // relies on the layout and wrapper left by the initial run and only makes sure the
            // local instance is up.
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
            // verifyOracleRdsEnvironment unmounts the bucket in its own finally, so the bucket is
            // mounted again here for the rest of the cycle.
            s3BucketMountOrReuse(configuration);
            // One connection serves every RDS-side step below. It is closed before the unmount in
            // the outer finally.
            try (Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(),
                    oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword())) {
                // The pump directory and the local S3 directory are emptied first and then checked
                // empty, so the upload that follows carries only this run's backup pieces.
                cleanupPumpDirectoryWithStatusUpdate(configuration, connection);
                listFilesInS3LocalDirectory(configuration);
                cleanupS3fsDirectory(configuration);
                verifyPumpDirAndS3fsDirDoesNotHaveFiles(configuration, connection);
                // The crosscheck runs with expired records deleted before the backup reads the
                // archived-log catalogue.
                crosscheckArchiveLogs(configuration, connection);
                // A refresh backs up archived logs from the local database's highest sequence up
                // to the RDS maximum. An initial run takes a level 0 backup with archived logs and
                // the control file.
                if (isRefresh) {
                    backupDatabaseArchivelogSequence(configuration, connection);
                } else {
                    backupDatabaseIncremental(configuration, connection);
                }
                // Progress is reported as three stages of about a third each: backup, copy to S3,
                // restore to GI.
                configuration.getGiStatus().setStageName("(2 of 3) Copy to S3").setStagePercent(1).setPercent(33);
                transferBackupToS3AndWaitForCompletion(configuration, connection);
                // The local S3 view is listed again, so the uploaded files appear in the status
                // log.
                listFilesInS3LocalDirectory(configuration);

                configuration.getGiStatus().setStageName("(3 of 3) Restore to GI").setStagePercent(1).setPercent(66);
                if (isRefresh) {
                    restoreAndRecoverDatabaseIncremental(configuration);
                } else {
                    // The staging SID is passed so a multitenant source can switch to it once the
                    // pfile exists.
                    restoreAndRecoverDatabaseInitial(configuration, stagingDbSid);
                    if (isMultitenantConfiguration) {
                        // Each PDB found on RDS goes through the re-enable recovery script.
                        // reenableRecoverPdb throws AgentException, which ends the forEach at the
                        // first PDB that fails.
                        Set<String> pdbContainerNames = retrievePdbContainers(configuration);
                        pdbContainerNames.forEach(p -> reenableRecoverPdb(configuration, p));
                    }
                }
                // Both paths build a control file, using the multitenant script variant when the
                // source is a container database.
                createControlfile(configuration, isMultitenantConfiguration ? "create_controlfile_multitenant.sh" : "create_controlfile.sh");
                if (isMultitenantConfiguration && !isRefresh) {
                    // A multitenant initial run needs one more recovery pass, which can only run
                    // once the control file exists.
                    recoverMultitenantDatabase(configuration);
                }
                // rds_info.json records PSU, timezone, the multitenant flag and the staging SID.
                // cleanupPumpDirectory then removes this run's backup pieces from the RDS
                // directory.
                createRdsInfoLogFile(configuration, connection, isMultitenantConfiguration, stagingDbSid);
                cleanupPumpDirectory(configuration, connection);
            }
        } catch (Exception e) {
            // The message embeds the full stack trace, and the original exception is kept as the
            // cause of the AgentException.
            String msg = MessageFormat.format("Error during RDS RMAN {0} recovery: {1}", isRefresh ? "incremental" : "initial", ExceptionUtils.getStackTrace(e));
            logger.error(msg, e);
            throw new AgentException(MessageFormat.format(msg, e.getMessage()), e);
        } finally {
            // Runs after success and after failure. It unmounts only when a mount is found, so it
            // does nothing if mounting never happened.
            s3BucketUmount(configuration);
        }
    }

    /**
     * Logs an ls -l of the local s3fs directory. The || true suffix keeps a missing directory or
     * an ls failure from failing the command. The result goes to the status when one exists,
     * otherwise to the class logger.
     */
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

    /**
     * Opens its own RDS connection and reads PDB names through DBUtils. Blank names are skipped
     * and the set drops duplicates; iteration order is unspecified. Any failure, including a
     * connection error, becomes an AgentException that carries only the message.
     */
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



    /**
     * Deletes control-01.ctl from the mount target with a shell remove command. Stage percent is
     * set to 100 whether the command succeeds or throws. The original exception is rethrown
     * unchanged after its message is logged.
     */
    private void removeControlFile(Configuration configuration) throws IOException, InterruptedException {
        try {
            final String controlFilePath = configuration.getMountConfiguration().getTarget() + "/control-01.ctl";

            CommandLineExecutor.executeBashCommand(GenericCommandBuilder.buildRemoveFileCommand(Collections.singletonList(controlFilePath)),
                    configuration.getGiStatus());
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Removed control file {0}", controlFilePath))
                    .setStagePercent(100);
        } catch (Exception e) {
            final String message = MessageFormat.format("Remove control file command error: {0}", e.getMessage());
            configuration.getGiStatus().addLogMessage(message).setStagePercent(100);
            throw e;
        }
    }
   

    /**
     * Copies recover_database_multitenant.sh and runs it as the Oracle user with the SID, the
     * database home and the local S3 path, each single-quoted for the shell. The output is scanned
     * with five extra RMAN codes tolerated, and any remaining error line throws. Every failure is
     * rewrapped as an AgentException with only the message. The script copy is removed in finally.
     */
    private void recoverMultitenantDatabase(Configuration configuration) {
        final List<String> rmList = new ArrayList<>();
        try {
            final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            final String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());

            final File recoverScript =
                copyResourceFile("oracle/rds/recover_database_multitenant.sh", scriptsPath, "recover_database_multitenant.sh");
            // The copy is added to rmList before chmod, so it is removed even if chmod fails.
            rmList.add(recoverScript.getAbsolutePath());
            changeFileMod(recoverScript);

            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

            final String recoverCommand = MessageFormat.format("{0} {1} {2} {3}",
                              recoverScript.getAbsolutePath(),
                              singleQuoteShellArgument(configuration.getDatabaseConfiguration().getDbSid()),
                              singleQuoteShellArgument(configuration.getDatabaseConfiguration().getDbHomeDir()),
                              singleQuoteShellArgument(configuration.getAwsParameters().buildFullS3fsPath()));

            configuration.getGiStatus().addLogMessage("Command[recover multitenant db]: " + recoverCommand);

            final String recoverCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration
                                                                                                                   .getDatabaseConfiguration().toDatabaseVariables(),
                                                                                                               recoverCommand);
            // The exit code is ignored (true). The error scan below decides success, so tolerated
            // RMAN codes do not end the recovery.
            final String recoverOutput = CommandLineExecutor.executeCommandLine(recoverCommandAsOsUser, true, configuration.getGiStatus());

            /* RMAN codes that are tolerated in the output of this recovery */
            final List<String> excludeErrorCodes = new ArrayList<>(defaultExcludeErrorCodes);
            excludeErrorCodes.add("RMAN-00571");
            excludeErrorCodes.add("RMAN-00569");
            excludeErrorCodes.add("RMAN-03002");
            excludeErrorCodes.add("RMAN-06054");
            excludeErrorCodes.add("RMAN-07518");
            final List<String> errorLines = getAnyErrorLines(recoverOutput, excludeErrorCodes);

            if (!errorLines.isEmpty()) {
                final String msg = MessageFormat.format("{0} script execution errors: {1}",
                                                        "recover_database_multitenant.sh",
                                                        StringUtils.join(errorLines, "; "));

                logger.error(msg);
                throw new AgentException(msg);
            }

            // Elapsed time since this method started, written out in words for the status log.
            final String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus()
                         .addLogMessage(MessageFormat.format("Recover database with multitenant configuration completed successfully in {0}.",
                                                             duration))
                         .setStagePercent(90);
        } catch (Exception e) {
            final String msg = MessageFormat.format("Failed to recover database with multitenant configuration. Error: {0}", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }


    /**
     * Wraps any value in bash single quotes. Each embedded quote becomes '\'', which closes the
     * string, adds an escaped quote and reopens it. Example: O'Brien becomes 'O'\''Brien'. A null
     * value becomes the text 'null' because String.valueOf is used.
     */
    public static String singleQuoteShellArgument(Object value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


    /**
     * Starts an rdsadmin crosscheck with expired records deleted. It then finds the newest
     * rds-rman-crosscheck-archivelog file in BDUMP and polls its text once a second until a line
     * contains recovery manager complete, ignoring case. The poll runs at least once and at most
     * CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS times; with 3 attempts the reads happen after about 1, 2
     * and 3 seconds. A missing log file, a timeout or any SQL failure ends in AgentException.
     */
    private void crosscheckArchiveLogs(Configuration configuration, Connection connection) {
        try (Statement statement = connection.createStatement()) {
            final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

            final String command =
                    "BEGIN\n" +
                            "    rdsadmin.rdsadmin_rman_util.crosscheck_archivelog(\n" +
                            " p_delete_expired => TRUE,\n" +
                            " p_rman_to_dbms_output => FALSE);\n" +
                            " END;";
            // An anonymous PL/SQL block run through executeUpdate; it returns no rows, only starts
            // the crosscheck.
            statement.executeUpdate(command);

            configuration.getGiStatus().addLogMessage("Command[CROSSCHECK_ARCHIVELOG]: " + command);
            final String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus()
                         .addLogMessage(MessageFormat.format("Crosscheck archived logs has been executed {0}", duration))
                         .setStagePercent(100);
            int waitAttemptsLeft = CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS;
            boolean checkInProgress = true;

            // find the latest crosscheck log file
            String fileNameCommand = "SELECT filename FROM (" +
                    "SELECT filename, mtime       FROM TABLE (rdsadmin.rds_file_util.listdir(p_directory => 'BDUMP'))       " +
                    "where FILENAME like 'rds-rman-crosscheck-archivelog%'       ORDER BY mtime DESC) WHERE rownum < 2";
            configuration.getGiStatus().addLogMessage("Command[CROSSCHECK_ARCHIVELOG]: " + fileNameCommand);
            // ORDER BY mtime DESC in the inner query and rownum < 2 in the outer one return only
            // the newest crosscheck log file.
            ResultSet fileNameResultSet = statement.executeQuery(fileNameCommand);
            String fileName = null;
            if (fileNameResultSet.next()) {
                fileName = fileNameResultSet.getString("FILENAME");
            }
            fileNameResultSet.close();

            // If BDUMP holds no matching file there is nothing to poll, so the method stops before
            // entering the loop.
            if (fileName == null) {
                final String msg = "Empty file name during crosscheck archived logs";
                logger.error(msg);
                throw new AgentException(msg);
            }

            configuration.getGiStatus().addLogMessage("File name in crosscheck archived log is " + fileName);

            // The doubled quotes in the pattern produce the single quotes SQL needs around BDUMP
            // and around the file name.
            String textCommand = MessageFormat.format("SELECT text FROM table(rdsadmin.rds_file_util.read_text_file(''BDUMP'', ''{0}''))",
                    fileName
            );
            do {
                TimeUnit.SECONDS.sleep(CROSSCHECK_ARCHIVED_LOGS_DELAY_SEC);
                configuration.getGiStatus().addLogMessage("Command[CROSSCHECK_ARCHIVELOG]: " + textCommand);
                // A failed read inside one poll is logged and treated as not finished, so the loop
                // tries again until the attempts run out.
                try (ResultSet resultSet = statement.executeQuery(textCommand)) {
                    while (resultSet.next()) {
                        String text = resultSet.getString("TEXT");
                        if (text != null) {
                            configuration.getGiStatus().addLogMessage(text);
                            // break leaves only the row loop. The do-while condition then sees
                            // checkInProgress as false and stops polling.
                            if (text.toLowerCase().contains("recovery manager complete")) {
                                // crosscheck completed
                                checkInProgress = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Could not execute SQL statement due to error", e);
                }
            } while (--waitAttemptsLeft > 0 && checkInProgress);

            if (checkInProgress) {
                // The reported seconds are attempts times the fixed one-second delay; time spent
                // running the queries is not counted.
                throw new AgentException(MessageFormat.format("Crosscheck archived logs did not completed after {0} seconds.",
                                                              CROSSCHECK_ARCHIVED_LOGS_ATTEMPTS * CROSSCHECK_ARCHIVED_LOGS_DELAY_SEC));
            }

            configuration.getGiStatus()
                         .addLogMessage("Crosscheck archived logs has been finished")
                         .setStagePercent(100);

        } catch (Exception e) {
            // Every failure, including the timeout and the missing file above, is rewrapped with
            // only its message text.
            final String msg = MessageFormat.format("Failed to crosscheck archived logs. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }


    /**
     * Installs sqlplus_wrapper.sh into the given scripts directory with mode 777. Only the initial
     * RDS run calls this, and restoreAndRecoverDatabaseInitial and
     * backupDatabaseArchivelogSequence both expect the wrapper at scripts/sqlplus_wrapper.sh.
     */
    private void copyWrapperFileToDirectory(String path)
            throws IOException, InterruptedException {

        File sqlplusWrapperScript = copyResourceFile("oracle/sqlplus_wrapper.sh", path, "sqlplus_wrapper.sh");
        changeFileMod(sqlplusWrapperScript);
    }


    /**
     * Creates the required directories under the target path.
     *
     * @param configuration the configuration
     * @param targetPath    the target path
     * @param mkdirList     receives the created directories
     */
    private void createRequiredDirectories(Configuration configuration, String targetPath, List<String> mkdirList) {
        // Every path lies under the target. The data directory holds admin/<SID>/adump for audit
        // files and FRA, both built from the SID held by the configuration at this point.
        final String osUser = configuration.getDatabaseConfiguration().getOsUser();
        final String logsPath = MessageFormat.format("{0}/logs", targetPath);
        final String dbPath = MessageFormat.format("{0}/DB", targetPath);
        final String scriptsPath = MessageFormat.format("{0}/scripts", targetPath);
        final String walletDirectory = MessageFormat.format("{0}/wallet", targetPath);
        final String dataDirectory = MessageFormat.format("{0}/{1}", targetPath, DBUtils.DB_DATA_FOLDER);
        final String auditFileDestDirectory = MessageFormat.format(
                "{0}/admin/{1}/adump", dataDirectory, configuration.getDatabaseConfiguration().getDbSid()
        );
        final String dbCreateFileDestDirectory = MessageFormat.format("{0}/FRA", dataDirectory);

        mkdirList.add(scriptsPath);
        mkdirList.add(targetPath);
        mkdirList.add(logsPath);
        mkdirList.add(dbPath);
        mkdirList.add(walletDirectory);
        mkdirList.add(dataDirectory);
        mkdirList.add(auditFileDestDirectory);
        mkdirList.add(dbCreateFileDestDirectory);

        // Each directory is created in list order as the OS user, so that user owns it. mkdirList
        // is filled before creation starts, so after a failure it also lists paths that were never
        // created.
        for (String dir : mkdirList) {
            createDirectoryAsUser(dir, osUser);
            configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Created " + dir + " directory"));
        }
    }


    /**
     * Creates the s3fs password file on instance.
     *
     * @param configuration the configuration
     * @throws Exception the exception
     */
    private void createS3fsPasswordFile(Configuration configuration) throws Exception {
        // The file content is the access key ID and the secret joined by a colon. The file is
        // written as root, then handed to the OS user and group oinstall and limited to mode 600,
        // so only that user can read the credentials s3fs needs.
        final String osUser = configuration.getDatabaseConfiguration().getOsUser();
        final String osGroup = "oinstall";
        final AWSParameters awsParameters = configuration.getAwsParameters();
        final String passwordFileContent =
            MessageFormat.format("{0}:{1}", awsParameters.getCredentialsAccessKeyId(), awsParameters.getCredentialsSecretAccessKey());

        // asRoot is true, so the create command is not wrapped in a user switch. Any shell output
        // makes createFileAsUser throw.
        createFileAsUser(configuration, DBUtils.AWS_PASSWD_S3FS_PATH, passwordFileContent, true);

        configuration.getGiStatus().addLogMessage(MessageFormat.format("''{0}'' password file created successfully", DBUtils.AWS_PASSWD_S3FS_PATH));

        final String changeOwnerForPasswdS3FsCommand = GenericCommandBuilder.changeOwnerCommand(osUser, osGroup, DBUtils.AWS_PASSWD_S3FS_PATH);
        CommandLineExecutor.executeBashCommand(changeOwnerForPasswdS3FsCommand, configuration);
        // 600 is passed as an int and rendered as the text 600 for chmod, so no leading zero is
        // needed.
        changeFileMod(DBUtils.AWS_PASSWD_S3FS_PATH, 600);
        configuration.getGiStatus()
                     .addLogMessage(MessageFormat.format(
                         "Change owner of ''{0}'' to {1}:{2} completed successfully",
                         DBUtils.AWS_PASSWD_S3FS_PATH,
                         osUser,
                         osGroup
                     ))
                     .setStagePercent(20);

    }


    /**
     * Starts the local Oracle database if its PMON process is not running.
     *
     * @param configuration
     * @throws IOException
     * @throws InterruptedException
     */
    private void startLocalOracleIfStopped(Configuration configuration) throws IOException, InterruptedException {
        // A PID of 0 means no pmon process exists for the SID. The database is then started
        // through SQL*Plus, any error line in that output fails, and pmon is looked up a second
        // time, failing if it is still absent. An instance that is already running is left
        // untouched.
        long stagingOraclePidFirst = getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                                                      configuration.getDatabaseConfiguration().getDbSid());
        if (stagingOraclePidFirst == 0) {
            String sqlPlusStartupCommand = GenericCommandBuilder.buildSqlPlusCommand(configuration.getDatabaseConfiguration(),
                                                                GenericCommandBuilder.START_DB_COMMAND);

            String sqlPlusStartupOutput = CommandLineExecutor.executeBashCommand(sqlPlusStartupCommand, configuration);

            // A null exclusion list means every RMAN, ORA, Linux, MySQL or PostgreSQL error line
            // counts.
            List<String> scriptErrors = getAnyErrorLines(sqlPlusStartupOutput, null);

            if (!scriptErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                    "Failed to start DB ''{0}''. Oracle errors: {1}",
                    configuration.getDatabaseConfiguration().getDbSid(),
                    StringUtils.join(scriptErrors, "; ")
                ));
            }

            long stagingOraclePidSecond = getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                                                           configuration.getDatabaseConfiguration().getDbSid());
            if (stagingOraclePidSecond == 0) {
                throw new AgentException(MessageFormat.format(
                    "Failed to start DB ''{0}''",
                    configuration.getDatabaseConfiguration().getDbSid()
                ));
            }
        }
    }



    /**
     * Writes the RDS info to rds_info.json in the mount target.
     *
     * @param configuration
     * @throws IOException
     */
    private void createRdsInfoLogFile(Configuration configuration, Connection connection, boolean isMultitenant, String stagingDbSid)
            throws IOException {
        // getRdsInfo leaves the multitenant flag and the staging SID empty; both are set here from
        // the caller's values before the object is written.
        RdsInfo rdsInfo = getRdsInfo(configuration, connection);

        rdsInfo.setIsMultitenant(isMultitenant);
        rdsInfo.setStagingDbSid(stagingDbSid);

        // The file sits directly in the mount target. writeStringToFile replaces any earlier
        // content, so each run leaves only its own data.
        File infoFile = new File(configuration.getMountConfiguration().getTarget(), "rds_info.json");

        FileUtils.writeStringToFile(
            infoFile,
            AgentApp.getObjectMapper()
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(rdsInfo),
            StandardCharsets.UTF_8
        );
    }


    /**
     * Runs nine SQL Server RDS prerequisite checks in a fixed order. Each one throws
     * AgentException on failure, so the checks after it are skipped. Stage percent rises by five
     * per passed check, from 5 to 45. One access key pair builds both the S3 and the RDS clients.
     */
    public void verifyMssqlRdsEnvironment(MssqlConfiguration configuration) {
        final GIStatus status = configuration.getGiStatus();
        final MssqlAwsParameters awsParameters = configuration.getAwsParameters();
        final MssqlRdsParameters mssqlRdsParameters = configuration.getMssqlRdsParameters();
        final S3Credentials s3Credentials = new S3Credentials(awsParameters.getCredentialsAccessKeyId(), awsParameters.getCredentialsSecretAccessKey());
        final RdsCredentials rdsCredentials = new RdsCredentials(
                mssqlRdsParameters.getUser(),
                mssqlRdsParameters.getPassword(),
                mssqlRdsParameters.getEndpoint(),
                mssqlRdsParameters.getPort()
        );

        final AmazonS3 s3Client = awsService.getS3Client(s3Credentials);
        final AmazonRDS rdsClient = awsService.getRdsClient(s3Credentials);

        final String bucketName = awsParameters.getS3BucketName();
        verifyS3ExistsOnAwsAccount(s3Client, bucketName);
        logGiStatusCheckProgress(status, 5, "Verification #1 [OK] S3 exists on AWS account");

        verifyRdsExistsOnAwsAccount(rdsClient, rdsCredentials);
        logGiStatusCheckProgress(status, 10, "Verification #2 [OK] RDS exists on AWS account");

        verifySameRegionForS3AndRds(s3Client, rdsClient, bucketName, rdsCredentials);
        logGiStatusCheckProgress(status, 15, "Verification #3 [OK] same region for S3 and RDS");

        verifySqlServerBackupRestoreOption(rdsClient, rdsCredentials);
        logGiStatusCheckProgress(status, 20, "Verification #4 [OK] SQL Server backup restore option");

        verifyIamRoleConfiguration(rdsClient, rdsCredentials, s3Credentials, bucketName);
        logGiStatusCheckProgress(status, 25, "Verification #5 [OK] IAM role configuration");

        verifyAutomatedBackupEnabled(rdsClient, rdsCredentials);
        logGiStatusCheckProgress(status, 30, "Verification #6 [OK] automated backup enabled");

        // The bucket must carry the BucketOwnerPreferred ownership rule; the rule name is passed
        // through to AwsService.
        verifyBucketOwnership(s3Client, bucketName, "BucketOwnerPreferred");
        logGiStatusCheckProgress(status, 35, "Verification #7 [OK] bucket ownership");

        verifyBucketPolicyOnWrite(s3Client, bucketName);
        logGiStatusCheckProgress(status, 40, "Verification #8 [OK] bucket policy on write");

        // The last check queries the database itself through AwsService, using the database name
        // and the RDS credentials.
        verifyS3TransactionLogCopyConfiguration(mssqlRdsParameters.getDatabaseName(), rdsCredentials, awsParameters);
        logGiStatusCheckProgress(status, 45, "Verification #9 [OK] S3 transaction log copy configuration");
    }


    /**
     * A null status skips logging without error, so these checks also run without a status object.
     */
    private void logGiStatusCheckProgress(GIStatus status, int percent, String message) {
        if (status != null) {
            status.setStagePercent(percent)
                  .getLogs()
                  .add(Utils.currentTimestampBlock(message));
        }
    }


    /**
     * A false result and an SQLException both fail the check; an SQLException is kept as the
     * cause.
     */
    private void verifyS3TransactionLogCopyConfiguration(String databaseName, RdsCredentials rdsCredentials, MssqlAwsParameters awsParameters) {
        try {
            if (!awsService.hasTransactionLogConfiguration(databaseName, rdsCredentials, awsParameters)) {
                throw new AgentException(MessageFormat.format(
                        "Database ''{0}'' does not contain S3 transaction log copy configuration", databaseName
                ));
            }
        } catch (SQLException e) {
            throw new AgentException(MessageFormat.format(
                    "Could not verify S3 transaction log copy configuration for database ''{0}'' due to exception: {1}",
                    databaseName, e.getMessage()
            ), e);
        }
    }


    /**
     * Throws when AwsService reports that the instance found by endpoint and port lacks the
     * SQLSERVER_BACKUP_RESTORE option.
     */
    private void verifySqlServerBackupRestoreOption(AmazonRDS rdsClient, RdsCredentials rdsCredentials) {
        if (!awsService.hasSqlServerBackupRestoreOption(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort())) {
            throw new AgentException("RDS instance does not have SQLSERVER_BACKUP_RESTORE option");
        }
    }


    /**
     * Throws when AwsService rejects the bucket's write policy; what counts as correct is decided
     * inside AwsService.
     */
    private void verifyBucketPolicyOnWrite(AmazonS3 s3Client, String bucketName) {
        if (!awsService.hasBucketPolicyOnWrite(s3Client, bucketName)) {
            throw new AgentException(MessageFormat.format("Bucket ''{0}'' policy on write has configured incorrectly", bucketName));
        }
    }


    /**
     * Throws when the bucket does not have the named ownership rule.
     */
    private void verifyBucketOwnership(AmazonS3 s3Client, String bucketName, String ownershipRule) {
        if (!awsService.hasBucketOwnership(s3Client, bucketName, ownershipRule)) {
            throw new AgentException(MessageFormat.format("Bucket ''{0}'' does not have ownership rule ''{1}''", bucketName, ownershipRule));
        }
    }


    /**
     * Throws when automated backups are off for the instance at the given endpoint and port.
     */
    private void verifyAutomatedBackupEnabled(AmazonRDS rdsClient, RdsCredentials rdsCredentials) {
        if (!awsService.isAutomatedBackupEnabled(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort())) {
            throw new AgentException(MessageFormat.format("Automated backup is not enabled on RDS instance ''{0}''.", rdsCredentials.getEndpoint()));
        }
    }


    /**
     * Throws when AwsService finds no IAM role permission linking the instance to the bucket for
     * these credentials.
     */
    private void verifyIamRoleConfiguration(AmazonRDS rdsClient, RdsCredentials rdsCredentials, S3Credentials s3Credentials, String bucketName) {
        if (!awsService.hasIamRolePermission(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort(), s3Credentials, bucketName)) {
            throw new AgentException("IAM role does not exist on AWS");
        }
    }


    /**
     * Fetches both regions. A lookup exception is logged and kept as text so the error below can
     * include it. If either region is blank the check fails, naming S3 when the S3 region is blank
     * and RDS otherwise. Regions are lowercased and trimmed, then match when either one starts
     * with the other: us-east-1 and US-EAST-1 pass, us-east-1 and us-west-2 fail.
     */
    private void verifySameRegionForS3AndRds(AmazonS3 s3Client, AmazonRDS rdsClient, String bucketName, RdsCredentials rdsCredentials) {
        String s3Region = null;
        String rdsRegion = null;
        String error = null;
        try {
            s3Region = awsService.getS3Region(s3Client, bucketName);
            rdsRegion = awsService.getRdsRegion(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort());
        } catch (Exception e) {
            error = MessageFormat.format("Could not define whether S3/RDS exists on AWS or not due to exception: {0}", e.getMessage());
            logger.error(error, e);
        }

        if (StringUtils.isBlank(s3Region) || StringUtils.isBlank(rdsRegion)) {
            throw new AgentException(MessageFormat.format(
                    "Cannot get region for {0}{1}",
                    StringUtils.isBlank(s3Region) ? "S3" : "RDS",
                    StringUtils.isBlank(error) ? "" : ", error: " + error
            ));
        }

        s3Region = s3Region.toLowerCase().trim();
        rdsRegion = rdsRegion.toLowerCase().trim();

        if (!rdsRegion.startsWith(s3Region) && !s3Region.startsWith(rdsRegion)) {
            throw new AgentException(MessageFormat.format("S3 and RDS regions do not match. S3 region: {0}, RDS region: {1}", s3Region, rdsRegion));
        }
    }


    /**
     * The region lookup doubles as an existence test. An exception is logged only as a warning,
     * and a blank region then fails with the endpoint and port in the message.
     */
    private void verifyRdsExistsOnAwsAccount(AmazonRDS rdsClient, RdsCredentials rdsCredentials) {
        String rdsRegion = null;

        try {
            rdsRegion = awsService.getRdsRegion(rdsClient, rdsCredentials.getEndpoint(), rdsCredentials.getPort());
        } catch (Exception e) {
            logger.warn("Could not define whether RDS exists on AWS or not due to exception", e);
        }

        if (StringUtils.isBlank(rdsRegion)) {
            throw new AgentException(MessageFormat.format(
                    "RDS with endpoint {0} and port {1} does not exist on AWS",
                    rdsCredentials.getEndpoint(), rdsCredentials.getPort()
            ));
        }
    }


	/**
	 * Same pattern for the bucket: a region that is blank, or that could not be read, reports the
	 * bucket as missing.
	 */
	private void verifyS3ExistsOnAwsAccount(AmazonS3 s3Client, String bucketName) {
		String s3Region = null;
		try {
			s3Region = awsService.getS3Region(s3Client, bucketName);
		} catch (Exception e) {
			logger.warn("Could not define whether S3 exists on AWS or not due to exception", e);

		}
		if (StringUtils.isBlank(s3Region)) {
			throw new AgentException(MessageFormat.format("S3 bucket name {0} does not exist on AWS", bucketName));
		}
	}


	/**
	 * Runs checks #1 to #10 in an order that matters. Host checks and JDBC reachability come
	 * first, then database checks on one connection. #6 writes a test file into the RDS directory,
	 * the bucket is mounted, #7 uploads that file and reads it through s3fs, and #10 reads it
	 * again and deletes it; reordering these breaks the file handoff. A failure in #9 is only
	 * logged as a warning. The bucket is unmounted in finally.
	 */
	private void verifyOracleRdsEnvironment(Configuration configuration) throws Exception {
		OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
		verifySidIsNotRunning(configuration);
		verifyS3fsIsInstalled(configuration);
		verifyJdbcConnectionToRds(configuration);

		try (Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(),
				oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword());) {
			verifyForceLoggingIsEnabledInRds(configuration, connection);
			verifyRdsArchivelogRetention(configuration, connection);
			verifyDbDirectoryIsAvailable(configuration, connection);
			s3BucketMountOrReuse(configuration);
			verifyRdsCopyToS3BucketFolder(configuration, connection);
			verifyRdsUserIsRdsAdmin(configuration, connection);
			verifyOracleHomeIsTheSameVersion(configuration, connection);
			verifyS3fsTestFileContentAndRemoveIt(configuration);
		} finally {
			s3BucketUmount(configuration);
		}
	}


	/**
	 * Reads the test file through the s3fs mount, removes newline characters and compares the
	 * result with the expected text. It then deletes the file and lists the directory to confirm
	 * the name is gone. A missing file throws from readFileToString. A failed delete is silent
	 * until the listing still shows the name.
	 */
	private void verifyS3fsTestFileContentAndRemoveIt(Configuration configuration) throws Exception {
		configuration.getGiStatus().addLogMessage("Starting verification #10: Access to S3 bucket");

		final String testFilename = MessageFormat.format("acc_s3_testfile_{0}.log", configuration.getGiid());
		final String s3fsDirectory = configuration.getAwsParameters().buildFullS3fsPath();
		final String testFilePath = MessageFormat.format("{0}/{1}", s3fsDirectory, testFilename);

		String testFileContent = FileUtils.readFileToString(new File(testFilePath), StandardCharsets.UTF_8);
		if (StringUtils.isNotBlank(testFileContent)) {
			testFileContent = testFileContent.replaceAll("\n", ""); // remove line breaks
		}
		if (!TEST_FILE_CONTENT_ORIGINAL_TEXT.equals(testFileContent)) {
			throw new AgentException(MessageFormat.format("Test file content read error. Expect:''{0}'' to be equal to ''{1}'' ", TEST_FILE_CONTENT_ORIGINAL_TEXT, testFileContent));
		}

		List<String> rmList = new ArrayList<>();
		rmList.add(testFilePath);
		// A null status means removal errors are not logged; the directory listing below is the
		// only check that the delete worked.
		Utils.removeFilesSilently(rmList, null);
		String[] s3fsFilesAndDirectories = Utils.listFilesAndDirectories(s3fsDirectory);

		// Exact name match against the directory listing. Any hit means the delete did not take
		// effect on the mounted bucket.
		final String removedFilename = Arrays.stream(s3fsFilesAndDirectories).filter(s -> s.equals(testFilename)).findAny().orElse(null);
		if (StringUtils.isNotBlank(removedFilename)) {
			throw new AgentException(MessageFormat.format("Test file can not be removed from mounted S3FS. Directory:''{0}'' to be equal to ''{1}'' ", s3fsDirectory,
					StringUtils.join(s3fsFilesAndDirectories, " \n")));
		}

		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Verification #10 [OK] S3FS test file found ''{0}''. Test file content passed verification. Test file successfully removed.", testFilePath));
	}


	/**
	 * Looks up the mount for the local mount path and the S3 path. It unmounts only when details
	 * are found, so calling it when nothing is mounted does nothing.
	 */
	public void s3BucketUmount(Configuration configuration) {
		String mountDetails = fileSystemService.getMountDetails(configuration.getAwsParameters().getS3LocalMountPath(), configuration.getAwsParameters().buildFullS3fsPath(), false);
		if (mountDetails != null) {
			fileSystemService.unmount(configuration.getAwsParameters().getS3LocalMountPath(), true);
		}
	}


	/**
	 * Uploads the test file written by check #6 from the RDS directory to S3, waiting with
	 * one-second polls, and reads it back through the s3fs mount. Empty content is reported with
	 * masked keys; otherwise newlines are removed and the text must equal the expected string. The
	 * file stays in the bucket for check #10.
	 */
	private void verifyRdsCopyToS3BucketFolder(Configuration configuration, Connection connection) throws IOException {
		configuration.getGiStatus().addLogMessage("Starting verification #7: Access to S3 bucket");

		final String testFilename = MessageFormat.format("acc_s3_testfile_{0}.log", configuration.getGiid());
		final String testFilePath = MessageFormat.format("{0}/{1}", configuration.getAwsParameters().buildFullS3fsPath(), testFilename);
		transferBackupToS3AndWaitForCompletion(configuration, connection, testFilename);

		String testFileContent = FileUtils.readFileToString(new File(testFilePath), Charsets.UTF_8);
		if (Utils.isEmpty(testFileContent)) {
			throw new AgentException(MessageFormat.format("Cannot access S3 bucket {0} using access key {1}/{2}.", configuration.getAwsParameters().getS3BucketName(),
					Utils.maskPassword(configuration.getAwsParameters().getCredentialsAccessKeyId()), Utils.maskPassword(configuration.getAwsParameters().getCredentialsSecretAccessKey())));
		}
		if (StringUtils.isNotBlank(testFileContent)) {
			testFileContent = testFileContent.replaceAll("\n", ""); // remove line breaks
		}
		if (StringUtils.isBlank(testFileContent) || !testFileContent.equals(TEST_FILE_CONTENT_ORIGINAL_TEXT)) {
			throw new AgentException(MessageFormat.format("Test file content read error. Expect:`{0}` to be equal to `{1}` ", TEST_FILE_CONTENT_ORIGINAL_TEXT, testFileContent));
		}
		configuration.getGiStatus().addLogMessage(MessageFormat
				.format("Verification #7 [OK] Transfer test file ''{0}'' from backup directory to S3 ''{1}'' completed successfully", testFilename, testFilePath));
	}


	/**
	 * Fails when the retention value is unreadable, not numeric or 0. Any other parsed value
	 * passes.
	 */
	private void verifyRdsArchivelogRetention(Configuration configuration, Connection connection) throws SQLException {
		configuration.getGiStatus().addLogMessage("Starting verification #5: RDS archivelog retention");

		Integer archivelogRetention = getRdsArchivelogRetention(connection);
		if(archivelogRetention == null || archivelogRetention == 0) {
			throw new AgentException(
						"Archivelog retention hours should be > 0. Current value: " + 
						((archivelogRetention != null) ? archivelogRetention : "null")
					);
		}

		configuration.getGiStatus().addLogMessage("Verification #5 [OK] RDS archivelog retention hours > 0. Current value: " + archivelogRetention);
	}


	/**
	 * Returns the first row's value parsed as an int. No row, a blank value, or a value with
	 * non-digit characters gives null. Example: 24 gives 24, while -1 gives null because isNumeric
	 * rejects the minus sign.
	 */
	private static Integer getRdsArchivelogRetention(Connection connection) throws SQLException {
		String hoursOutput = null;
		Integer hours = null;
		
		try (Statement statement = connection.createStatement(); ) {
			ResultSet rs = statement.executeQuery("SELECT value FROM rdsadmin.rds_configuration WHERE name = 'archivelog retention hours'");
			if (rs.next()) {
			    hoursOutput = rs.getString(1);
			}
		}

		if (StringUtils.isNotBlank(hoursOutput) && StringUtils.isNumeric(hoursOutput)) {
			hours = Integer.parseInt(hoursOutput);
		}

		return hours;
	}


	/**
	 * Throws, with the enabling command in the message, when v$database reports force logging as
	 * anything other than YES.
	 */
	private void verifyForceLoggingIsEnabledInRds(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #4: Force logging in Rds");

		boolean isForceLoggingEnabled = isForceLoggingEnabled(connection);
		if (!isForceLoggingEnabled) {
			throw new AgentException("Force logging is not enabled in RDS. To enable it execute following command:\n"
					+ "exec rdsadmin.rdsadmin_util.force_logging(p_enable => true);");
		}
		configuration.getGiStatus().addLogMessage("Verification #4 [OK] Force logging is enabled in RDS");
	}


	/**
	 * Requires the RDS user to hold the DBA role and to have both READ and WRITE on the backup
	 * directory. No grant rows at all reports the directory as missing. A missing privilege is
	 * named in the message: READ when read is absent, otherwise WRITE.
	 */
	private void verifyRdsUserIsRdsAdmin(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #8: Rds user and permissions");
		boolean accountAlreadyExists = isAccountAlreadyExists(configuration, connection);
		if (!accountAlreadyExists) {
			throw new AgentException("Force logging is not enabled in RDS. To enable it execute following command:\n"
					+ "exec rdsadmin.rdsadmin_util.force_logging(p_enable => true);");
		}
		RdsDirectoryPrivileges directoryPrivileges = getDirectoryPrivileges(configuration, connection);
		if (directoryPrivileges == null) {
			throw new AgentException(MessageFormat.format("Cannot find RDS directory ''{0}''", configuration.getAwsParameters().getBackupDirectoryName().toUpperCase()));
		}
		if (!directoryPrivileges.isRead() || !directoryPrivileges.isWrite()) {
			throw new AgentException(MessageFormat.format("Insufficient {0} privileges to work with TDS directory ''{1}''", directoryPrivileges.isRead() ? "WRITE" : "READ",
					configuration.getAwsParameters().getBackupDirectoryName().toUpperCase()));
		}
		configuration.getGiStatus().addLogMessage("Verification #8 [OK] DB user is RDS Admin with read&write permissions");
	}


	/**
	 * Compares the RDS PSU with the local Oracle home's PSU on the major part returned by
	 * Utils.getVersion with 1. The local value comes from get_psu.sh run against the dummy
	 * instance. It then checks that the local home has the timezone file for the RDS timezone
	 * version. Every failure is caught and logged as a warning, so this check never stops the run.
	 * The copied script is removed in finally.
	 */
	private void verifyOracleHomeIsTheSameVersion(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #9: Oracle home version");
		List<String> rmList = new ArrayList<>();

		try {
			RdsInfo rdsInfo = getRdsInfo(configuration, connection);

			final String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
			// Writes the dummy instance's init file into the Oracle home, which get_psu.sh needs
			// when run with the dummy database name.
			createDummyDbFilesOnZfsDirectory(configuration, scriptsPath);
			File databaseInfoScript = copyResourceFile("oracle/rds/get_psu.sh", scriptsPath, "get_psu.sh");
			changeFileMod(databaseInfoScript);
			rmList.add(databaseInfoScript.getAbsolutePath());

			String databaseInfoScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}''", databaseInfoScript.getAbsolutePath(), DBUtils.RDS_DUMMY_DB_NAME,
					configuration.getDatabaseConfiguration().getDbHomeDir());
			String databaseInfoScriptRunCommandAsDummyUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().getOsUser(), DBUtils.RDS_DUMMY_DB_NAME,
					configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleBase(), configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleHome(),
					databaseInfoScriptRunCommand);

			String databaseInfoScriptOutput = CommandLineExecutor.executeCommandLine(databaseInfoScriptRunCommandAsDummyUser, true, configuration.getGiStatus());
			// Only RMAN and ORA lines count as errors here, and no codes are excluded.
			List<String> errorLines = getErrorLines(databaseInfoScriptOutput, new ArrayList<String>(), true, true, false, false);
			if (!errorLines.isEmpty()) {
				String msg = MessageFormat.format("get_psu.sh script execution errors: {0}", StringUtils.join(errorLines, "; "));
				logger.error(msg);
				throw new AgentException(msg);
			}

			// Example: the output line ===psu===19.21 gives 19.21.
			List<String> psuLines = getLines(databaseInfoScriptOutput, ".*===psu===.*", "===psu===");
			// The marker line must exist and carry a value that is neither blank nor the text
			// null.
			if (psuLines.isEmpty() || StringUtils.isBlank(psuLines.get(0)) || psuLines.get(0).trim().equalsIgnoreCase("null")) {
				throw new AgentException("Cannot get PSU from local dummy database.");
			}
			String psuFromStagingHost = psuLines.get(0);
			String majorPsuFromStagingHost = Utils.getVersion(psuFromStagingHost, 1);
			String majorPsuFromRdsSide = Utils.getVersion(rdsInfo.getPsu(), 1);

			if (!majorPsuFromStagingHost.equals(majorPsuFromRdsSide)) {
				throw new AgentException(MessageFormat.format("The staging host PSU and RDS PSU versions do not match. Local Oracle PSU ''{0}'' expect to be equal or starts with RDS PSU ''{1}''",
						psuFromStagingHost, rdsInfo.getPsu()));
			}

			// checking timezone
			if (StringUtils.isBlank(rdsInfo.getTimezone()) || !StringUtils.isNumeric(rdsInfo.getTimezone())) {
				throw new AgentException(MessageFormat.format("RDS timezone ''{0}'' must be a number", rdsInfo.getTimezone()));
			}
			// The numeric check above limits what reaches this shell command. The command counts
			// matching files; version 32, for example, looks for timezone_32.dat under the Oracle
			// home.
			String timezonePhysicalFileCommand = MessageFormat.format("export ver={0} ; ls $ORACLE_HOME/oracore/zoneinfo/timezone_$ver.dat | wc -l", rdsInfo.getTimezone());

			String timezonePhysicalFileCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().getOsUser(), DBUtils.RDS_DUMMY_DB_NAME,
					configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleBase(), configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleHome(),
					timezonePhysicalFileCommand);

			String timezoneFromStagingHost = CommandLineExecutor.executeCommandLine(timezonePhysicalFileCommandAsOsUser, false, configuration.getGiStatus());
			// The output must be a count of at least 1. A blank or non-numeric output also fails.
			if (StringUtils.isBlank(timezoneFromStagingHost) || !StringUtils.isNumeric(timezoneFromStagingHost) || Integer.parseInt(timezoneFromStagingHost.trim()) < 1) {
				throw new AgentException(MessageFormat.format("Timezone physical file check failed: Timezone ''{0}'' not found on staging host Oracle. Command output: {1}", rdsInfo.getTimezone(),
						timezoneFromStagingHost));
			}

			configuration.getGiStatus().addLogMessage(MessageFormat.format(
					"Verification #9 [OK] The staging host PSU ''{0}'' and RDS PSU ''{1}'' are compatible. Timezone ''{2}'' found on staging host.", psuFromStagingHost, rdsInfo.getPsu(),
					rdsInfo.getTimezone()));
		} catch (Exception e) {
			// Failures are downgraded here: they are logged to the status and not rethrown.
			configuration.getGiStatus()
					.addLogMessage(MessageFormat.format("Verification #9 [WARNING] is not passed but we still continue process. " + "Original error is ''{0}'') ", e.getMessage(), "WARNING"));
		} finally {
			Utils.removeFilesSilently(rmList, configuration.getGiStatus());
		}

	}


	/**
	 * The PSU may be null when no successful release-update patch is registered. The timezone must
	 * be numeric, otherwise getTimezoneFromRdsSide throws.
	 */
	private RdsInfo getRdsInfo(Configuration configuration, Connection connection) {
		String psuFromRdsSide = getPsuFromRdsSide(configuration, connection);
		String timezoneFromRdsSide = getTimezoneFromRdsSide(connection);
		return new RdsInfo(psuFromRdsSide, timezoneFromRdsSide, null, null);
	}


	/**
	 * checkJdbcConnection throws on errors itself. A false result here means the probe query
	 * returned something other than 1.
	 */
	private void verifyJdbcConnectionToRds(Configuration configuration) {
		configuration.getGiStatus().addLogMessage("Starting verification #3: JDBC connection to RDS database");

		boolean jdbcConnection = checkJdbcConnection(configuration);
		if (!jdbcConnection) {
			throw new AgentException("Can not open JDBC connection to RDS database. Check connection settings");
		}
		configuration.getGiStatus().addLogMessage("Verification #3 [OK] Successfully open JDBC connection to RDS database");

	}


	/**
	 * isS3fsInstalled throws on output it cannot read. A false result means the package count was
	 * 0.
	 */
	private void verifyS3fsIsInstalled(Configuration configuration) {
		configuration.getGiStatus().addLogMessage("Starting verification #2: S3FS");

		boolean s3fsInstalled = isS3fsInstalled();
		if (!s3fsInstalled) {
			throw new AgentException("s3fs is not installed on the host. Following "
					+ "command can fix the problem:\n" + "yum install epel-release\n" + "yum install s3fs-fuse\n");
		}
		configuration.getGiStatus().addLogMessage("Verification #2 [OK] S3FS is installed on the agent host");
	}


	/**
	 * Uses the RDS service name as the local SID. A running pmon process or a configured instance
	 * entry under that name fails the check.
	 */
	private void verifySidIsNotRunning(Configuration configuration) {
		configuration.getGiStatus().addLogMessage("Starting verification #1: required SID access");

		long oraclePmonPid = getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(), configuration.getOracleRdsParameters().getServiceName());
		if (oraclePmonPid > 0) {
			throw new AgentException(MessageFormat.format("Oracle instance for {0} is up and running under PID {1,number,#}", configuration.getOracleRdsParameters().getServiceName(), oraclePmonPid));
		}

		String oracleConfiguredInstance = getOracleConfiguredInstance(configuration.getDatabaseConfiguration().getOsUser(), configuration.getOracleRdsParameters().getServiceName());
		if (oracleConfiguredInstance != null) {
			throw new AgentException(MessageFormat.format("Oracle instance for {0} is configured, but not running: {1}", configuration.getOracleRdsParameters().getServiceName(),
					oracleConfiguredInstance));
		}
		configuration.getGiStatus()
				.addLogMessage(MessageFormat.format("Verification #1 [OK] The required ''{0}'' is not running on the staging server", configuration.getOracleRdsParameters().getServiceName()));
	}


	/**
	 * When no mount exists at the local path, this creates the directory, gives it to the OS user
	 * and group dba, looks up the user's numeric uid, and mounts the bucket with s3fs using either
	 * the password file or the IAM role. The uid and umask=0007 options make the mounted files
	 * owned by that user and usable by its group, and allow_other lets other users reach the
	 * mount. When a mount already exists, its write permission is checked and it is reused.
	 */
	private void s3BucketMountOrReuse(Configuration configuration) throws Exception {
		String osUser = configuration.getDatabaseConfiguration().getOsUser();

		String mountDetails = fileSystemService.getMountDetails(configuration.getAwsParameters().getS3LocalMountPath(), configuration.getAwsParameters().buildFullS3fsPath(), false);

		if (StringUtils.isBlank(mountDetails)) {
			// true ignores the exit code, so a directory that already exists does not fail the
			// step.
			createDirectory(configuration.getAwsParameters().getS3LocalMountPath(), true);

			String changeOwnerForS3MountPathCommand = GenericCommandBuilder.changeOwnerCommand(osUser, "dba", configuration.getAwsParameters().getS3LocalMountPath());
			CommandLineExecutor.executeBashCommand(changeOwnerForS3MountPathCommand, configuration);

			String osUserUidCommand = "id -u " + shellQuote(osUser);

			String osUserUidOutput = CommandLineExecutor.executeBashCommand(osUserUidCommand, configuration);
			// The uid must be all digits, because it is placed unquoted in the s3fs -o options.
			if (StringUtils.isBlank(osUserUidOutput) || !StringUtils.isNumeric(osUserUidOutput)) {
				String msg = MessageFormat.format("Failed to get ''{0}'' uid. ''{1}'' output: {2}", osUser, osUserUidCommand, osUserUidOutput);
				logger.error(msg);
				throw new AgentException(msg);
			}

			// The passwd_file variant relies on createS3fsPasswordFile having run. The IAM variant
			// passes the role name quoted for the shell.
			final String s3FsMountCommand = (configuration.getAwsParameters().isAuthenticationByCredentials())
					? MessageFormat.format("s3fs {0} {1} -o passwd_file={2} -o allow_other -o umask=0007,uid={3} -o compat_dir",
							shellQuote(configuration.getAwsParameters().getS3BucketName()), shellQuote(configuration.getAwsParameters().getS3LocalMountPath()), DBUtils.AWS_PASSWD_S3FS_PATH, osUserUidOutput)

					: MessageFormat.format("s3fs {0} {1} -o iam_role={2} -o allow_other -o umask=0007,uid={3} -o compat_dir", shellQuote(configuration.getAwsParameters().getS3BucketName()),
							shellQuote(configuration.getAwsParameters().getS3LocalMountPath()), shellQuote(configuration.getAwsParameters().getIamRole()), osUserUidOutput);

			final String s3FsMountCommandOutput = CommandLineExecutor.executeBashCommand(s3FsMountCommand, configuration);

			// Any recognised error line in the mount output fails the step and is logged with the
			// full output.
			List<String> errorLines = getAnyErrorLines(s3FsMountCommandOutput, null);
			if (!errorLines.isEmpty()) {
				String msg = MessageFormat.format("Failed to mount S3FS. Message: ''{0}''", s3FsMountCommandOutput);
				logger.error(msg);
				throw new AgentException(msg);
			}

			configuration.getGiStatus().addLogMessage(MessageFormat.format("S3 bucket mount completed successfully, path: {0}", configuration.getAwsParameters().buildFullS3fsPath()))
					.setStagePercent(30);
		} else {
			configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("Drive mounted as: " + mountDetails));
			fileSystemService.checkTargetDirectoryWritePermission(configuration.getAwsParameters().getS3LocalMountPath(), configuration.getGiStatus().getLogs());
			configuration.getGiStatus().getLogs()
					.add(Utils.currentTimestampBlock(MessageFormat.format("Already mounted NFS {0} successfully verified and can be reused.", configuration.getAwsParameters().getS3LocalMountPath())));
		}
	}


	/**
	 * Single-quotes a value for bash, turning each embedded ' into '"'"', which ends the quote,
	 * adds a double-quoted quote and reopens it. Example: a'b becomes 'a'"'"'b'. A null value
	 * becomes 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}


    /**
     * Wraps cleanupPumpDirectory with timing, a log line giving the number of deleted files, and
     * stage percent 40.
     */
    private void cleanupPumpDirectoryWithStatusUpdate(Configuration configuration, Connection connection) {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        int files = cleanupPumpDirectory(configuration, connection);
        String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
        configuration.getGiStatus()
                .addLogMessage(MessageFormat.format("Cleanup pump directory ''{0}'' completed successfully in {1}. {2} files have been deleted",
                        configuration.getAwsParameters().getBackupDirectoryName(), duration, files))
                .setStagePercent(40);
    }


    /**
     * Lists the backup directory through DBUtils and keeps entries whose TYPE is file, so
     * subdirectories are skipped. Each file is deleted with UTL_FILE.FREMOVE through one prepared
     * statement, and the number of files is returned. A failure on any file stops the loop,
     * leaving the later files in place, and raises AgentException.
     */
    private int cleanupPumpDirectory(Configuration configuration, Connection connection) {
        List<String> files = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = DBUtils.checkPumpDirectoryQuery(statement, configuration)) {
            while (rs.next()) {
                // TYPE is compared with file case-sensitively. A null TYPE throws here and fails
                // the listing step.
                if (rs.getString("TYPE").equals("file")) {
                    files.add(rs.getString("FILENAME"));
                }
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }

        if (!files.isEmpty()) {
            // Directory and file names are bound as parameters instead of being inlined into the PL/SQL block
            try (PreparedStatement statement = connection.prepareStatement("BEGIN\nUTL_FILE.FREMOVE(?,?);\nEND;")) {
                for (String file : files) {
                    statement.setString(1, configuration.getAwsParameters().getBackupDirectoryName());
                    statement.setString(2, file);
                    statement.executeUpdate();
                }
            } catch (Exception e) {
                String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''", e.getMessage());
                logger.error(msg);
                throw new AgentException(msg);
            }
        }

        return files.size();
    }


    /**
     * Removes everything under the local S3 path as the Oracle user. With the bucket mounted
     * through s3fs, this deletes the matching objects from the bucket. The shell glob skips names
     * that start with a dot. Any recognised error line fails the step.
     */
    private void cleanupS3fsDirectory(Configuration configuration) {
        String s3fsDirectory = configuration.getAwsParameters().buildFullS3fsPath();
        String rmCommand = MessageFormat.format("rm -rf {0}/*", s3fsDirectory);
        String rmCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), rmCommand);
        String rmCommandOutput = CommandLineExecutor.executeCommandLine(rmCommandAsOsUser, true, configuration.getGiStatus());

        List<String> errorLines = getAnyErrorLines(rmCommandOutput, null);
        if (!errorLines.isEmpty()) {
            String msg = MessageFormat.format("Failed to clean S3FS directory {0}. Error: ''{1}''", s3fsDirectory, rmCommandOutput);
            logger.error(msg);
            throw new AgentException(msg);
        }
        configuration.getGiStatus()
                .addLogMessage(MessageFormat.format("Cleanup S3 directory ''{0}'' completed successfully.", s3fsDirectory))
                .setStagePercent(50);
    }


    /**
     * Runs the given PL/SQL block as an update. Any failure becomes an AgentException carrying the
     * message.
     */
    private void switchLogFile(Connection connection, String logFileSwitchExpression) {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(logFileSwitchExpression);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to switch log file. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }


    /**
     * Full-backup form: no file name, so every file in the directory is uploaded and the longer
     * polling delay applies.
     */
    private void transferBackupToS3AndWaitForCompletion(Configuration configuration, Connection connection) {
        transferBackupToS3AndWaitForCompletion(configuration, connection, null);
    }


    /**
     * Starts an rdsadmin upload task through DBUtils, reads its task ID from the first row, then
     * polls BDUMP/dbtask-<id>.log. For a single file the whole log is searched for the success and
     * failure phrases. For a full copy only the last line is checked, and only once
     * S3UploadStatusParser finds entries, so an empty or unparsable log keeps waiting. A failure
     * phrase logs every line and throws; running out of attempts throws a timeout.
     */
    private void transferBackupToS3AndWaitForCompletion(Configuration configuration, Connection connection, String filename) {
        boolean oneFileCopy = StringUtils.isNotBlank(filename);
        List<String> logLines = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = oneFileCopy ?
                     DBUtils.transferFileToS3Query(statement, configuration, filename)
                     : DBUtils.transferAllFilesToS3Query(statement, configuration)) {
            String taskId = null;
            // Only the first column of the first row is read as the task ID. No row means no task
            // was started, and the method stops.
            if (rs.next()) {
                taskId = rs.getString(1);
            }

            if (taskId == null) {
                String msg = "Empty response for upload_to_s3 taskId";
                logger.error(msg);
                throw new AgentException(msg);
            }

            int waitAttemptsLeft = S3_COPY_WAIT_ATTEMPTS;
            boolean copyInProgress = true;
            boolean failed = false;
            do {
                logLines.clear();
                // The wait comes before each read, giving the task time to write its log before
                // the first check.
                TimeUnit.SECONDS.sleep(oneFileCopy ? S3_TEST_COPY_SLEEP_DELAY_SEC : S3_COPY_SLEEP_DELAY_SEC);
                logLines = new ArrayList<>();
                // This result set is not closed directly; JDBC closes it when the statement runs
                // its next query or is closed.
                ResultSet logsResultSet = statement.executeQuery(
                        MessageFormat.format("SELECT text FROM table(rdsadmin.rds_file_util.read_text_file(''BDUMP'',''dbtask-{0}.log''))", taskId));
                while (logsResultSet.next()) {
                    logLines.add(logsResultSet.getString("TEXT"));
                }

                List<S3UploadStatusParser.LogEntry> logEntries = S3UploadStatusParser.parseLogLines(logLines);

                if (oneFileCopy) {
                    String logsInRow = StringUtils.join(logLines, "\r\n");
                    copyInProgress = !StringUtils.containsIgnoreCase(logsInRow, THE_TASK_FINISHED_SUCCESSFULLY_PREFIX);
                    failed = StringUtils.containsIgnoreCase(logsInRow, THE_TASK_FAILED_PREFIX);
                } else if (!logEntries.isEmpty()) {
                    String lastLine = logLines.get(logLines.size() - 1);
                    copyInProgress = !StringUtils.containsIgnoreCase(lastLine, THE_TASK_FINISHED_SUCCESSFULLY_PREFIX);
                    failed = StringUtils.containsIgnoreCase(lastLine, THE_TASK_FAILED_PREFIX);
                }
                if (failed) {
                    logLines.forEach(log -> {
                        boolean isError = StringUtils.containsIgnoreCase(log, "[ERROR]") || StringUtils.containsIgnoreCase(log, THE_TASK_FAILED_PREFIX);
                        String level = isError ? "ERROR" : "INFO";
                        // Strips the leading bracketed tag: the text after the first "] " is kept
                        // and trimmed, so [INFO] copied x gives copied x. A line without "] "
                        // stays whole, because indexOf returns -1 and the substring starts at 0.
                        log = log.substring(log.indexOf("] ") + 1).trim();
                        configuration.getGiStatus().addLogMessage(log, level);
                    });
                    String msg = "The 'copying to S3' task" + (StringUtils.isNotBlank(filename) ? " of file " + filename : "") + " failed.";
                    configuration.getGiStatus().addLogMessage(msg, "ERROR");
                    throw new AgentException(msg);
                }
            } while (--waitAttemptsLeft > 0 && copyInProgress);

            if (copyInProgress) {
                // Example: 10 attempts with a 30-second delay report 300 seconds.
                throw new AgentException(MessageFormat.format("S3 copy did not completed after {0} seconds.",
                        S3_COPY_WAIT_ATTEMPTS * (oneFileCopy ? S3_TEST_COPY_SLEEP_DELAY_SEC : S3_COPY_SLEEP_DELAY_SEC)));
            }
        } catch (Exception e) {
            // Every failure, including the task failure and the timeout above, is rewrapped
            // keeping only its message.
            String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''",
                    e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }


    /**
     * Restores the database locally in stages. recover_database_1.sh runs against the dummy
     * instance and, by its log message, restores the spfile and creates the pfile. The pfile is
     * edited by DBUtils.replaceRdsPfileValues, turned into a new spfile through
     * sqlplus_wrapper.sh, and pointed to by a one-line init file in the Oracle home.
     * recover_database_2.sh, or the multitenant preparation script, runs last. Temporary files and
     * script copies are removed in finally.
     */
    private void restoreAndRecoverDatabaseInitial(Configuration configuration, String stageDbSid) {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        List<String> rmList = new ArrayList<>();
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        String dataFolder = MessageFormat.format("{0}/{1}", configuration.getMountConfiguration().getTarget(), DBUtils.DB_DATA_FOLDER);
        String sqlplusWrapperScriptPath = scriptsPath + "/sqlplus_wrapper.sh";
        String tempSpfilePath = MessageFormat.format("{0}/spfile_{1}", scriptsPath, configuration.getGiid());
        // Named from the SID before any multitenant switch. Example: SID orcl gives initORCL.ora
        // in the data folder.
        String pfilePath = MessageFormat.format("{0}/init{1}.ora", dataFolder, configuration.getDatabaseConfiguration().getDbSid().toUpperCase());
        // The temporary spfile is scheduled for removal at the start. The pfile itself is kept.
        rmList.add(tempSpfilePath);

        try {
            /* Restore spfile and create pfile */
            String spfileName = getSpfileName(configuration);
            configuration.getGiStatus().addLogMessage("Command: spfileName = " + spfileName);
            // The dummy instance's init file must exist before recover_database_1.sh runs under
            // the dummy database name.
            createDummyDbFilesOnZfsDirectory(configuration, scriptsPath);

            File recoverDatabaseScript = copyResourceFile("oracle/rds/recover_database_1.sh", scriptsPath, "recover_database_1.sh");
            rmList.add(recoverDatabaseScript.getAbsolutePath());
            changeFileMod(recoverDatabaseScript);
            String recoverDatabaseScriptRunCommand = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}'' ''{5}'' ''{6}''",
                    recoverDatabaseScript.getAbsolutePath(),
                    DBUtils.RDS_DUMMY_DB_NAME,
                    configuration.getDatabaseConfiguration().getDbHomeDir(),
                    configuration.getAwsParameters().buildFullS3fsPath(),
                    spfileName,
                    tempSpfilePath,
                    pfilePath
            );
            // Runs with the dummy database name as the SID, not the configured one, because the
            // real instance does not exist yet.
            String recoverDatabaseScriptRunCommandAsDummyUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().getOsUser(), DBUtils.RDS_DUMMY_DB_NAME,
                    configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleBase(),
                    configuration.getDatabaseConfiguration().toDatabaseVariables().getOracleHome(),
                    recoverDatabaseScriptRunCommand
            );
            String recoverDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(recoverDatabaseScriptRunCommandAsDummyUser, true, configuration.getGiStatus());
            configuration.getGiStatus().addLogMessage("Command[recoverDatabaseScriptRunCommandAsDummyUser]: " + recoverDatabaseScriptRunCommandAsDummyUser);

            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();
            List<String> excludeErrorCodes = new ArrayList<>(defaultExcludeErrorCodes);
            // Three ORA codes are tolerated, only for this first script.
            excludeErrorCodes.add("ORA-01078");
            excludeErrorCodes.add("ORA-01565");
            excludeErrorCodes.add("ORA-27037");

            // Only RMAN and ORA lines are checked for this script.
            List<String> errorLines = getErrorLines(recoverDatabaseScriptOutput, excludeErrorCodes, true, true, false, false);
            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("recover_database_1.sh script execution errors: {0}",
                        StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }
            configuration.getGiStatus()
                    .addLogMessage(MessageFormat.format("Restore spfile and create pfile script completed successfully in {0}.",
                            Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))))
                    .setStagePercent(15);
            configuration.getGiStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(new File(pfilePath), Charsets.UTF_8));
            boolean isMultitenant = DBUtils.isMultitenantConfiguration(configuration);
            String originalDbSid = configuration.getDatabaseConfiguration().getDbSid();
            // From here on the configuration carries the staging SID, so the spfile name, the init
            // file and the recovery script below use it. replaceRdsPfileValues also receives the
            // original SID.
            if (isMultitenant){
                configuration.getGiStatus().addLogMessage(MessageFormat.format("For DbSid {0} has been generated staging DbSid {1}", configuration.getDatabaseConfiguration().getDbSid(), stageDbSid));
                configuration.getDatabaseConfiguration().setDbSid(stageDbSid);
            }
            DBUtils.replaceRdsPfileValues(pfilePath, configuration, originalDbSid);
            configuration.getGiStatus().addLogMessage("Command: replacePfileValues()");
            configuration.getGiStatus()
                    .addLogMessage("Oracle temporary pfile content after the changes:\n" + FileUtils.readFileToString(new File(pfilePath), Charsets.UTF_8))
                    .setStagePercent(30);

            /* Create spfile from the pfile */
            String spfileFromPfilePath = MessageFormat.format("{0}/spfile_from_pfile_{1}.acc", scriptsPath, configuration.getGiid());
            rmList.add(spfileFromPfilePath);

            String newSpfileName = MessageFormat.format("spfile{0}.ora", configuration.getDatabaseConfiguration().getDbSid().toUpperCase());
            String newSpfilePath = MessageFormat.format("{0}/{1}", dataFolder, newSpfileName);
            // MessageFormat turns each doubled quote into one, giving create spfile='\''<path>'\''
            // from pfile='\''<pfile>'\'';. createFileByCommandLine then replaces each '\'' with a
            // single quote, so the file holds create spfile='<path>' from pfile='<pfile>';.
            String scriptFileContent =
                    MessageFormat.format("create spfile=''\\''''{0}''\\'''' from pfile=''\\''''{1}''\\'''';\n", newSpfilePath, pfilePath);
            createFileByCommandLine(
                    configuration,
                    configuration.getDatabaseConfiguration().getOsUser(),
                    spfileFromPfilePath,
                    scriptFileContent
            );

            configuration.getGiStatus().addLogMessage(
                    MessageFormat.format("Execute pfile from spfile script ''{0}'' using ''sqlplus_wrapper.sh''", spfileFromPfilePath));
            // The third wrapper argument is the SQL file to run. The SID is already the staging
            // SID for multitenant sources.
            List<String> sqlplusWrapperScriptParameters = new ArrayList<String>() {{
                add(configuration.getDatabaseConfiguration().getDbSid());
                add(configuration.getDatabaseConfiguration().getDbHomeDir());
                add(spfileFromPfilePath);
            }};
            executeScript(configuration.getDatabaseConfiguration().toDatabaseVariables(), sqlplusWrapperScriptPath, sqlplusWrapperScriptParameters,
                    configuration.getGiStatus().getLogs());
            configuration.getGiStatus().addLogMessage("Created pfile from spfile successfully").setStagePercent(70);

            // The Oracle home's init file holds a single spfile= line, so a startup under this SID
            // finds the new spfile in the data folder.
            String initFilePath = MessageFormat.format(
                    "{0}/dbs/init{1}.ora", configuration.getDatabaseConfiguration().getDbHomeDir(), configuration.getDatabaseConfiguration().getDbSid().toUpperCase()
            );
            String content = MessageFormat.format("spfile={0}", newSpfilePath);
            createFileAsUser(
                    configuration,
                    initFilePath,
                    content,
                    false
            );

            /* Created initial spfile. Run db recovery */
            String recoverScriptFileName = isMultitenant ? "prepare_for_recover_database_multitenant.sh" : "recover_database_2.sh";
            // Multitenant sources use the preparation script. Their recovery proper happens later,
            // in recoverMultitenantDatabase, once the control file exists.
            File recoverDatabaseScript2 = copyResourceFile(
                    "oracle/rds/" + recoverScriptFileName,
                    scriptsPath,
                    recoverScriptFileName
            );
            rmList.add(recoverDatabaseScript2.getAbsolutePath());
            changeFileMod(recoverDatabaseScript2);
            String recoverDatabaseScriptRunCommand2 = MessageFormat.format("{0} ''{1}'' ''{2}'' ''{3}'' ''{4}''",
                    recoverDatabaseScript2.getAbsolutePath(),
                    configuration.getDatabaseConfiguration().getDbSid(),
                    configuration.getDatabaseConfiguration().getDbHomeDir(),
                    configuration.getAwsParameters().buildFullS3fsPath(),
                    spfileName
            );
            configuration.getGiStatus().addLogMessage("Command[recoverDatabaseScriptRunCommand2]: " + recoverDatabaseScriptRunCommand2);
            String recoverDatabaseScript2RunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                    configuration.getDatabaseConfiguration().toDatabaseVariables(), recoverDatabaseScriptRunCommand2);
            String recoverDatabaseScript2Output = CommandLineExecutor.executeCommandLine(recoverDatabaseScript2RunCommandAsOsUser, true, configuration.getGiStatus());

            // Five RMAN codes are tolerated for the second script, and every error category is
            // scanned.
            List<String> excludeErrorCodes2 = new ArrayList<>(defaultExcludeErrorCodes);
            excludeErrorCodes2.add("RMAN-00571");
            excludeErrorCodes2.add("RMAN-00569");
            excludeErrorCodes2.add("RMAN-03002");
            excludeErrorCodes2.add("RMAN-06054");
            excludeErrorCodes2.add("RMAN-07518");

            List<String> errorLines2 = getAnyErrorLines(recoverDatabaseScript2Output, excludeErrorCodes2);
            if (!errorLines2.isEmpty()) {
                String msg = MessageFormat.format("{0} script execution errors: {1}", recoverScriptFileName,
                        StringUtils.join(errorLines2, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Initial restore and recover database completed successfully in {0}.", duration))
                    .setStagePercent(90);
        } catch (Exception e) {
            // Every failure is rewrapped with only its message, and the temporary files are still
            // removed in finally.
            String msg = MessageFormat.format("Failed to restore and recover database. Error: {0}", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }


    /**
     * Returns dbSid unchanged unless a new SID is required. Otherwise it MD5-hashes the SID's
     * UTF-8 bytes, Base32-encodes the 16-byte digest (32 characters with padding) and keeps the
     * first eight. The result is deterministic, so a given SID always maps to the same staging SID
     * on every run, and the Base32 alphabet is already uppercase.
     */
    private String generateStageDbSid(String dbSid, boolean isNewStageDbSidRequired) {
        if (!isNewStageDbSidRequired){
            return dbSid;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(dbSid.getBytes(StandardCharsets.UTF_8));

            Base32 base32 = new Base32();
            String encodedString = base32.encodeToString(hashBytes);

            // Limit the length to maximum of 8 characters
            return encodedString.substring(0, Math.min(8, encodedString.length()));
        } catch (NoSuchAlgorithmException e) {
            String msg = MessageFormat.format("Could not generate staging DbSid due to error {0}", e.getMessage());
            throw new AgentException(msg);
        }
    }


    /**
     * Creates admin/<SERVICE>/adump under the given directory as the OS user. It then writes
     * init<dummy>.ora into the Oracle home's dbs folder with fixed 1G memory targets, one CPU, a
     * relative control file and db_name DUMMY. This process writes the file itself, overwriting
     * any earlier copy.
     */
    private void createDummyDbFilesOnZfsDirectory(Configuration configuration, String directory) throws IOException {
        String dummyInitOraPath = MessageFormat.format("{0}/admin/{1}/adump", directory, configuration.getOracleRdsParameters().getServiceName().toUpperCase());
        createDirectoryAsUser(dummyInitOraPath, configuration.getDatabaseConfiguration().getOsUser());
        File dummyInitOraFile = new File(MessageFormat.format("{0}/dbs/init{1}.ora", configuration.getDatabaseConfiguration().getDbHomeDir(), DBUtils.RDS_DUMMY_DB_NAME));
        // The doubled quotes render as single quotes, for example *.control_files='control-01.ctl'
        // and the audit path in quotes.
        String dummyInitOraContent = MessageFormat.format(
                "*.SGA_TARGET=1G\n" +
                        "*.SGA_MAX_SIZE=1G\n" +
                        "*.pga_aggregate_target=1G\n" +
                        "*.cpu_count=1\n" +
                        "*.control_files=''control-01.ctl''\n" +
                        "*.audit_file_dest=''{0}''\n" +
                        "*.db_name=''DUMMY''\n" +
                        "*.db_unique_name=''DUMMY''",
                dummyInitOraPath
                );
        configuration.getGiStatus().addLogMessage("Command[createDummyDbFilesOnZfsDirectory]: Write " + dummyInitOraContent + " into "
                + MessageFormat.format("{0}/dbs/init{1}.ora", configuration.getDatabaseConfiguration().getDbHomeDir(), DBUtils.RDS_DUMMY_DB_NAME));
        FileUtils.writeStringToFile(dummyInitOraFile, dummyInitOraContent, StandardCharsets.UTF_8);
    }


    /**
     * For values the caller places inside single quotes: each ' becomes '\''. A null value stays
     * null.
     */
    private static String escapeSingleQuoted(String value) {
        return value == null ? null : value.replace("'", "'\\''");
    }


    /**
     * Copies the named control-file script and runs it as the Oracle user with the SID, the Oracle
     * home and the target path, each escaped and put inside single quotes. RMAN and ORA lines that
     * are not in the shared exclusions fail the step. The copy is removed in finally.
     */
    private void createControlfile(Configuration configuration, String fileName) {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        List<String> rmList = new ArrayList<>();
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        try {
            File createControlfileScript = this.copyResourceFile("oracle/rds/" + fileName, scriptsPath, fileName);
            rmList.add(createControlfileScript.getAbsolutePath());
            changeFileMod(createControlfileScript);

            String createControlfileScriptRunCommand = MessageFormat.format(
                    "{0} ''{1}'' ''{2}'' ''{3}''",
                    createControlfileScript.getAbsolutePath(),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbSid()),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbHomeDir()),
                    escapeSingleQuoted(configuration.getMountConfiguration().getTarget())
            );
            String createControlfileScriptRunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), createControlfileScriptRunCommand);
            configuration.getGiStatus().addLogMessage("Command[createControlfileScriptRunCommandAsOsUser]: " + createControlfileScriptRunCommandAsOsUser);

            String createControlfileScriptOutput = CommandLineExecutor.executeCommandLine(createControlfileScriptRunCommandAsOsUser, true, configuration.getGiStatus());
            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

            List<String> errorLines = getErrorLines(createControlfileScriptOutput, defaultExcludeErrorCodes, true, true, false, false);

            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("{0} script execution errors: {1}", fileName, StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            configuration.getGiStatus().addLogMessage(MessageFormat.format("Create controlfile script {0} completed successfully in {1}.", fileName, Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())))).setStagePercent(100);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to create controlfile {0}. Error: {1}", fileName, e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }




    /**
     * Runs reenable_recover_pdb_container.sh for one PDB as the Oracle user, passing the SID, the
     * Oracle home and the PDB name. It uses the same error scan and cleanup as createControlfile,
     * and the script is copied and removed again for each PDB.
     */
    private void reenableRecoverPdb(Configuration configuration, String pdbName) {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        List<String> rmList = new ArrayList<>();
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        try {
            File fileScript = this.copyResourceFile("oracle/rds/reenable_recover_pdb_container.sh", scriptsPath, "reenable_recover_pdb_container.sh");
            rmList.add(fileScript.getAbsolutePath());
            changeFileMod(fileScript);

            String fileScriptRunCommand = MessageFormat.format(
                    "{0} ''{1}'' ''{2}'' ''{3}''",
                    fileScript.getAbsolutePath(),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbSid()),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbHomeDir()),
                    escapeSingleQuoted(pdbName)
            );
            String fileScriptRunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), fileScriptRunCommand);
            configuration.getGiStatus().addLogMessage("Command[re-enableRecoverPdb]: " + fileScriptRunCommandAsOsUser);

            String fileScriptOutput = CommandLineExecutor.executeCommandLine(fileScriptRunCommandAsOsUser, true, configuration.getGiStatus());
            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

            List<String> errorLines = getErrorLines(fileScriptOutput, defaultExcludeErrorCodes, true, true, false, false);

            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("{0} script execution errors: {1}", "reenable_recover_pdb_container.sh", StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            configuration.getGiStatus().addLogMessage(MessageFormat.format("Create controlfile script {0} completed successfully in {1}.", "reenable_recover_pdb_container.sh", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())))).setStagePercent(100);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to create controlfile {0}. Error: {1}", "reenable_recover_pdb_container.sh", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }




    /**
     * Runs recover_database_incremental.sh with the SID, the Oracle home and the local S3 path.
     * Four RMAN codes are tolerated here; RMAN-07518, which the initial recovery tolerates, is
     * not. Only RMAN and ORA lines are checked, and the copy is removed in finally.
     */
    private void restoreAndRecoverDatabaseIncremental(Configuration configuration) {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        List<String> rmList = new ArrayList<>();
        try {
            File recoverDatabaseIncrementalScript = this.copyResourceFile("oracle/rds/recover_database_incremental.sh", scriptsPath, "recover_database_incremental.sh");
            rmList.add(recoverDatabaseIncrementalScript.getAbsolutePath());
            changeFileMod(recoverDatabaseIncrementalScript);

            String recoverDatabaseIncrementalScriptRunCommand = MessageFormat.format(
                    "{0} ''{1}'' ''{2}'' ''{3}''",
                    recoverDatabaseIncrementalScript.getAbsolutePath(),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbSid()),
                    escapeSingleQuoted(configuration.getDatabaseConfiguration().getDbHomeDir()),
                    escapeSingleQuoted(configuration.getAwsParameters().buildFullS3fsPath())
            );
            String recoverDatabaseIncrementalScriptRunCommandAsOsUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), recoverDatabaseIncrementalScriptRunCommand);
            String recoverDatabaseIncrementalScriptOutput = CommandLineExecutor.executeCommandLine(recoverDatabaseIncrementalScriptRunCommandAsOsUser, true, configuration.getGiStatus());
            List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();
            List<String> excludeErrorCodes = new ArrayList<>(defaultExcludeErrorCodes);
            excludeErrorCodes.add("RMAN-00571");
            excludeErrorCodes.add("RMAN-00569");
            excludeErrorCodes.add("RMAN-03002");
            excludeErrorCodes.add("RMAN-06054");
            List<String> errorLines = getErrorLines(recoverDatabaseIncrementalScriptOutput, excludeErrorCodes, true, true, false, false);

            if (!errorLines.isEmpty()) {
                String msg = MessageFormat.format("recover_database_incremental.sh script execution errors: {0}", StringUtils.join(errorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Incremental restore and recover database completed successfully in {0}.", duration)).setStagePercent(90);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to incremental restore and recover database. Error: {0}", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }




    /**
     * Opens a separate RDS connection and returns the first value from DBUtils' spfile query. No
     * row or a null value throws, and every error is rewrapped with its message.
     */
    private String getSpfileName(Configuration configuration) {
        OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
        try(Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(), oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword()) ) {
            try(Statement statement = connection.createStatement();
                ResultSet rs = DBUtils.getSpfileNameQuery(statement, configuration)) {
                String spfileName = null;
                if (rs.next()) {
                    spfileName = rs.getString(1);
                }
                if (spfileName == null) {
                    String msg = "Empty response for spfile query";
                    logger.error(msg);
                    throw new AgentException(msg);
                }
                return spfileName;
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to read spfile name. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }




    /**
     * Switches the log file and takes a checkpoint once per row of v$logfile. It then runs a level
     * 0 backup with archived logs and the control file into the backup directory, tagged
     * GI_BACKUP. Compression follows the AWS parameters and parallelism follows the configuration.
     */
    private void backupDatabaseIncremental(Configuration configuration, Connection connection) {
        AWSParameters awsParameters = configuration.getAwsParameters();
        String logFileSwitchExpression = "DECLARE\n" +
            "BEGIN\n" +
            "    for i in (select 1 from v$logfile) loop \n" +
            "    rdsadmin.rdsadmin_util.switch_logfile; \n" +
            "    rdsadmin.rdsadmin_util.checkpoint;\n" +
            " end loop;\n" +
            "END;";
        switchLogFile(connection, logFileSwitchExpression);
        configuration.getGiStatus().addLogMessage("Command[Switch log file]: " + logFileSwitchExpression);
        configuration.getGiStatus().addLogMessage("Switch RMAN logFile successfully.").setStagePercent(75);
        try(Statement statement = connection.createStatement();) {
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            // {3,number,#} prints the parallelism without grouping separators, so 1000 appears as
            // 1000, not 1,000. Compression is written as TRUE or FALSE for PL/SQL.
            String command = MessageFormat.format(
                "begin\n" +
                "    RDSADMIN.RDSADMIN_RMAN_UTIL.BACKUP_DATABASE_INCREMENTAL(\n" +
                "            P_OWNER \t\t=> ''{0}'',\n" +
                "            P_DIRECTORY_NAME \t=> ''{1}'',\n" +
                "            P_LEVEL \t\t=> 0,\n" +
                "            P_INCLUDE_ARCHIVE_LOGS  => TRUE,\n" +
                "            P_INCLUDE_CONTROLFILE   => TRUE,\n" +
                "            P_OPTIMIZE\t\t=> FALSE,\n" +
                "            P_COMPRESS \t\t=> {2},\n" +
                "            P_PARALLEL => {3,number,#},\n" +
                "            P_TAG\t\t\t=>''GI_BACKUP'',\n" +
                "            P_RMAN_TO_DBMS_OUTPUT \t=> TRUE);\n" +
                "end;"
                , configuration.getDatabaseConfiguration().getUsername(), awsParameters.getBackupDirectoryName(), Boolean.toString(awsParameters.isBackupCompress()).toUpperCase(), configuration.getParallelProcessNo());

            statement.executeUpdate(command);
            configuration.getGiStatus().addLogMessage("Command[BACKUP_DATABASE_INCREMENTAL]: " + command);
            String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Initial database backup from completed successfully in {0}", duration)).setStagePercent(100);
        } catch (Exception e) {
            String msg = MessageFormat.format("Failed to backup database. Message: ''{0}''", e.getMessage());
            logger.error(msg);
            throw new AgentException(msg);
        }
    }


    /**
     * create backup file from a given SCN till the max SCN
     *
     * @param configuration the configuration object
     * @param connection    the database connection
     */
    private void backupDatabaseArchivelogSequence(Configuration configuration, Connection connection) throws IOException, InterruptedException {
        // Writes a one-line SQL file that prints the local database's highest log-history sequence
        // behind the ===from_scn=== marker and runs it through sqlplus_wrapper.sh; exactly one
        // marker line is required. The RDS maximum sequence becomes the upper bound. Two log
        // switches and a checkpoint then precede the archived-log backup of that sequence range.
        List<String> rmList = new ArrayList<>();
        String scriptsPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
        String sqlplusWrapperScriptPath = MessageFormat.format("{0}/sqlplus_wrapper.sh",
                scriptsPath);
        AWSParameters awsParameters = configuration.getAwsParameters();
        String toScn = null;


        String fromScnTmpFilePath = MessageFormat.format("{0}/get_scn_from_local_oracle_{1}.acc", scriptsPath, configuration.getGiid());
        configuration.getGiStatus().addLogMessage("Switch RMAN logFile successfully.").setStagePercent(90);

        rmList.add(fromScnTmpFilePath);
        // Example: a local maximum of 120 prints ===from_scn===120, which getLines cuts to 120.
        String scriptFileContent = "SELECT CONCAT('===from_scn===', max(SEQUENCE#)) from v$log_history;";
        createFileByCommandLine(configuration, configuration.getDatabaseConfiguration().getOsUser(),
            fromScnTmpFilePath, scriptFileContent);

        List<String> sqlplusWrapperScriptParameters = new ArrayList<String>() {{
            add(configuration.getDatabaseConfiguration().getDbSid());
            add(configuration.getDatabaseConfiguration().getDbHomeDir());
            add(fromScnTmpFilePath);
        }};

        String fromScnScriptOutput = executeScript(configuration.getDatabaseConfiguration().toDatabaseVariables(),sqlplusWrapperScriptPath, sqlplusWrapperScriptParameters, configuration.getGiStatus().getLogs());
        List<String> defaultExcludeErrorCodes = getCopyOfAllExcludedErrorCodes();

        // RMAN, ORA and Linux error lines are checked for this script.
        List<String> errorLines = getErrorLines(fromScnScriptOutput, defaultExcludeErrorCodes, true, true, true, false);

        if (!errorLines.isEmpty()) {
            String msg = MessageFormat.format("Check.sh script execution errors: {0}", StringUtils.join(errorLines, "; "));
            logger.error(msg);
            throw new AgentException(msg);
        }

        List<String> scnLines = getLines(fromScnScriptOutput, ".*===from_scn===.*", "===from_scn===");
        if (scnLines.size() == 1) {
            String fromScn = scnLines.get(0);
            // The SQL file is removed as soon as the value has been read.
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Successfully fetched the SCN from the local database (fromScn={0})", fromScn)).setStagePercent(70);

            try (Statement statement = connection.createStatement()) {
                // Read before the switches below, so the range ends at the highest sequence
                // recorded at this moment.
                ResultSet rs = statement.executeQuery("select max(SEQUENCE#) from v$log_history");
                if (rs.next()) {
                    toScn = rs.getString(1);
                }
            }
            catch (Exception e) {
                String msg = MessageFormat.format("Failed to backup database. Message: ''{0}''", e.getMessage());
                logger.error(msg);
                throw new AgentException(msg);
            }
            configuration.getGiStatus().addLogMessage(MessageFormat.format("Successfully fetched the SCN from the RDS database (toScn={0})", toScn)).setStagePercent(80);
            String logFileSwitchExpression = "begin\n" +
                    "rdsadmin.rdsadmin_util.switch_logfile;\n" +
                    "rdsadmin.rdsadmin_util.switch_logfile;\n" +
                    "rdsadmin.rdsadmin_util.checkpoint;\n" +
                    "end;";
            switchLogFile(connection, logFileSwitchExpression);
            configuration.getGiStatus().addLogMessage("Switch RMAN logFile successfully.").setStagePercent(90);
            try (Statement statement = connection.createStatement()) {
                Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

                // DBMS_OUTPUT.ENABLE with a NULL buffer size removes the output limit for the RMAN
                // messages the backup sends to DBMS_OUTPUT.
                String query = MessageFormat.format(
                        "begin\n" +
                                "    DBMS_OUTPUT.ENABLE(buffer_size => NULL);\n" +
                                "    RDSADMIN.RDSADMIN_RMAN_UTIL.BACKUP_ARCHIVELOG_SEQUENCE(\n" +
                                "            P_OWNER \t\t=> ''{0}'',\n" +
                                "            P_DIRECTORY_NAME \t=> ''{1}'',\n" +
                                "            P_FROM_SEQUENCE \t=> {2},\n" +
                                "            P_TO_SEQUENCE \t=> {3},\n" +
                                "            P_COMPRESS \t\t=> {4},\n" +
                                "            P_PARALLEL => {5,number,#},\n" +
                                "            P_TAG\t\t\t=>''GI_BACKUP'',\n" +
                                "            P_RMAN_TO_DBMS_OUTPUT \t=> TRUE);\n" +
                                "end;"
                        , configuration.getDatabaseConfiguration().getUsername(), awsParameters.getBackupDirectoryName(),
                        fromScn, toScn, Boolean.toString(awsParameters.isBackupCompress()).toUpperCase(),
                        configuration.getParallelProcessNo());

                statement.executeUpdate(query);
                String duration = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                configuration.getGiStatus().addLogMessage(MessageFormat.format("Incremental database backup from {0} SCN to {1} SCN completed successfully in {2}", fromScn, toScn, duration)).setStagePercent(100);

            } catch (Exception e) {
                String msg = MessageFormat.format("Failed to incremental backup database. Message: ''{0}''", e.getMessage());
                logger.error(msg);
                throw new AgentException(msg);
            }
        } else {
            throw new AgentException(MessageFormat.format("Unexpected local from_scn execution output: {0}", fromScnScriptOutput));
        }
    }


    /**
     * Sets mode 777 on the path with a command from GenericCommandBuilder. Failures are logged and
     * the output captured so far is returned (empty if the command threw), so callers always
     * continue.
     */
    public String resetDirectoryPermissions(String path) throws AgentException {
        String resetDirectoryPermissionsCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(path, "777");
        String resetDirectoryPermissionsCommandOutput = "";

        try {
            resetDirectoryPermissionsCommandOutput = CommandLineExecutor.executeBashCommandWithMockedLogs(resetDirectoryPermissionsCommand);
        } catch (Exception e) {
            logger.warn("Error on chmod command: '{}'. Command output: '{}' ", resetDirectoryPermissionsCommand, resetDirectoryPermissionsCommandOutput, e);
        }

        return resetDirectoryPermissionsCommandOutput;
    }


    /**
     * Tries WALLET_ROOT first and the sqlnet.ora wallet location second, recording which source
     * matched. Returns null when neither gives a non-blank path.
     */
    public WalletConfiguration getWalletConfiguration(Configuration configuration) throws Exception {
        logger.debug("getWalletConfiguration");
        String walletPathBasedOnWalletRoot = getWalletPathBasedOnWalletRoot(configuration);
        if (StringUtils.isNotBlank(walletPathBasedOnWalletRoot)){
            logger.debug("Found wallet path {} based on WALLET_ROOT", walletPathBasedOnWalletRoot);
            return new WalletConfiguration(walletPathBasedOnWalletRoot, WalletConfiguration.WalletSource.WALLET_ROOT);
        }
        String walletPathBasedOnSqlnetOraFile = getWalletPathBasedOnSqlnetOraFile(configuration);
        if (StringUtils.isNotBlank(walletPathBasedOnSqlnetOraFile)){
            logger.debug("Found wallet path {} based on SQLNETORAFILE", walletPathBasedOnSqlnetOraFile);
            return new WalletConfiguration(walletPathBasedOnSqlnetOraFile, WalletConfiguration.WalletSource.SQLNET);
        }
        return null;
    }


    /**
     * Skipped for RDS volumes. Otherwise connects locally, reads the parameter and returns its
     * value; no row, a null value or any error gives null.
     */
    private String getWalletPathBasedOnWalletRoot(Configuration configuration) {
        logger.debug("getWalletPathBasedOnWalletRoot");
        boolean isRdsRman = VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType());
        String walletPath = null;
        if( isRdsRman) {
            logger.warn("Currently wallet path definition based on WALLET_ROOT is not supported for Oracle RDS");
            return walletPath;
        }
        try(Connection connection = DBUtils.openLocalJdbcConnection(configuration.getDatabaseConfiguration(), null);
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(WALLET_ROOT_SQL)
        ) {
            if (rs.next()) {
                walletPath = rs.getString("VALUE");
            }
        } catch (Exception e) {
            logger.error("Error during getting oracle WALLET_ROOT value",e);
        }
        logger.debug("Wallet path based on WALLET_ROOT is {}",walletPath);
        return walletPath;
    }


    /**
     * Parses the ENCRYPTION_WALLET_LOCATION line that the command prints. Example:
     * ...(DIRECTORY=/u01/wallet/ORCL))) splits on DIRECTORY= into /u01/wallet/ORCL))), loses its )
     * characters to give /u01/wallet/ORCL, and then has its last directory replaced by the DB
     * unique name, giving /u01/wallet/<unique name>. Output that does not start with that token,
     * or that contains DIRECTORY= more than once, returns null.
     */
    private String getWalletPathBasedOnSqlnetOraFile(Configuration configuration) throws IOException, InterruptedException {
        logger.debug("getWalletPathBasedOnSqlnetOraFile");
        String walletLocationFromSqlnetOraCommand = GenericCommandBuilder.getWalletLocationFromSqlnetOraFileContent();
        String walletLocationFromSqlNetOraCommandAsOracleUser =
                GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(configuration.getDatabaseConfiguration().toDatabaseVariables(), walletLocationFromSqlnetOraCommand);
        String commandOutput = CommandLineExecutor.executeBashCommand(walletLocationFromSqlNetOraCommandAsOracleUser,
                true ,configuration);
        String walletLocation = null;
        if(StringUtils.isNotBlank(commandOutput) && commandOutput.startsWith("ENCRYPTION_WALLET_LOCATION")) {
            String[] splitLineContent = commandOutput.split("DIRECTORY=");
            if(splitLineContent.length == 2) {
                walletLocation = splitLineContent[1].replace(")","");
                String dbUniqueName = getDbUniqueName(configuration);
                Path walletPath = Paths.get(walletLocation);
                int directoriesCount = walletPath.getNameCount();
                // A path with a single component, such as /wallet, keeps the location as parsed
                // without appending the unique name.
                if(directoriesCount >= 2) {
                    Path pathWithoutLastDir = walletPath.subpath(0, directoriesCount-1);
                    walletLocation = "/" + pathWithoutLastDir + "/" + dbUniqueName;
                }
            }
        }
        return walletLocation;
    }


    public String getDbUniqueName(Configuration configuration) throws AgentException, IOException, InterruptedException {
        List<String> rmList = new ArrayList<>();
        try {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            String dbUniqueNameScriptPath = MessageFormat.format("{0}/{1}.acc", FileUtils.getTempDirectoryPath(), Utils.generateRandomId(8));
            String dbUniqueNameScriptContent = GenericCommandBuilder.selectDbUniqueNameCommand();
            createFileAsUser(configuration, dbUniqueNameScriptPath, dbUniqueNameScriptContent,false);
            String dbUniqueNameScriptSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(configuration.getDatabaseConfiguration(), "@" + dbUniqueNameScriptPath);
            rmList.add(dbUniqueNameScriptPath);
            String dbUniqueNameScriptOutput = CommandLineExecutor.executeBashCommand(dbUniqueNameScriptSqlPlus, configuration);
            List<String> scriptErrors = getOracleErrorLines(dbUniqueNameScriptOutput);
            if (!scriptErrors.isEmpty()) {
                throw new AgentException(
                        MessageFormat.format("Failed to execute select DB Unique Name script. " +
                                        "Oracle run command ({0}). " +
                                        "Oracle Script file ({1}). " +
                                        "Oracle Script file errors: {2}",
                                dbUniqueNameScriptSqlPlus,
                                dbUniqueNameScriptContent,
                                StringUtils.join(scriptErrors, "; "))
                );
            }
            List<String> values = getDbUniqueNameLines(dbUniqueNameScriptOutput);
            if (values.size() != 1) {
                throw new AgentException(
                        MessageFormat.format("Select DB Unique Name script return no data. " +
                                        "Oracle run command ({0}). " +
                                        "Oracle Script file ({1}). " +
                                        "Oracle Script file errors: {2}",
                                dbUniqueNameScriptSqlPlus,
                                dbUniqueNameScriptContent,
                                StringUtils.join(values, "; "))
                );
            }
            return values.get(0);
        } finally {
            Utils.removeFilesSilently(rmList, configuration.getGiStatus());
        }
    }


    /**
     * Any non-empty output from the create command is treated as an error and reported with the
     * file path.
     */
    public void createFileAsUser(Configuration configuration, String filePath, String content, boolean asRoot) throws AgentException, IOException, InterruptedException {
        String createFileOutputAsOracleOutput = createFileByCommandLine(configuration, filePath, content, asRoot);
        if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
            throw new AgentException(MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''",
                            filePath,
                            createFileOutputAsOracleOutput)
            );
        }
    }


    /**
     * Creates an empty file as the OS user and logs the command output. The output is not checked
     * for errors.
     */
    public void createEmptyFileAsOsUser(String path, String filename, String osUser, GIStatus giStatus) {
        String createRecoverySignalCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(MessageFormat.format("{0}/{1}", path,filename));
        String createRecoverySignalCommandAsOracleUser =
                GenericCommandBuilder.buildBashExecuteAsUser(osUser,createRecoverySignalCommand);
        String createRecoverySignalCommandOutput = CommandLineExecutor.executeCommandLine(createRecoverySignalCommandAsOracleUser);
        giStatus.addLogMessage(MessageFormat.format("Create empty {0} executed successfully, command line output: {1}",
                filename,
                createRecoverySignalCommandOutput));
    }


    /**
     * Overload that creates the file through the shell as osUser first, so the file gets that
     * user's ownership. The content is then written by this process.
     */
    private String createFileByCommandLine(Configuration configuration, String osUser, String scriptFilePath, String scriptFileContent)
            throws AgentException, IOException, InterruptedException {
        // create empty file using user permissions
        String createFileCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(scriptFilePath);
        // The empty file is created as osUser first, so that user owns it. This process then
        // writes the content into the existing file.
        String createFileCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, createFileCommand);
        configuration.getGiStatus().addLogMessage("Executing create empty file by command line: "+createFileCommandAsOracleUser);
        String commandOutput = CommandLineExecutor.executeCommandLine(createFileCommandAsOracleUser);
        configuration.getGiStatus().addLogMessage("Create file by command line output: "+commandOutput);
        // then write data in the file witch must have same user permissions
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        // Undoes shell escaping in the content: '\'' becomes ', \" becomes " and \$ becomes $, so
        // text written for a shell-quoted context is stored literally.
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        scriptFileContent = scriptFileContent.replace("\\$", "$");
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        configuration.getGiStatus().addLogMessage("Writing to file "+ scriptFilePath+" the contents of :\n"+scriptFileContent);
        // Files.write uses the platform default charset and truncates the file created above; the
        // file keeps its owner.
        Files.write(Paths.get(scriptFilePath), scriptFileContent.getBytes());
        configuration.getGiStatus().addLogMessage("Finished writing to file "+ scriptFilePath);
        return commandOutput;
    }


    /**
     * Here GenericCommandBuilder places the content inside the shell command itself. With asRoot
     * false the command runs as the database OS user. The raw output is returned for
     * createFileAsUser to judge.
     */
    private String createFileByCommandLine(Configuration configuration, String scriptFilePath, String scriptFileContent, boolean asRoot)
            throws AgentException, IOException, InterruptedException {
        String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(scriptFilePath, scriptFileContent);
        String createFileCommandAsUser = (asRoot) ? createFileCommand : GenericCommandBuilder.buildBashExecuteAsUser(configuration.getDatabaseConfiguration().getOsUser(), createFileCommand);
        return CommandLineExecutor.executeBashCommand(createFileCommandAsUser, configuration);
    }



    /**
     * Values printed behind the ===db_unique_name=== marker, with the marker removed.
     */
    public List<String> getDbUniqueNameLines(String output) {
        return getLines(output, ".*===db_unique_name===.*", "===db_unique_name===");
    }


    /**
     * Values printed behind the ===mnt=== marker, with the marker removed.
     */
    public List<String> getMountLines(String output) {
        return getLines(output, ".*===mnt===.*", "===mnt===");
    }


    /**
     * Runs dump_script.sh as the database OS user with the wallet settings built into the command.
     * The exit code is ignored, and success is judged only from /<target>/logs/gi_backup.log, with
     * RMAN-07517 tolerated. On errors the status becomes ERROR, the whole log is added to it, and
     * AgentException lists the error lines. On success the log content is returned.
     */
    public String executeRmanDumpScript (Configuration configuration, WalletConfiguration walletConfiguration) throws AgentException, IOException, InterruptedException {
        String rmanScriptRunCommand = GenericCommandBuilder.buildRmanScriptRunCommand(configuration, "dump_script.sh", walletConfiguration);
        String rmanExecuteAsUserCommand =
                GenericCommandBuilder.buildBashExecuteAsUser(
                        configuration.getDatabaseConfiguration().getOsUser(), rmanScriptRunCommand);
        List<String> excludeErrorCodes = getCopyOfAllExcludedErrorCodes();
        excludeErrorCodes.add("RMAN-07517");
        CommandLineExecutor.executeBashCommand(rmanExecuteAsUserCommand, true, configuration);
        String logFileContent = FileUtils.readFileToString(
                new File(MessageFormat.format("/{0}/logs/gi_backup.log", configuration.getMountConfiguration().getTarget())),
                Charsets.UTF_8);
        List<String> logFileExecutionErrors = getAnyErrorLines(logFileContent, excludeErrorCodes);
        if (!logFileExecutionErrors.isEmpty()) {
            configuration.getGiStatus().setStatus(Status.ERROR)
                    .getLogs().add(Utils.currentTimestampBlock("Full Rman log file content:\n" + logFileContent, "ERROR"));
            throw new AgentException(
                    MessageFormat.format("Execution of command ''{0}'' failed with Rman errors: ''{1}''. " +
                                    "Check full Rman log file content in message above.",
                            rmanExecuteAsUserCommand,
                            StringUtils.join(logFileExecutionErrors, "; "))
            );
        }
        configuration.getGiStatus().getLogs().add(Utils.currentTimestampBlock("No errors were detected in rman log file."));
        return logFileContent;
    }


    public String extractOracleVersion(String output){
        String version = getOracleVersionSelect(output);
        if(version == null){
            throw new AgentException("DB version query return nothing.");
        }
        if(version.contains(".")){
            String major = version.substring(0, version.indexOf("."));
            if(NumberUtils.isDigits(major) && Integer.parseInt(major) >= 18){
                String fullVersion = getOracleVersionFullSelect(output);
                if(fullVersion == null){
                    throw new AgentException("DB version query return nothing.");
                }
                if(StringUtils.isNotBlank(fullVersion)){
                    return fullVersion;
                }
            }
        }
        return version;
    }


    /**
     * Sets mode 777 on the file. Any output from the command counts as failure and throws with
     * both the command and its output.
     */
    public void changeFileMod(File destinationFile) throws AgentException, IOException, InterruptedException {
        String changeOwnerCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(destinationFile.getAbsolutePath(), "777");
        String outputChangeOwnerCommand = CommandLineExecutor.executeBashCommandWithMockedLogs(changeOwnerCommand);
        if(StringUtils.isNotEmpty(outputChangeOwnerCommand)){
            throw new AgentException(MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ",
                    changeOwnerCommand,
                    outputChangeOwnerCommand));
        }
    }


    /**
     * Same as the 777 form with caller-chosen digits, e.g. 600 makes a file readable and writable
     * only by its owner.
     */
    public void changeFileMod(String destinationFile, int permissions) throws AgentException, IOException, InterruptedException {
        String changeOwnerCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(destinationFile, String.valueOf(permissions));
        String outputChangeOwnerCommand = CommandLineExecutor.executeBashCommandWithMockedLogs(changeOwnerCommand);
        if(StringUtils.isNotEmpty(outputChangeOwnerCommand)){
            throw new AgentException(MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ",
                    changeOwnerCommand,
                    outputChangeOwnerCommand));
        }
    }


    /**
     * Checks the given output for Rman specific error lines.
     *
     * @param output output to check for errors
     * @return error lines found in output
     */
    private List<String> getRmanErrorLines(String output) {
        List<String> errors = new ArrayList<>();
        for (String line : output.split("\\r?\\n")) {
            // The regex is anchored with .* on both sides, so any line containing RMAN- counts,
            // including informational ones; callers rely on the exclusion lists to drop them.
            if (line.matches(".*RMAN-.*")) {
                errors.add(line);
            }
        }
        return errors;
    }


    /**
     * Check provided output for errors produced by different processes.
     * Errors with error codes in exclude list won't be included in result.
     *
     * @param output output to check for errors
     * @param excludeErrorCodes error codes that should be omitted
     * @return error lines
     */
    public List<String> getAnyErrorLines(String output, List<String> excludeErrorCodes) {
        return getErrorLines(output, excludeErrorCodes, true, true, true, true);
    }


    /**
     * Collects matches per category in a fixed order and returns one combined list. A line
     * matching two categories, such as one containing both RMAN- and ORA-, appears twice.
     * Exclusions are applied last, to the combined list; a null list skips them. Null output
     * throws from the split.
     */
    public List<String> getErrorLines(String output, List<String> excludeErrorCodes, boolean checkRmanErrors,
                                      boolean checkOracleErrors, boolean checkLinuxErrors, boolean checkMySqlErrors) {
        List<String> result = new ArrayList<>();
        if (checkRmanErrors) {
            result.addAll(getRmanErrorLines(output));
        }
        if(checkOracleErrors) {
            result.addAll(getOracleErrorLines(output));
        }
        if(checkLinuxErrors) {
            result.addAll(getLinuxX86_64ErrorLines(output));
        }
        if(checkMySqlErrors) {
            result.addAll(getMysqlErrorLines(output));
        }
        if(checkMySqlErrors) {
            result.addAll(getPostgresErrorLines(output));
        }
        if (excludeErrorCodes != null) {
            return excludeErrorCodes(result, excludeErrorCodes);
        }
        return result;
    }


    /**
     * Creates the directory with GenericCommandBuilder's command. ignoreExitCode decides whether a
     * non-zero exit is accepted, and any failure becomes AgentException.
     */
    public void createDirectory(String path, boolean ignoreExitCode) throws AgentException {
        try {
            CommandLineExecutor.executeCommand(GenericCommandBuilder.buildCreateDirectoryCommand(path), ignoreExitCode);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }


    /**
     * Runs the plain create-directory command as osUser, so that user owns the result, and wraps
     * any failure in AgentException.
     */
    public void createDirectoryAsUser(String path, String osUser) throws AgentException {
        try {
            String commandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder.buildCreateDirectoryPlainCommand(path));
            CommandLineExecutor.executeBashCommandWithMockedLogs(commandAsUser, false);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }


    /**
     * Splits on LF or CRLF and keeps the lines that match the whole regex. cutRegex, when given,
     * is removed everywhere in each kept line as a regex. Example: ===psu===19.21 with cut
     * ===psu=== gives 19.21. Null content throws.
     */
    public List<String> getLines(String content, String regex, String cutRegex){
        List<String> errors = new ArrayList<>();
        for (String line : content.split("\\r?\\n")) {
            if (line.matches(regex)) {
                if(cutRegex != null) {
                    errors.add(line.replaceAll(cutRegex, ""));
                } else {
                    errors.add(line);
                }
            }
        }
        return errors;
    }


    /**
     * Marker parsers: each keeps only the lines carrying its marker, with the marker removed, e.g.
     * ===log_mode===ARCHIVELOG gives ARCHIVELOG.
     */
    public List<String> getClusterConfigurationSelectLines(String output) {
        return getLines(output, ".*===cluster_configuration===.*","===cluster_configuration===");
    }


    public List<String> getLogModeSelectLines(String output) {
        return getLines(output, ".*===log_mode===.*","===log_mode===");
    }


    public List<String> getSpfileSelectLines(String output) {
        return getLines(output, ".*===spfile===.*","===spfile===");
    }


    public List<String> getDbRecoveryFileDestValueSelectLines(String output) {
        return getLines(output, ".*===db_recovery_file_dest_value===.*","===db_recovery_file_dest_value===");
    }


    public List<String> getOracleFileSelectLines(String output) {
        return getLines(output, ".*===Oracle_file===.*","===Oracle_file===");
    }


    public List<String> getControlFileSelectLines(String output) {
        return getLines(output, ".*===Control_file===.*","===Control_file===");
    }


    /**
     * Returns the first marker value or null, ignoring any later lines; the edition and
     * full-version getters below work the same way.
     */
    public String getOracleVersionSelect(String output) {
        List<String> lines = getLines(output, ".*===Oracle_VERSION===.*","===Oracle_VERSION===");
        return lines.isEmpty() ? null : lines.get(0);
    }


    public String getOracleEditionSelect(String output) {
        List<String> lines = getLines(output, ".*===Oracle_EDITION===.*","===Oracle_EDITION===");
        return lines.isEmpty() ? null : lines.get(0);
    }


    public String getOracleVersionFullSelect(String output) {
        List<String> lines = getLines(output, ".*===Oracle_VERSION_Full===.*","===Oracle_VERSION_Full===");
        return lines.isEmpty() ? null : lines.get(0);
    }


    /**
     * Keeps lines containing ORA- and removes the SQL> prompt, e.g. SQL> ORA-00942: table or view
     * does not exist gives ORA-00942: table or view does not exist.
     */
    public List<String> getOracleErrorLines(String output) {
        return getLines(output, ".*ORA-.*", "SQL> ");
    }


    /**
     * Lines containing the Linux-x86_64 Error text that Oracle prints for operating-system errors,
     * kept whole.
     */
    public List<String> getLinuxX86_64ErrorLines(String output) {
        return getLines(output, ".*Linux-x86_64 Error.*", null);
    }


    /**
     * Any line containing ERROR: counts, e.g. ERROR:  relation "t" does not exist.
     */
    public List<String> getPostgresErrorLines(String output) {
        return getLines(output, ".*ERROR:.*", null);
    }


    /**
     * Any line containing bash:, e.g. bash: foo: command not found.
     */
    public List<String> getBashErrorLines(String output){
        return getLines(output, ".*bash:.*", null);
    }


    /**
     * PowerShell error records include a FullyQualifiedErrorId line, so one such line marks the
     * output as failed.
     */
    public List<String> getPowerShellErrorLines(String output){
        return getLines(output, ".*FullyQualifiedErrorId.*", null);
    }


    /**
     * ERROR, a space, digits and a space are required, e.g. ERROR 1045 (28000): Access denied
     * matches, while ERROR: denied does not.
     */
    public List<String> getMysqlErrorLines(String output) {
        return getLines(output, ".*ERROR \\d+ .*", null);
    }


    /**
     * Full-line match, so the line must start with Invoke-Sqlcmd; indented lines are not matched.
     */
    public List<String> getInvokeSqlcmdErrorLines(String output){
        return getLines(output, "Invoke-Sqlcmd.*", null);
    }


    /**
     * Returns the input list itself when there is nothing to exclude, otherwise a new list without
     * the excluded lines.
     */
    public List<String> excludeErrorCodes(List<String> errorLines, List<String> excludeErrorCodes) {
        if (excludeErrorCodes == null || excludeErrorCodes.isEmpty()) {
            return errorLines;
        }
        List<String> result = new ArrayList<>();
        for (String errorLine : errorLines) {
            if (!containsExclusion(errorLine, excludeErrorCodes)) {
                result.add(errorLine);
            }
        }
        return result;
    }


    /**
     * Substring test: exclusion RMAN-00571 drops any line containing that text, and a shorter
     * entry such as ORA-0 would drop every ORA-0 line.
     */
    public boolean containsExclusion(String line, List<String> excludeErrorCodes) {
        for (String exclusion : excludeErrorCodes) {
            if (line.contains(exclusion)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Streams a classpath resource into targetDirectoryPath/targetFileName, overwriting any
     * existing file. A missing resource makes requireNonNull throw, and that failure, like any I/O
     * error, becomes AgentException with the message.
     */
    public File copyResourceFile(String resourceFileName, String targetDirectoryPath, String targetFileName) throws AgentException {
        File destinationFile = new File(targetDirectoryPath, targetFileName);
        try (InputStream initialStream = getClass().getClassLoader().getResourceAsStream(resourceFileName);
             OutputStream outStream = new FileOutputStream(destinationFile)) {
            Objects.requireNonNull(initialStream).transferTo(outStream);
            return destinationFile;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed copy resource file to target directory - {0}", e.getMessage()));
        }
    }


    /**
     * Runs the RMAN process listing as the database OS user, ignoring the exit code, and returns
     * the raw output with command and output logged.
     */
    public String getRmanProcesses(Configuration configuration) throws Exception {
        String getRmanProcessesCommand = GenericCommandBuilder.buildGetRmanProcessesCommand();
        String getRmanProcessesCommandAsOracleUser =
                GenericCommandBuilder.buildBashExecuteAsUser(configuration.
                        getDatabaseConfiguration().
                        getOsUser(), getRmanProcessesCommand);

        configuration.getGiStatus().addLogMessage("Executing get Rman processes using command line: "+getRmanProcessesCommandAsOracleUser);
        String commandOutput = CommandLineExecutor.executeBashCommand(getRmanProcessesCommandAsOracleUser,
                true, configuration);

        configuration.getGiStatus().addLogMessage("Get Rman processes command line output: "+commandOutput);
        return commandOutput;
    }


    /**
     * Defaults to signal -9, which the process cannot catch or ignore.
     */
    public String killProcess(String pid, Configuration configuration) throws Exception {
        return killProcess(pid, configuration, "-9");
    }


    /**
     * Sends the given signal and returns the output. With this overload a non-zero exit code from
     * kill is not ignored.
     */
    public String killProcess(String pid, Configuration configuration, String signal) throws Exception {
        String killProcessCommand = GenericCommandBuilder.buildKillProcessCommand(pid, signal);
        configuration.getGiStatus().addLogMessage("Executing kill processes using command line: " + killProcessCommand);
        String commandOutput = CommandLineExecutor.executeBashCommand(killProcessCommand, configuration);
        configuration.getGiStatus().addLogMessage("Kill processes command line output: " + commandOutput);
        return commandOutput;
    }


    /**
     * Same as above, but the caller decides whether a non-zero exit code, such as for a process
     * that has already exited, is ignored.
     */
    public String killProcess(String pid, Configuration configuration, String signal, boolean ignoreExitCode)
            throws Exception {
        String killProcessCommand = GenericCommandBuilder.buildKillProcessCommand(pid, signal);
        configuration.getGiStatus().addLogMessage("Executing kill processes using command line: " + killProcessCommand);
        String commandOutput = CommandLineExecutor.executeBashCommand(killProcessCommand, ignoreExitCode, configuration);
        configuration.getGiStatus().addLogMessage("Kill processes command line output: " + commandOutput);
        return commandOutput;
    }


    /**
     * Checks in order: RDS volume type first, then standby, then cluster. An RDS volume returns
     * rds_rman_recovery.flag even when the caller passes isClusterDB true.
     */
    public static String getRecoveryFlagFilename(Configuration configuration, boolean isClusterDB) {
        if (VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType())) {
            return "rds_rman_recovery.flag";
        }

        if (VolumeType.isStandby(configuration)) {
            return "rman_standby_recovery.flag";
        }
        return isClusterDB ? "rman_rac_recovery.flag" : "rman_recovery.flag";
    }


    /**
     * Checks in order: the expected files are on disk, the instance reports read-only off, and the
     * mount accepts a write. The first failure throws and the rest are skipped.
     */
    public void activateLivePostgres(ActivateLiveDBPostgresVariables postgresVariables, List<String> logs)
            throws Exception {
        pgValidateFilesOnDisk(postgresVariables, logs);
        pgValidateReadOnlyMode(postgresVariables, logs);
        pgCheckMountIsAlive(postgresVariables, logs);
    }


    /**
     * Checks the mount status for the source path with an empty target. When the mount is UP or
     * IN_PROGRESS, it creates and deletes a temporary file whose name includes System.nanoTime, so
     * concurrent checks do not collide. A failed create throws; the delete in finally runs either
     * way and only logs its outcome.
     */
    public void pgCheckMountIsAlive(ActivateLiveDBPostgresVariables postgresVariables, List<String> logs) {
        GIStatus status = isGiMountedCheck(
                new MountConfiguration().setSource(postgresVariables.getSourcePath()).setTarget(""));
        if (status.getStatus() == Status.UP || status.getStatus() == Status.IN_PROGRESS) {
            File file = new File(postgresVariables.getSourcePath() + File.separator + "tmp_file" + System.nanoTime());
            try {
                if (file.createNewFile()) {
                    logs.add(Utils.currentTimestampBlock("A tmp file was successfully created"));
                    logs.add(Utils.currentTimestampBlock("Mount connection is alive"));
                } else {
                    String msg = "Can't create tmp file on mounted disk";
                    logs.add(Utils.currentTimestampBlock(msg, "ERROR"));
                    throw new AgentException(msg);
                }
            } catch (IOException e) {
                String msg = "Can't create tmp file on mounted disk";
                // Only the first 500 characters of the stack trace are logged.
                logs.add(Utils.currentTimestampBlock(msg + " " + ExceptionUtils.getStackTrace(e).substring(0, 500),
                        "ERROR"));
                throw new AgentException(msg, e);
            } finally {
                if (file.delete()) {
                    logs.add(Utils.currentTimestampBlock("The tmp file was successfully deleted"));
                } else {
                    logs.add(Utils.currentTimestampBlock("The tmp file wasn't deleted!", "ERROR"));
                }
            }
        } else {
            String msg = "Mount is down for " + postgresVariables.getSourcePath();
            logs.add(Utils.currentTimestampBlock(msg, "ERROR"));
            throw new AgentException(msg);
        }
    }


    /**
     * Starts as ABSENT, becomes UP when mount details are non-empty, and becomes ERROR with a log
     * line when the lookup throws. It never throws itself.
     */
    public GIStatus isGiMountedCheck(MountConfiguration mountConfiguration) {
        GIStatus mountStatus = new GIStatus().setStatus(Status.ABSENT);
        try {
            String mountDetails = fileSystemService.getMountDetails(mountConfiguration, false);
            if (StringUtils.isNotEmpty(mountDetails)) {
                mountStatus.setStatus(Status.UP);
            }
        } catch (Exception e) {
            mountStatus.setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock(e.getMessage(), "ERROR"));
        }
        return mountStatus;
    }


    /**
     * Logs go into a new GIStatus wrapping the caller's list. The connectivity and database-mode
     * checks run first; the structure file is written only for MSSQL_GI_LIVE volumes.
     */
    public void activateLiveMsSql(ActivateLiveDBMsSqlVariables mssqlVariables, List<String> logs) throws Exception {
        GIStatus giStatus = new GIStatus().setLogs(logs);
        checkMsDbConnectivityUsingScript(mssqlVariables.getDbName(), mssqlVariables.getInstanceName(), giStatus);
        checkMsSqlDatabaseMode(mssqlVariables, giStatus);

        if (VolumeType.MSSQL_GI_LIVE.name().equals(mssqlVariables.getType())) {
            saveDbInfoToFile(mssqlVariables);
        }

    }


    /**
     * Queries filegroups and their files for the database through Invoke-Sqlcmd, parses the rows,
     * and writes them as pretty JSON to DbStructure.json at the volume root. The root is the drive
     * letter found for the iSCSI IQN, or the mount source. Any PowerShell error record fails
     * before the file is touched.
     */
    private void saveDbInfoToFile(ActivateLiveDBMsSqlVariables configuration) throws Exception {
        String dbName = configuration.getDbName();
        String instanceName = Constants.getFullInstanceName(configuration.getInstanceName());
        // MSSQL query to retrieve the information about the filegroups and their files: file id, name and physical
        // path.
        String dbStructureQuery = MessageFormat.format(
                "SELECT fg.name fileGroupName,fg.data_space_id fileGroupID,fg.type_desc fileGroupDescription,"
        + "df.file_id fileID,df.name fileLogicalName,df.physical_name filePhysicalName,"
        + "df.type_desc fileDescription\n"
        + " FROM [{0}].sys.filegroups fg\n" + " FULL JOIN [{0}].sys.database_files df ON "
        + "fg.data_space_id=df.data_space_id\n" + " ORDER BY fg.data_space_id,df.file_id",
        StringUtils.replace(dbName, "]", "]]"));
        // Closing brackets in the name are doubled for the [name] identifier, e.g. a]b becomes
        // [a]]b]. Both the instance and the query are passed as PowerShell single-quoted literals.
        String dbStructureCommand = MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1}",
                toPowerShellLiteral(instanceName), toPowerShellLiteral(dbStructureQuery));
        String dbStructureOutput = CommandLineExecutor.executeCommandLine(dbStructureCommand);
        if (!getPowerShellErrorLines(dbStructureOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format(
                    "Error on MSSQL query to retrieve the information about Filegroups and "
                            + "files of GI database: ''{0}'' ", dbStructureOutput));
        }
        // List of FileGroups mapped objects and their files
        List<MssqlDbStructureInfo> mssqlDbStructureInfo =
                GoldenImageService.parseMssqlDbStructureInfo(dbStructureOutput);
        String volumePath;
        if (StorageTypeEnum.ISCSI.name().equals(configuration.getStorageType()) &&
                StringUtils.isNotBlank(configuration.getStorageType())) {
            Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
            String mountDrive = getDriveLetterByIqn(configuration.getIqn(),
                    new GIStatus().setStatus(Status.IN_PROGRESS), scriptsDirectoryPath);
            volumePath = mountDrive + ":\\";
        } else {
            volumePath = configuration.getMountConfiguration().buildSource() + "\\";
        }

        // The same volume path always returns the same lock object, so two writers of one
        // DbStructure.json never interleave.
        Object lock = dbStructureLocks.computeIfAbsent(volumePath, k -> new Object());

        File dbStructureFile = new File(volumePath, "DbStructure.json");
        synchronized (lock) {
            // FileOutputStream truncates any previous file before writing.
            try (FileOutputStream fos = new FileOutputStream(dbStructureFile); FileChannel channel = fos.getChannel()) {
                String json = AgentApp.getObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(mssqlDbStructureInfo);

                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                fos.write(bytes);

                fos.flush();
                // force(true) pushes both content and metadata to the storage device, so the file
                // survives a detach right after this method returns.
                channel.force(true);
            }
        }

        logger.info(Utils.currentTimestampBlock("DB structure successfully saved to file: " + dbStructureFile.getAbsolutePath()));
    }


    /**
     * Wraps a value in a PowerShell single-quoted (verbatim) string, doubling any embedded single quotes.
     */
    private static String toPowerShellLiteral(String value) {
        // Curly single quotes are doubled as well, because PowerShell treats them as quote
        // characters. Example: O'Neil becomes 'O''Neil'. Null becomes 'null'.
        return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }


    /**
     * Handles Oracle database activation for live DB
     *
     * @param activateLiveDBOracleVariables Oracle connection variables.
     * @param logs                          List of log messages.
     * @throws Exception if an error occurs during the activation process.
     */
    public void activateLiveOracle(ActivateLiveDBOracleVariables activateLiveDBOracleVariables, List<String> logs)
            throws Exception {
        // Copies activate_livedb.sh to the temp directory under a random name and runs it as the
        // Oracle user with the SID and home. Any ORA line fails. Every reported data, control and
        // recovery-destination path must contain the live target path, ignoring case. Exactly one
        // spfile must be registered and exist; it is copied into the target when it lives
        // elsewhere. The script copy is removed in finally.
        List<String> rmList = new ArrayList<>();
        try {
            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            String targetFileName = UUID.randomUUID() + ".sh";
            File destinationFile =
                    copyResourceFile("oracle/activate_livedb.sh", tempDirectoryPath, targetFileName);
            changeFileMod(destinationFile);
            rmList.add(destinationFile.getAbsolutePath());
            logger.info(Utils.currentTimestampBlock(
                    "Run oracle activate livedb select files on DB using script : " + activateLiveDBOracleVariables.getOracleSid()));

            ArrayList<String> params = new ArrayList<String>() {{
                add(activateLiveDBOracleVariables.getOracleSid());
                add(activateLiveDBOracleVariables.getOracleHome());
            }};

            OracleVariables oracleVariables = new OracleVariables(
                    activateLiveDBOracleVariables.getOracleBase(),
                    activateLiveDBOracleVariables.getOracleHome(),
                    activateLiveDBOracleVariables.getOracleSid(),
                    activateLiveDBOracleVariables.getOsUser()
            );

            String scriptOutput =
                    executeScript(oracleVariables, destinationFile.getAbsolutePath(), params, logs);

            logger.info("activate livedb scriptOutput {}", scriptOutput);
            List<String> oracleExecutionErrors = getOracleErrorLines(scriptOutput);
            if (!oracleExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Oracle errors during activating oracle livedb checks : {0}",
                        StringUtils.join(oracleExecutionErrors, "\r\n")));
            }

            Map<String, List<String>> oracleFiles = new HashMap<>();
            oracleFiles.put("===db_recovery_file_dest_value===",
                    getDbRecoveryFileDestValueSelectLines(scriptOutput));
            oracleFiles.put("===Oracle_file===", getOracleFileSelectLines(scriptOutput));
            oracleFiles.put("===Control_file===", getControlFileSelectLines(scriptOutput));

            // The three lists are summed, so one file of any kind is enough to pass this count.
            int numberOfFiles = oracleFiles.values().stream().mapToInt(List::size).sum();
            if (numberOfFiles == 0) {
                throw new AgentException(MessageFormat.format("No FilesData were found for live DB at {0}",
                        activateLiveDBOracleVariables.getOracleSid()));
            }

            String liveTargetPath = activateLiveDBOracleVariables.getLiveTargetPath();

            // Validate file paths for the three types of oracle files
            for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
                for (String path : oracleFilesEntry.getValue()) {
                    // A containment test, not a prefix test: /data/x/live/f matches target /live.
                    if (!StringUtils.containsIgnoreCase(path, liveTargetPath)) {
                        throw new AgentException(
                                MessageFormat.format("{0} ''{1}'' does not match volume targetPath: ''{2}''",
                                        oracleFilesEntry.getKey(), path, liveTargetPath));
                    }
                }
            }

            // Ensure exactly one Spfile is registered for live DB and it exists
            List<String> spFilesFromDb = getSpfileSelectLines(scriptOutput);

            if (spFilesFromDb.size() != 1) {
                throw new AgentException(
                        MessageFormat.format("{0}spfile file records detected for live DB.{1}",
                                spFilesFromDb.isEmpty() ? "No " : "More than one ",
                                spFilesFromDb.isEmpty() ? "" :
                                        " List of files: " + StringUtils.join(spFilesFromDb, " ; ")));
            }

            String spFileFromDbStringPath = spFilesFromDb.get(0);
            Path spFilePath = Paths.get(spFileFromDbStringPath);
            if (!Files.exists(spFilePath)) {
                throw new AgentException(
                        MessageFormat.format(
                                "Spfile is registered in the database at path ''{0}'', but it does not " +
                                        "exist on the file system at that path.",
                                spFileFromDbStringPath));
            }

            // If Spfile file is not located directly under the live target path, copy it there
            if (0 != spFilePath.getParent().compareTo(Paths.get(liveTargetPath))) {
                // Runs only when the spfile's parent directory differs from the target path; the
                // copy overwrites any file with the same name there.
                boolean copiedSuccessfully = copyFile(spFileFromDbStringPath, liveTargetPath);
                if (!copiedSuccessfully) {
                    throw new AgentException(
                            MessageFormat.format(
                                    "''{0}'' Spfile cannot be copied to the directory ''{1}''",
                                    spFileFromDbStringPath, liveTargetPath));
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("extractOracleVersion {}", activateLiveDBOracleVariables);
            }

        } finally {
            Utils.removeFilesSilently(rmList, null);
        }
    }


    /**
     * Executes a shell script to extract the Oracle database version.
     *
     * @param rmList          Mutable list of file paths to be removed later.
     * @param params          ArrayList of parameters to be passed to the shell script.
     * @param oracleVariables Oracle-related variables.
     * @param logs            List to store log messages.
     * @return The Oracle version extracted from the script's output.
     * @throws IOException          If an I/O error occurs.
     * @throws InterruptedException If the execution is interrupted.
     */
    public String extractOracleVersion(List<String> rmList, ArrayList<String> params,
                                       OracleVariables oracleVariables, List<String> logs) throws IOException, InterruptedException {
        // Copies extract_db_version.sh under a random name and runs it. The caller owns rmList and
        // must remove the script afterwards. One ORA line is tolerated, two or more fail. The
        // version is chosen with the same 18-and-above rule as the single-argument form.
        String tempDirectoryPath = FileUtils.getTempDirectoryPath();
        String targetFileName = UUID.randomUUID() + ".sh";

        File destinationFile = copyResourceFile("oracle/extract_db_version.sh", tempDirectoryPath,
                targetFileName);
        changeFileMod(destinationFile);

        rmList.add(destinationFile.getAbsolutePath());
        logger.info(Utils.currentTimestampBlock("Run oracle extracting DB version using script on : "
                + oracleVariables.getOracleSid()));

        String scriptOutput =
                executeScript(oracleVariables, destinationFile.getAbsolutePath(), params, logs);

        List<String> oracleExecutionErrors = getOracleErrorLines(scriptOutput);
        if (oracleExecutionErrors.size() > 1) {
            throw new AgentException(MessageFormat.format("Oracle errors during extracting DB version: {0}",
                    StringUtils.join(oracleExecutionErrors, "\r\n")));
        }

        String version = getOracleVersionSelect(scriptOutput);
        if (version == null) {
            throw new AgentException("DB version query return nothing.");
        }
        if (StringUtils.isNotBlank(version) && version.contains(".")) {
            String majorVersion = version.substring(0, version.indexOf("."));
            if (NumberUtils.isDigits(majorVersion) && Integer.parseInt(majorVersion) >= 18) {
                String versionFull = getOracleVersionFullSelect(scriptOutput);
                if (versionFull == null) {
                    throw new AgentException("DB version query return nothing.");
                }
                if (StringUtils.isNotBlank(versionFull)) {
                    return versionFull;
                }
            }
        }
        return version;
    }


    /**
     * Copies into targetDir under the same file name, replacing an existing file, and reports
     * whether the result exists.
     */
    private static boolean copyFile(String fileAbsolutePath, String targetDir) throws IOException {
        Path fileToCopyPath = Paths.get(fileAbsolutePath);
        Path targetDirPath = Paths.get(targetDir);

        Path path = Files.copy(fileToCopyPath, targetDirPath.resolve(fileToCopyPath.getFileName()),
                StandardCopyOption.REPLACE_EXISTING
        );
        return Files.exists(path);
    }


    /**
     * The first non-null variable group wins, checked in the order PostgreSQL, SQL Server, Oracle.
     * A request with none set does nothing.
     */
    public void activateLiveDB(ActivateLiveDBRequest activateLiveDBRequest, List<String> logs)
            throws Exception {
        if (activateLiveDBRequest.getPostgresVariables() != null) {
            activateLivePostgres(activateLiveDBRequest.getPostgresVariables(), logs);
        } else if (activateLiveDBRequest.getMsSqlVariables() != null) {
            activateLiveMsSql(activateLiveDBRequest.getMsSqlVariables(), logs);
        } else if (activateLiveDBRequest.getOracleVariables() != null) {
            activateLiveOracle(activateLiveDBRequest.getOracleVariables(), logs);
        }
    }


    /**
     * Runs SHOW default_transaction_read_only as the OS user and masks the password in the output
     * before it is scanned or reported. Any ERROR: line fails.
     */
    private void pgValidateReadOnlyMode(ActivateLiveDBPostgresVariables postgresVariables, List<String> logs)
            throws Exception {

        String inlineSqlCommand = GenericCommandBuilder.buildPostgresInlineSqlFullCommand(
                postgresVariables.getDbHomeDir(),
                postgresVariables.getPort(),
                postgresVariables.getDbUser(),
                postgresVariables.getDbPassword(),
                "SHOW default_transaction_read_only;"
        );
        String readOnlyOutput =
                CommandLineExecutor.executeBashCommand(GenericCommandBuilder.buildBashExecuteAsUser(postgresVariables.getOsUser(),
                        inlineSqlCommand), logs);

        if (StringUtils.isNotBlank(postgresVariables.getDbPassword())) {
            readOnlyOutput = readOnlyOutput.replace(postgresVariables.getDbPassword(),
                    Utils.maskPassword(postgresVariables.getDbPassword()));
        }

        List<String> readOnlyExecutionErrors = getPostgresErrorLines(readOnlyOutput);
        if (!readOnlyExecutionErrors.isEmpty()) {
            String msg = MessageFormat.format("Postgres errors during beginBackup execution: {0}",
                    StringUtils.join(readOnlyExecutionErrors, "\r\n"));
            logger.error(msg);
            throw new AgentException(
                    MessageFormat.format("Cannot check if Db instance running in readOnly mode. Failed with errors: {0}",
                            StringUtils.join(readOnlyExecutionErrors, "; ")));
        }

        // The trimmed output must end with off; any other value, such as on, fails.
        if (!readOnlyOutput.trim().endsWith("off")) {
            throw new AgentException(
                    MessageFormat.format("Db instance running not in readOnly mode. default_transaction_read_only is et to {0}",
                            readOnlyOutput.trim()));
        }
    }


    /**
     * Looks under <source>/<major version> for exactly one cluster directory, compares it with the
     * expected cluster name ignoring case when a name is given, and then requires every file named
     * in the PostgreSQL configuration to be present in that directory by exact name.
     */
    private void pgValidateFilesOnDisk(ActivateLiveDBPostgresVariables postgresVariables, List<String> logs)
            throws AgentException {
        logs.add(Utils.currentTimestampBlock("Validate postgres files on disk"));
        String version = Utils.getMajorVersion(postgresVariables.getDbVersion());
        String path = postgresVariables.getSourcePath().concat("/").concat(version);
        String[] directories = Utils.listDirectories(path);
        // Ensure the directory exists, and contains only one subdirectory
        if (Objects.isNull(directories) || directories.length != 1) {
            throw new AgentException(
                    MessageFormat.format("cluster directory does not exist in the path: {0}", path)
            );
        }
        String clusterNameDirectory = directories[0];
        if (StringUtils.isNotBlank(postgresVariables.getClusterName()) &&
                !clusterNameDirectory.equalsIgnoreCase(postgresVariables.getClusterName())) {
            throw new AgentException(
                    MessageFormat.format(
                            "Cluster directory ''{0}'' does not match the expected Cluster Name " +
                                    "''{1}''",
                            clusterNameDirectory, postgresVariables.getClusterName())
            );
        }

        String fullPath = path.concat("/").concat(clusterNameDirectory);
        // A Supplier builds a fresh stream per check, because a stream can be used only once and
        // the loop searches the listing again for each file.
        Supplier<Stream<String>> allFilesAndDirsSupplier =
                () -> Arrays.stream(Utils.listFilesAndDirectories(fullPath));
        List<String> postgresFiles = configuration.postgresConfiguration.getFiles();
        for (String dbFile : postgresFiles) {
            if (allFilesAndDirsSupplier.get().noneMatch(dbFile::equals)) {
                throw new AgentException(
                        MessageFormat.format("{0} not found in the directory: {1}", dbFile, fullPath));
            }
        }
    }


    /**
     * Resolves the root from the iSCSI drive letter or the source path, then calls
     * Utils.findOnlyOneFile for *.mdf and *.ldf. Any failure becomes AgentException with the
     * message.
     */
    @Deprecated
    private void validateMsSqlDatabaseFiles(ActivateLiveDBMsSqlVariables mssqlVariables) throws AgentException {
        String rootPath;
        try {
            if (StorageTypeEnum.ISCSI.name().equals(mssqlVariables.getStorageType()) &&
                    StringUtils.isNotBlank(mssqlVariables.getStorageType())) {

                Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
                String mountDrive = getDriveLetterByIqn(mssqlVariables.getIqn(),
                        new GIStatus().setStatus(Status.IN_PROGRESS), scriptsDirectoryPath);
                rootPath = mountDrive + ":\\";
            } else {
                rootPath = mssqlVariables.buildFullSourcePath();
            }

            Utils.findOnlyOneFile(rootPath, "*.mdf");
            Utils.findOnlyOneFile(rootPath, "*.ldf");
        } catch (Exception e) {
            throw new AgentException(
                    MessageFormat.format("Failed to validate MsSql database files with error: {0}", e.getMessage())
            );
        }
    }


    /**
     * Function checks connection to DB with powershell script
     */
    public void checkMsDbConnectivityUsingScript(String dbName, String instanceName, GIStatus giStatus) throws AgentException {
        // Runs mssql_check_connectivity.ps1 with the database and instance names as single-quoted
        // PowerShell arguments. Blank output, or output containing Connection  : Failed, fails the
        // check. The whole scripts directory is deleted in finally; a failed delete is only
        // logged.
        instanceName = Constants.getFullInstanceName(instanceName);
        Path scriptsDirectoryPath = null;
        try {
            scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
            File checkConnectivityScript = copyResourceFile("mssql/mssql_check_connectivity.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_check_connectivity.ps1");
            String checkConnectivityCommand = MessageFormat.format("{0} ''{1}'' ''{2}''", checkConnectivityScript.getAbsolutePath(),
                    escapePowerShellSingleQuoted(dbName), escapePowerShellSingleQuoted(instanceName));
            String checkConnectivityOutput = CommandLineExecutor.executeCommandLine(checkConnectivityCommand, giStatus);
            if (StringUtils.isBlank(checkConnectivityOutput)) {
                throw new AgentException("Cannot test DB connection - no output from mssql_check_connectivity.ps1");
            }

            if (checkConnectivityOutput.trim().contains("Connection  : Failed")) {
                throw new AgentException(MessageFormat.format("Cannot connect to DB \r\n fail with error stack:\r\n{0}", checkConnectivityOutput));
            }
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to test DB connection with error: {0}", e.getMessage()));
        } finally {
            try {
                if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                    FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                }
            } catch (IOException e) {
                logger.error("Cannot remove directory ''{}'', error: {}", scriptsDirectoryPath.toAbsolutePath().toFile(), e.getMessage(), e);
            }
        }
    }


    /**
     * function return iscsi drive letter
     *
     * @param iqn                   - id of disk we look drive letter by
     * @param status                - GiStatus
     */
    public String getDriveLetterByIqn(String iqn, GIStatus status, Path scriptsDirectoryPath) throws Exception {
        // Fails when the IQN has no entry or its letter is blank.
        Map<String, String> iscsiDriveList = getISCSIDriveList(status, scriptsDirectoryPath);
        String letter = iscsiDriveList.get(iqn);
        if (StringUtils.isBlank(letter)) {
            throw new AgentException(MessageFormat.format("Cannot find iSCSI drive letter for iqn ''{0}''", iqn));
        }

        return letter;
    }


    /**
     * runs powershell script which returns lists of iscsi drive ids and drive letters
     */
    private Map<String, String> getISCSIDriveList(GIStatus status, Path scriptsDirectoryPath) throws Exception {
        // Runs iSCSI_drive_list.ps1 and fails on any PowerShell error record. Lines of the form
        // letter===iqn are mapped from IQN to drive letter, both trimmed. Example: E === iqn.x
        // gives iqn.x -> E. Lines with other shapes are skipped, and a repeated IQN keeps the
        // later letter.
        File driveListScript = copyResourceFile("mssql/iSCSI_drive_list.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_drive_list.ps1");
        String driveListScriptOutput = CommandLineExecutor.executeCommandLine(driveListScript.getAbsolutePath());

        if (!getPowerShellErrorLines(driveListScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get iSCSI drive list:\r\n{0}", driveListScriptOutput));
        }
        String[] driveListOutputLines = driveListScriptOutput.split("\\r?\\n");
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : driveListOutputLines) {
            if (StringUtils.isNotBlank(line)) {
                String[] split = line.split("===");
                if (split.length == 2) {
                    result.put(split[1].trim(), split[0].trim());
                }
            }
        }
        status.addLogMessage(MessageFormat.format("iSCSI get drive list completed successfully:\r\n{0}", driveListScriptOutput));
        return result;
    }


    private void checkMsSqlDatabaseMode(ActivateLiveDBMsSqlVariables mssqlVariables, GIStatus giStatus) throws AgentException {
        // Native-backup volumes must also be read-only; other types only need state 0, which is
        // ONLINE.
        boolean isMsSqlNative = mssqlVariables.getType().equals(DatabaseType.MSSQL_GI_NATIVE_BACKUP.name());
        String instanceName = Constants.getFullInstanceName(mssqlVariables.getInstanceName());
        // The name is first escaped for the SQL literal and then for PowerShell double quotes.
        // This order keeps the SQL quoting intact after the PowerShell escaping.
        String versionCommand = MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"" +
                        "SELECT * FROM sys.databases WHERE name=''{1}'' AND state=0 {2}\"\"", escapePowerShellDoubleQuoted(instanceName),
                escapePowerShellDoubleQuoted(escapeSqlLiteral(mssqlVariables.getDbName())), isMsSqlNative ? "AND is_read_only=1" : "");

        String rawVersionData = CommandLineExecutor.executeCommandLine(versionCommand, giStatus);
//		throw exception if there was no output (or it was whitespace)
        if (StringUtils.isBlank(rawVersionData)) {
            throw new AgentException(MessageFormat.format("Expected DB to have state=0 {0}", isMsSqlNative ? "AND is_read_only=1" : ""));
        }
    }


    /**
     * Doubles straight and curly single quotes for use inside a PowerShell single-quoted string.
     * Null stays null.
     */
    private static String escapePowerShellSingleQuoted(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }


    /**
     * Prefixes backtick, $, " and curly double quotes with a backtick, PowerShell's escape
     * character, e.g. a"b$c becomes a`"b`$c. Null stays null.
     */
    private static String escapePowerShellDoubleQuoted(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("([`$\"\u201C\u201D\u201E])", "`$1");
    }


    /**
     * Doubles single quotes for a T-SQL string literal, e.g. O'Neil becomes O''Neil. Null stays
     * null.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }


    /**
     * Only the keys of the properties resource are used as codes; values are ignored. A missing
     * resource or a read error is logged, and an empty list is set only if no earlier list exists,
     * so a reload failure keeps the previous codes.
     */
    private static void readCommonExcludedErrorCodes() {
        try (InputStream inputStream = ProcessService.class.getClassLoader().getResourceAsStream("exluded_error_codes.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            commonExcludedErrorCodes = properties.keySet().stream().map(Object::toString).collect(Collectors.toList());
        } catch (Exception ex) {
            logger.error("Failed to load common excluded error codes properties file", ex);
            if (Objects.isNull(commonExcludedErrorCodes)) {
                commonExcludedErrorCodes = Collections.emptyList();
            }
        }
    }


    /**
     * Rereads the customer file only when more than ten seconds have passed since the last
     * success. A failure leaves the timestamp unchanged, so the next call tries again, and keeps
     * the previous list, or an empty one if none was ever loaded.
     */
    private static void readCustomerExcludedErrorCodes() {
        LocalDateTime now = LocalDateTime.now();
        if (Objects.isNull(lastCustomerExcludedErrorCodesRetrievedTime) ||
                lastCustomerExcludedErrorCodesRetrievedTime.plusSeconds(10).isBefore(now)) {
            Properties properties = new Properties();
            try (Reader reader = new BufferedReader(new FileReader(CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE))) {
                properties.load(reader);
                lastCustomerExcludedErrorCodesRetrievedTime = now;
                customerExcludedErrorCodes = properties.keySet().stream().map(Object::toString).collect(Collectors.toList());
            } catch (Exception ex) {
                logger.error("Failed to load customer excluded error codes properties file", ex);
                if (Objects.isNull(customerExcludedErrorCodes)) {
                    customerExcludedErrorCodes = Collections.emptyList();
                }
            }
        }
    }


    /**
     * Returns the raw Invoke-Sqlcmd output of the state=0 query without checking it. Blank output
     * means no online database with that name.
     */
    public String checkIfMsSqlDbIsOnline(MsSQLBackupVariables msSQLBackupVariables) throws Exception {
        String sqlText = MessageFormat.format("SELECT * FROM sys.databases WHERE name=''{0}'' AND state=0;",
                escapeSqlLiteral(msSQLBackupVariables.getDatabaseName()));
        String instanceName = Constants.getFullInstanceName(msSQLBackupVariables.getInstanceName());
        return CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildMsSqlInlineSqlCommand(sqlText, instanceName),
                false, null);
    }


    /**
     * Lists Oracle processes as osUser and returns the PID of ora_pmon_<SID>, or 0 when there is
     * none. Each line must split on whitespace into exactly two columns, name and PID. Example:
     * ora_pmon_ORCL 4242 gives 4242 for SID orcl, since names are compared ignoring case.
     */
    public long getOraclePmonPid(String osUser, String searchSid) {
        //	check oracle running environment
        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder
                .buildGetOracleProcessesCommand());

        String oracleProcessesList = CommandLineExecutor.executeCommandLine(getDbProcessesCommandAsOsUser, true, null);
        String searchProcessName = ORACLE_PROCESS_PREFIX + searchSid;
        return Arrays.stream(oracleProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            String processName = columns[0];
            if (columns.length == 2 && processName.equalsIgnoreCase(searchProcessName)) {
                return columns[1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0L);
    }


    /**
     * Returns 0 for empty output. A one-character output is parsed directly as the PID, e.g. 7.
     * Otherwise the last column of each line with at least two columns is taken as a PID, and any
     * one of them is returned.
     */
    public long getMysqlXtrabackupPid(Configuration configuration) {
        MysqlXtraBackupParameters mysqlXtraBackupParameters = configuration.getMysqlXtraBackupParameters();
        String osUser = mysqlXtraBackupParameters.getOsUser();
        String getXtrabackupProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser,
                GenericCommandBuilder.buildGetMysqlXtrabackupProcessesCommand(configuration.getMountConfiguration()
                        .getTarget()));
        String xtrabackupProcesses = CommandLineExecutor.executeCommandLine(getXtrabackupProcessesCommandAsOsUser, true, null);
        if (xtrabackupProcesses.isEmpty()) {
            return 0;
        }
        if (xtrabackupProcesses.length() == 1) {
            return Long.parseLong(xtrabackupProcesses.trim());
        }
        return Arrays.stream(xtrabackupProcesses.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            if (columns.length > 1) {
                return columns[columns.length - 1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0L);
    }


    /**
     * Returns the first line that splits on colons into exactly three fields with the SID as the
     * first field, compared case-sensitively, e.g. ORCL:/u01/home:N. Returns null when no line
     * matches.
     */
    public String getOracleConfiguredInstance(String osUser, String searchSid) {
        //	check oracle running environment
        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder
                .buildGetOracleConfiguredInstanceCommand());
        String oracleProcessesList = CommandLineExecutor.executeCommandLine(getDbProcessesCommandAsOsUser);
        return Arrays.stream(oracleProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split(":");
            if (columns.length == 3 && columns[0].equals(searchSid)) {
                return s;
            } else {
                return null;
            }
        }).filter(Objects::nonNull).findAny().orElse(null);
    }


    /**
     * Counts installed RPM packages whose names contain s3fs-fuse. Output that is blank or not
     * numeric throws instead of returning false.
     */
    public boolean isS3fsInstalled() {
        String s3fsInstalledOutput = CommandLineExecutor.executeCommandLine("rpm -qa |grep s3fs-fuse | wc -l");
        if (!StringUtils.isBlank(s3fsInstalledOutput) && StringUtils.isNumeric(s3fsInstalledOutput)) {
            return Integer.parseInt(s3fsInstalledOutput) > 0;
        } else {
            throw new AgentException(MessageFormat.format(
                    "Failed to get s3fs installed status. Unexpected output: {0}",
                    s3fsInstalledOutput));
        }
    }


    /**
     * Opens a connection with the RDS parameters and runs select 1 from dual. Returns whether the
     * single value is 1. Any error, including an empty result, becomes AgentException.
     */
    private boolean checkJdbcConnection(Configuration configuration) {
        OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
        try (Connection connection = DBUtils.openOracleJdbcConnection(
                oracleRdsParameters.getHostname(),
                oracleRdsParameters.getPort(),
                oracleRdsParameters.getServiceName(),
                oracleRdsParameters.getUser(),
                oracleRdsParameters.getPassword())) {

            try (Statement statement = connection.createStatement()) {
                ResultSet rs = statement.executeQuery("select 1 from dual");
                String result = null;
                if (rs.next()) {
                    result = rs.getString(1);
                }

                if (StringUtils.isBlank(result)) {
                    throw new AgentException("Failed to check JDBC connection. Unexpected empty output");
                }

                return result.equals("1");
            }
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check JDBC connection. Message: ''{0}''",
                    e.getMessage()));
        }
    }


    /**
     * Reads force_logging from v$database and returns true only for YES, ignoring case. An empty
     * value or a query error throws.
     */
    private boolean isForceLoggingEnabled(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery("SELECT force_logging FROM v$database");
            String forceLoggingStatus = null;
            if (rs.next()) {
                forceLoggingStatus = rs.getString(1);
            }

            if (StringUtils.isBlank(forceLoggingStatus)) {
                throw new AgentException("Failed to check force login status. Unexpected empty output");
            }

            return forceLoggingStatus.equalsIgnoreCase("YES");
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check force login status. Message: ''{0}''",
                    e.getMessage()));
        }
    }


    /**
     * Returns true when the uppercased RDS user has been granted the DBA role. The CASE maps that
     * grant to the text DBA TRUE, and any other value gives false.
     */
    private boolean isAccountAlreadyExists(Configuration configuration, Connection connection) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT \n" +
                        "CASE GRANTED_ROLE \n" +
                        "    WHEN 'DBA' THEN 'DBA TRUE'\n" +
                        "    ELSE NULL\n" +
                        "END    \n" +
                        "    FROM DBA_ROLE_PRIVS WHERE GRANTED_ROLE = 'DBA' AND GRANTEE = ?")) {
            statement.setString(1, configuration.getOracleRdsParameters().getUser().toUpperCase());
            ResultSet rs = statement.executeQuery();

            String result = null;
            if (rs.next()) {
                result = rs.getString(1);
            }

            return StringUtils.isNotBlank(result) && result.equals("DBA TRUE");
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check account if it is already exists. Message: ''{0}''",
                    e.getMessage()));
        }
    }


    /**
     * The query keeps only successful patches whose description mentions DATABASE RELEASE UPDATE
     * and cuts the last six characters of TARGET_VERSION; e.g. 19.21.0.0.0 becomes 19.21. Only the
     * first row is read, and no row returns null.
     */
    private String getPsuFromRdsSide(Configuration configuration, Connection connection) {
        try (Statement statement = connection.createStatement()) {

            ResultSet rs = statement.executeQuery("SELECT MAX(SUBSTR(TARGET_VERSION,1, LENGTH(TARGET_VERSION)-6)) as VERSION\n" +
                    "     FROM sys.dba_registry_sqlpatch\n" +
                    "     WHERE status = 'SUCCESS' AND UPPER(description) LIKE UPPER('%DATABASE RELEASE UPDATE%') group by description");

            String result = null;
            if (rs.next()) {
                result = rs.getString(1);
            }

            return result;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check PSU from RDS Side. Message: ''{0}''",
                    e.getMessage()));
        }
    }


    /**
     * Reads the timezone file version from the first row. A missing row gives null, which
     * isNumeric rejects, so that case throws too.
     */
    private String getTimezoneFromRdsSide(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery("SELECT version FROM V$TIMEZONE_FILE");

            String result = null;
            if (rs.next()) {
                result = rs.getString(1);
            }

            if (!StringUtils.isNumeric(result)) {
                throw new AgentException(MessageFormat.format(
                        "Non numeric value response for Timezone request: {0}",
                        result));
            }

            return result;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check timezone from RDS side. Message: ''{0}''",
                    e.getMessage()));
        }
    }


    /**
     * Collects the READ and WRITE grants on the uppercased backup directory for the uppercased RDS
     * user, mapped to the text READ TRUE or WRITE TRUE, and converts them into a privileges
     * object.
     */
    private RdsDirectoryPrivileges getDirectoryPrivileges(Configuration configuration, Connection connection) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT \n" +
                "CASE PRIVILEGE \n" +
                "    WHEN 'READ' THEN 'READ TRUE'\n" +
                "    WHEN 'WRITE' THEN 'WRITE TRUE'\n" +
                "    ELSE NULL\n" +
                "END    \n" +
                "    FROM USER_TAB_PRIVS  WHERE TYPE = 'DIRECTORY' AND TABLE_NAME = ? AND GRANTEE = ?")) {
            statement.setString(1, configuration.getAwsParameters().getBackupDirectoryName().toUpperCase());
            statement.setString(2, configuration.getOracleRdsParameters().getUser().toUpperCase());
            ResultSet rs = statement.executeQuery();

            List<String> results = new ArrayList<>();
            while (rs.next()) {
                results.add(rs.getString(1));
            }

            return mapToRdsDirectoryPrivileges(results);

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check account if it is already exists. Message: ''{0}''",
                    e.getMessage()));
        }
    }


    /**
     * An empty list returns null, which callers read as the directory not being found. Each known
     * text sets its flag, and unknown texts, including null from other privileges, are ignored.
     */
    private static RdsDirectoryPrivileges mapToRdsDirectoryPrivileges(List<String> results) {
        if (results.isEmpty()) {
            return null;
        }
        RdsDirectoryPrivileges privileges = new RdsDirectoryPrivileges();
        for (String result : results) {
            if (result.equals("READ TRUE")) {
                privileges.setRead(true);
                continue;
            }
            if (result.equals("WRITE TRUE")) {
                privileges.setWrite(true);
            }
        }
        return privileges;
    }


	/**
	 * Check #6. Creates the backup directory through rdsadmin when dba_directories lacks it,
	 * writes the test text into a file named after the GI ID with UTL_FILE, then requires exactly
	 * one listing entry and a first line equal to the text. Any failure becomes AgentException.
	 * The file is left in place for the S3 upload in check #7.
	 */
	private void verifyDbDirectoryIsAvailable(Configuration configuration, Connection connection) {
		configuration.getGiStatus().addLogMessage("Starting verification #6: DB directory access");
		String backupDirectoryName = configuration.getAwsParameters().getBackupDirectoryName().toUpperCase();
		// testfile log name depends on giid, so at least some uniqueness is assured
		String testFilename = MessageFormat.format("acc_s3_testfile_{0}.log", configuration.getGiid());
		try {
			int directoryCount = 0;
			try (PreparedStatement statement = connection
					.prepareStatement("select count(1) as cnt from dba_directories where DIRECTORY_NAME=?")) {
				statement.setString(1, backupDirectoryName);
				try (ResultSet rs = statement.executeQuery()) {
					if (rs.next()) {
						directoryCount = rs.getInt(1);
					}
				}
			}
			// if directory does not exist - create it;
			if (directoryCount == 0) {
				try (PreparedStatement statement = connection.prepareStatement(
						"BEGIN\n" + " rdsadmin.rdsadmin_util.create_directory(p_directory_name => ?);\n" + "END;")) {
					statement.setString(1, backupDirectoryName);
					statement.executeUpdate();
				}
			}
			// create test file in db directory
			String testFileContent = TEST_FILE_CONTENT_ORIGINAL_TEXT;
			// Bound parameters feed PL/SQL variables declared as varchar2(32), so file name,
			// directory name and text must each fit in 32 characters.
			try (PreparedStatement statement = connection.prepareStatement(
					"declare\n" + "my_file utl_file.file_type;\n" + "f_name varchar2(32) := ?;\n"
							+ "dir_name varchar2(32) := ?;\n" + "str_var varchar2(32) := ?;\n" + "begin\n"
							+ "my_file := utl_file.fopen(dir_name, f_name, 'W');\n" + "utl_file.put_line(my_file, str_var);\n"
							+ "utl_file.fclose(my_file);\n" + "end;")) {
				statement.setString(1, testFilename);
				statement.setString(2, backupDirectoryName);
				statement.setString(3, testFileContent);
				statement.executeUpdate();
			}
			// checking result
			int tempFileCount = 0;
			try (PreparedStatement statement = connection.prepareStatement(
					"SELECT count(1) as cnt FROM table(rdsadmin.rds_file_util.listdir(?)) WHERE filename = ?")) {
				statement.setString(1, backupDirectoryName);
				statement.setString(2, testFilename);
				try (ResultSet rs2 = statement.executeQuery()) {
					if (rs2.next()) {
						tempFileCount = rs2.getInt(1);
					}
				}
			}
			// Exactly one listing row is required; 0 means the write did not land in the
			// directory.
			if (tempFileCount != 1) {
				throw new AgentException(
						MessageFormat.format("Cannot create test file in db directory. listdir response:{0}", tempFileCount));
			}
			String testFileContentActualText = "";
			try (PreparedStatement statement = connection
					.prepareStatement("SELECT text FROM table(rdsadmin.rds_file_util.read_text_file(?,?))")) {
				statement.setString(1, backupDirectoryName);
				statement.setString(2, testFilename);
				try (ResultSet rs3 = statement.executeQuery()) {
					if (rs3.next()) {
						testFileContentActualText = rs3.getString(1);
					}
				}
			}
			// Only the first line returned by read_text_file is compared; put_line adds a line
			// break that the reader does not return.
			if (!testFileContent.equals(testFileContentActualText)) {
				throw new AgentException(MessageFormat.format(
						"Test file content read error. Expect:''{0}'' to be equal to ''{1}'' ", testFileContent,
						testFileContentActualText));
			}

		} catch (Exception e) {
			throw new AgentException(
					MessageFormat.format("Failed to check database directory. Message: ''{0}''", e.getMessage()));
		}
		configuration.getGiStatus().addLogMessage(MessageFormat.format(
				"Verification #6 [OK] DB directory ''{0}'' exists and test file ''{1}'' can be created there. Test file content passed verification.",
				backupDirectoryName, testFilename));
	}


	/**
	 * Copies extract_db_edition.sh under a random name and runs it with the SID and home, passing
	 * null logs. One ORA line is tolerated, two or more fail. Returns the ===Oracle_EDITION===
	 * value or null, and removes the copy in finally.
	 */
	public String getDbEdition(OracleVariables oracleVariables) throws IOException, InterruptedException {
		LinkedList<String> rmList = new LinkedList<>();
		try {
			ArrayList<String> params = new ArrayList<String>() {
				{
					add(oracleVariables.getOracleSid());
					add(oracleVariables.getOracleHome());
				}
			};
			// Copy the extract_db_edition.sh to tempDirectoryPath
			String tempDirectoryPath = FileUtils.getTempDirectoryPath();
			String targetFileName = UUID.randomUUID() + ".sh";
			File destinationFile = copyResourceFile("oracle/extract_db_edition.sh", tempDirectoryPath, targetFileName);
			changeFileMod(destinationFile);
			rmList.add(destinationFile.getAbsolutePath());
			logger.info(
					Utils.currentTimestampBlock("Run oracle extracting DB edition using script on : " + oracleVariables.getOracleSid()));
			String scriptOutput = executeScript(oracleVariables, destinationFile.getAbsolutePath(), params, null);
			List<String> oracleExecutionErrors = getOracleErrorLines(scriptOutput);
			if (oracleExecutionErrors.size() > 1) {
				throw new AgentException(
						MessageFormat.format("Oracle errors during extracting DB edition: {0}",
								StringUtils.join(oracleExecutionErrors, "\r\n")));
			}
			return getOracleEditionSelect(scriptOutput);
		} finally {
			Utils.removeFilesSilently(rmList, null);
		}
	}


	/**
	 * Requires both sides to be empty before a backup. The RDS directory must have no entries of
	 * TYPE file. The local S3 path must have no files, but it is allowed not to exist yet. Each
	 * non-empty case throws with the file list.
	 */
	private void verifyPumpDirAndS3fsDirDoesNotHaveFiles(Configuration configuration, Connection connection) throws IOException {
		List<String> dbaFiles = new ArrayList<>();
		try (Statement statement = connection.createStatement()) {
			try (ResultSet rs = DBUtils.checkPumpDirectoryQuery(statement, configuration)) {
				while (rs.next()) {
					if (rs.getString("TYPE").equals("file")) {
						dbaFiles.add(rs.getString("FILENAME"));
					}
				}
			}
		} catch (Exception e) {
			String msg = MessageFormat.format("Failed to read list of files in pump directory . Message: ''{0}''", e.getMessage());
			logger.error(msg);
			throw new AgentException(msg);
		}
		if (!dbaFiles.isEmpty()) {
			String msg = MessageFormat.format("The DBA_DIRECTORY ''{0}'' directory is not empty! List of files:\r\n{1}",
					configuration.getAwsParameters().getBackupDirectoryName(),
					StringUtils.join(dbaFiles, "\r\n"));
			logger.error(msg);
			throw new AgentException(msg);
		} else {
			configuration.getGiStatus().addLogMessage(MessageFormat.format("The DBA_DIRECTORY ''{0}'' directory is empty as expected.",
					configuration.getAwsParameters().getBackupDirectoryName()));
		}
		// check local s3fs dir
		String localS3Path = configuration.getAwsParameters().buildFullS3fsPath();
		if (Files.exists(Paths.get(localS3Path))) {
			List<String> s3Files = Utils.listAllFilesInDir(localS3Path);
			if (!s3Files.isEmpty()) {
				String msg = MessageFormat.format("The local S3FS ''{0}'' directory is not empty! List of files:\r\n{1}", localS3Path,
						StringUtils.join(s3Files, "\r\n"));
				logger.error(msg);
				throw new AgentException(msg);
			} else {
				configuration.getGiStatus()
						.addLogMessage(MessageFormat.format("The local S3FS ''{0}'' directory is empty as expected.", localS3Path));
			}
		} else {
			configuration.getGiStatus().addLogMessage(
					MessageFormat.format("The local S3FS ''{0}'' directory does not exist. It will be automatically created.", localS3Path));
		}
	}

	// Native GI

	public long getMysqlInstancePid(Configuration configuration) throws Exception {
		// Lists MySQL processes for the mount target as the configured OS user and extracts one
		// PID, or 0 when none is found.
		String mysqlProcessesList = getMysqlDbProcesses(configuration.getMountConfiguration().getTarget(),
				configuration.getMysqlRdsParameters().getOsUser(), configuration.getGiStatus());
		return extractPidFromGrepOutput(configuration, mysqlProcessesList);
	}


	/**
	 * Lists GI processes under the mount target, optionally limited to one process name, and
	 * returns every matching PID.
	 */
	public List<Long> getPgInstancePid(Configuration configuration, String processName) throws Exception {
		String pgProcessesList = getPgGiProcesses(processName, configuration.getMountConfiguration().getTarget(),
				configuration.getPgNativeBackupParameters().getStagingDbParameters().getOsUser(), configuration.getGiStatus());
		return extractMultiplePidFromGrepOutput(configuration, pgProcessesList);
	}


	/**
	 * A line counts only when it contains the mount target and its second whitespace column is
	 * numeric. Example: mysql 4321 ... /mnt/gi ... gives 4321. Any one match is returned, or 0.
	 */
	private static long extractPidFromGrepOutput(Configuration configuration, String mysqlProcessesList) {
		return Arrays.stream(mysqlProcessesList.split("\\r?\\n"))
				.map(s -> {
					String[] columns = s.split("\\s+");
					return (s.contains(configuration.getMountConfiguration().getTarget())
							&& columns.length > 1 && StringUtils.isNumeric(columns[1])) ? columns[1] : null;
				})
				.filter(Objects::nonNull)
				.mapToLong(Long::valueOf)
				.findAny()
				.orElse(0);
	}


	/**
	 * Same filter as extractPidFromGrepOutput, but every matching PID is kept in line order; the
	 * list is empty when none match.
	 */
	private List<Long> extractMultiplePidFromGrepOutput(Configuration configuration, String processesList) {
		return Arrays.stream(processesList.split("\\r?\\n"))
				.map(s -> {
					String[] columns = s.split("\\s+");
					return (s.contains(configuration.getMountConfiguration().getTarget())
							&& columns.length > 1 && StringUtils.isNumeric(columns[1])) ? Long.valueOf(columns[1]) : null;
				})
				.filter(Objects::nonNull).collect(Collectors.toList());
	}


	/**
	 * Builds the MySQL process search for the target path, runs it as osUser ignoring the exit
	 * code, and returns the raw output after logging both command and output.
	 */
	public String getMysqlDbProcesses(String targetPath, String osUser, GIStatus giStatus) throws Exception {
		String getDbProcessesCommand = GenericCommandBuilder.buildGetMysqlProcessesCommand(targetPath);
		String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, getDbProcessesCommand);
		giStatus.addLogMessage(MessageFormat.format("Executing get mysql processes script using command line: {0}",
				getDbProcessesCommandAsOsUser));
		String commandOutput = CommandLineExecutor.executeBashCommand(getDbProcessesCommandAsOsUser, true, giStatus);
		giStatus.addLogMessage(MessageFormat.format("Get mysql processes command line output: {0}", commandOutput));
		return commandOutput;
	}


	/**
	 * A blank process name leaves the detail text empty, so the log names only the mount path. The
	 * exit code is ignored and the raw output returned.
	 */
	public String getPgGiProcesses(String processName, String targetPath, String osUser, GIStatus giStatus) throws Exception {
		String getGiProcessesByMountPathCommand = GenericCommandBuilder.buildGetGiProcessesByMountPathCommand(targetPath, processName);
		String getGiProcessesByMountPathCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser,
				getGiProcessesByMountPathCommand);
		String details = StringUtils.isBlank(processName) ? "" : " and ''" + processName + "'' process";
		giStatus.addLogMessage(
				MessageFormat.format("Executing get GI processes by mount path {0} using command line: {1}", details,
						getGiProcessesByMountPathCommandAsOsUser));
		String commandOutput = CommandLineExecutor.executeBashCommand(getGiProcessesByMountPathCommandAsOsUser, true, giStatus);
		giStatus.addLogMessage(
				MessageFormat.format("Get GI processes by mount path {0} command line output: {1}", details, commandOutput));
		return commandOutput;
	}


	/**
	 * Matches the startup line of a MySQL server on an /tmp/acc-mysql-<n>.sock socket with a port,
	 * e.g. mysqld: ready for connections. socket: '/tmp/acc-mysql-3307.sock' port: 3307.
	 */
	public List<String> getMysqlSuccessLines(String output) {
		return getLines(output, ".*mysqld.*ready for connections.*\\/tmp\\/acc-mysql-\\d+\\.sock.*port: \\d+.*", null);
	}


	/**
	 * A cp error about a missing history file counts as a success marker for the intermediate
	 * PostgreSQL startup.
	 */
	public List<String> getPostgresIntermediateDbStartupSuccessLines(String output) {
		return getLines(output, ".*cp: cannot stat.*history.*No such file or directory.*", null);
	}


	/**
	 * Lines reporting a finished WAL segment on some timeline, e.g. pg_receivewal: finished
	 * segment at 0/2000000 (timeline 1).
	 */
	public List<String> getPostgresReceivewalSuccessLines(String output) {
		return getLines(output, ".*pg_receivewal: finished segment at.*timeline.*", null);
	}
}
