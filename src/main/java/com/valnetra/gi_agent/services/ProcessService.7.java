package com.valnetra.gi_agent.services;

import com.valnetra.gi_agent.AgentApp;
import com.valnetra.gi_agent.GeneratorAppConfiguration;
import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.MssqlDbStructureInfo;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBMsSqlVariables;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBOracleVariables;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBPostgresVariables;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBRequest;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.OracleVariables;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.model.representation.StorageTypeEnum;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    private final GeneratorAppConfiguration configuration;
    private final FileSystemService fileSystemService;
    private final Map<String, Object> dbStructureLocks = new ConcurrentHashMap<>();

    public String killProcess(String pid, Configuration configuration) throws Exception {
        // Defaults to signal -9, which the target process cannot catch.
        return killProcess(pid, configuration, "-9");
    }

    public String killProcess(String pid, Configuration configuration, String signal) throws Exception {
        String killProcessCommand = GenericCommandBuilder.buildKillProcessCommand(pid, signal);
        configuration.getGiStatus().addLogMessage("Executing kill processes using command line: " + killProcessCommand);
        String commandOutput = CommandLineExecutor.executeBashCommand(killProcessCommand, configuration);
        configuration.getGiStatus().addLogMessage("Kill processes command line output: " + commandOutput);
        return commandOutput;
    }

    /**
     * Same as the two-argument-signal form, but passes ignoreExitCode through so a non-zero kill
     * exit status can be tolerated.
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
     * Precedence is RDS RMAN first, then standby, then cluster. A standby cluster database
     * therefore still gets "rman_standby_recovery.flag".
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

    public void activateLivePostgres(ActivateLiveDBPostgresVariables postgresVariables, List<String> logs)
            throws Exception {
        pgValidateFilesOnDisk(postgresVariables, logs);
        pgValidateReadOnlyMode(postgresVariables, logs);
        pgCheckMountIsAlive(postgresVariables, logs);
    }

    public void pgCheckMountIsAlive(ActivateLiveDBPostgresVariables postgresVariables, List<String> logs) {
        GIStatus status = isGiMountedCheck(
                new MountConfiguration().setSource(postgresVariables.getSourcePath()).setTarget(""));
        // Only UP or IN_PROGRESS go on to the write probe. A mount that is ABSENT or ERROR fails
        // at once.
        if (status.getStatus() == Status.UP || status.getStatus() == Status.IN_PROGRESS) {
            // The nanoTime suffix keeps the probe name unique, because createNewFile returns false
            // if a file with that name already exists.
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
                logs.add(Utils.currentTimestampBlock(msg + " " + ExceptionUtils.getStackTrace(e).substring(0, 500),
                        "ERROR"));
                throw new AgentException(msg, e);
            } finally {
                // This runs on every path, including when the file was never created, in which
                // case the "wasn't deleted" error is logged.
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
     * This never throws. It reports ABSENT for empty mount details, UP for non-empty details, and
     * ERROR with a logged message when the lookup fails.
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
     * Connectivity is checked before database mode. The structure file is written only for
     * MSSQL_GI_LIVE, after both checks pass.
     */
    public void activateLiveMsSql(ActivateLiveDBMsSqlVariables mssqlVariables, List<String> logs) throws Exception {
        GIStatus giStatus = new GIStatus().setLogs(logs);
        checkMsDbConnectivityUsingScript(mssqlVariables.getDbName(), mssqlVariables.getInstanceName(), giStatus);
        checkMsSqlDatabaseMode(mssqlVariables, giStatus);

        if (VolumeType.MSSQL_GI_LIVE.name().equals(mssqlVariables.getType())) {
            saveDbInfoToFile(mssqlVariables);
        }

    }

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
        // Both arguments go in as single-quoted PowerShell literals. The database name was already
        // bracket-escaped for T-SQL, so a name like a]b appears as [a]]b] in the query.
        String dbStructureCommand = MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1}",
                toPowerShellLiteral(instanceName), toPowerShellLiteral(dbStructureQuery));
        String dbStructureOutput = CommandLineExecutor.executeCommandLine(dbStructureCommand);
        // Any PowerShell error line in the output aborts before parsing, and the whole output goes
        // into the message.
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
            // The drive letter becomes a root path, for example "E" becomes "E:\".
            volumePath = mountDrive + ":\\";
        } else {
            volumePath = configuration.getMountConfiguration().buildSource() + "\\";
        }

        // computeIfAbsent on the ConcurrentHashMap is atomic, so concurrent saves to the same
        // volume path share one monitor while different volumes write in parallel. The lock only
        // covers callers within this service instance.
        Object lock = dbStructureLocks.computeIfAbsent(volumePath, k -> new Object());

        File dbStructureFile = new File(volumePath, "DbStructure.json");
        synchronized (lock) {
            // Opening the stream truncates any existing DbStructure.json, so the write must stay
            // inside the lock to keep two writers from interleaving.
            try (FileOutputStream fos = new FileOutputStream(dbStructureFile); FileChannel channel = fos.getChannel()) {
                String json = AgentApp.getObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(mssqlDbStructureInfo);

                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                fos.write(bytes);

                fos.flush();
                // force(true) pushes both content and file metadata to the storage device before
                // the lock is released.
                channel.force(true);
            }
        }

        logger.info(Utils.currentTimestampBlock("DB structure successfully saved to file: " + dbStructureFile.getAbsolutePath()));
    }

    /**
     * Wraps a value in a PowerShell single-quoted (verbatim) string, doubling any embedded single quotes.
     */
    private static String toPowerShellLiteral(String value) {
        // Curly and low single quotes are also string delimiters in PowerShell, so each of them is
        // doubled as well; "$0$0" repeats whatever character matched. A null value becomes the
        // literal text 'null'.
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
        // Every temp script path is collected here and removed in the finally block, even when
        // validation throws.
        List<String> rmList = new ArrayList<>();
        try {
            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            // A random file name lets concurrent activations copy the script without overwriting
            // each other.
            String targetFileName = UUID.randomUUID() + ".sh";
            File destinationFile =
                    copyResourceFile("oracle/activate_livedb.sh", tempDirectoryPath, targetFileName);
            changeFileMod(destinationFile);
            rmList.add(destinationFile.getAbsolutePath());
            logger.info(Utils.currentTimestampBlock(
                    "Run oracle activate livedb select files on DB using script : " + activateLiveDBOracleVariables.getOracleSid()));

            // The script receives these arguments positionally: SID first, then Oracle home.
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
            // Any Oracle error line fails activation before file paths are inspected.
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

            // All three result lists are summed, so the check fails only when every one of them is
            // empty.
            int numberOfFiles = oracleFiles.values().stream().mapToInt(List::size).sum();
            if (numberOfFiles == 0) {
                throw new AgentException(MessageFormat.format("No FilesData were found for live DB at {0}",
                        activateLiveDBOracleVariables.getOracleSid()));
            }

            String liveTargetPath = activateLiveDBOracleVariables.getLiveTargetPath();

            // Validate file paths for the three types of oracle files
            for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
                for (String path : oracleFilesEntry.getValue()) {
                    // This is a case-insensitive substring test, not a prefix test. For example, a
                    // target of "/u01/live" also accepts "/data/U01/LIVE/x.dbf". An empty target
                    // accepts every path, and a null target rejects every path.
                    if (!StringUtils.containsIgnoreCase(path, liveTargetPath)) {
                        throw new AgentException(
                                MessageFormat.format("{0} ''{1}'' does not match volume targetPath: ''{2}''",
                                        oracleFilesEntry.getKey(), path, liveTargetPath));
                    }
                }
            }

            // Ensure exactly one Spfile is registered for live DB and it exists
            List<String> spFilesFromDb = getSpfileSelectLines(scriptOutput);

            // Exactly one spfile record is required. Zero or several records abort, and several
            // are listed separated by " ; ".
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
        // The caller owns cleanup: the copied script is only added to rmList, never deleted here.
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
        // A single Oracle error line is tolerated here; only two or more abort.
        if (oracleExecutionErrors.size() > 1) {
            throw new AgentException(MessageFormat.format("Oracle errors during extracting DB version: {0}",
                    StringUtils.join(oracleExecutionErrors, "\r\n")));
        }

        String version = getOracleVersionSelect(scriptOutput);
        if (version == null) {
            throw new AgentException("DB version query return nothing.");
        }
        // For a version like "19.0.0.0.0", the major part "19" is at least 18, so the fuller
        // version line is returned when non-blank. "12.2.0.1.0" returns the short version
        // unchanged, as does a version with no dot.
        if (StringUtils.isNotBlank(version) && version.contains(".")) {
            String majorVersion = version.substring(0, version.indexOf("."));
            if (NumberUtils.isDigits(majorVersion) && Integer.parseInt(majorVersion) >= 18) {
                String versionFull = getOracleVersionFullSelect(scriptOutput);
                if (versionFull == null) {
                    throw new AgentException("DB version query return nothing.");
                }
                // If the full version is blank but not null, the short version is returned
                // instead.
                if (StringUtils.isNotBlank(versionFull)) {
                    return versionFull;
                }
            }
        }
        return version;
    }

    private static boolean copyFile(String fileAbsolutePath, String targetDir) throws IOException {
        Path fileToCopyPath = Paths.get(fileAbsolutePath);
        Path targetDirPath = Paths.get(targetDir);

        // REPLACE_EXISTING overwrites a same-named file in the target directory. Copy failures
        // surface as IOException rather than a false return.
        Path path = Files.copy(fileToCopyPath, targetDirPath.resolve(fileToCopyPath.getFileName()),
                StandardCopyOption.REPLACE_EXISTING
        );
        return Files.exists(path);
    }

    public void activateLiveDB(ActivateLiveDBRequest activateLiveDBRequest, List<String> logs)
            throws Exception {
        // The first non-null variables set wins. If all three are null, nothing is validated.
        if (activateLiveDBRequest.getPostgresVariables() != null) {
            activateLivePostgres(activateLiveDBRequest.getPostgresVariables(), logs);
        } else if (activateLiveDBRequest.getMsSqlVariables() != null) {
            activateLiveMsSql(activateLiveDBRequest.getMsSqlVariables(), logs);
        } else if (activateLiveDBRequest.getOracleVariables() != null) {
            activateLiveOracle(activateLiveDBRequest.getOracleVariables(), logs);
        }
    }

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

        // The password is masked in the captured output before that output reaches error lines,
        // logs or exception messages.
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

        // The check passes only when the trimmed output ends with "off". Any other final value,
        // including empty output, throws.
        if (!readOnlyOutput.trim().endsWith("off")) {
            throw new AgentException(
                    MessageFormat.format("Db instance running not in readOnly mode. default_transaction_read_only is et to {0}",
                            readOnlyOutput.trim()));
        }
    }

    private void pgValidateFilesOnDisk(ActivateLiveDBPostgresVariables postgresVariables, List<String> logs)
            throws AgentException {
        logs.add(Utils.currentTimestampBlock("Validate postgres files on disk"));
        String version = Utils.getMajorVersion(postgresVariables.getDbVersion());
        // For example, source "/mnt/gi" with major version "14" gives "/mnt/gi/14", which must
        // hold exactly one cluster directory.
        String path = postgresVariables.getSourcePath().concat("/").concat(version);
        String[] directories = Utils.listDirectories(path);
        // Ensure the directory exists, and contains only one subdirectory
        if (Objects.isNull(directories) || directories.length != 1) {
            throw new AgentException(
                    MessageFormat.format("cluster directory does not exist in the path: {0}", path)
            );
        }
        String clusterNameDirectory = directories[0];
        // The cluster name is compared case-insensitively, and only when one is supplied.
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
        // A Stream can be consumed only once, so the supplier relists the directory for each
        // required file. Names must match exactly, including case.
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

            // Exactly one .mdf and one .ldf must exist under the root. Any failure is rethrown
            // with its message only, and the cause is dropped.
            Utils.findOnlyOneFile(rootPath, "*.mdf");
            Utils.findOnlyOneFile(rootPath, "*.ldf");
        } catch (Exception e) {
            throw new AgentException(
                    MessageFormat.format("Failed to validate MsSql database files with error: {0}", e.getMessage())
            );
        }
    }
}
