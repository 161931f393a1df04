package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.WalletConfiguration;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {

    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

    private String getWalletPathBasedOnWalletRoot(Configuration configuration) {
        logger.debug("getWalletPathBasedOnWalletRoot");
        // For RDS RMAN volumes the database is not queried and null is returned.
        boolean isRdsRman = VolumeType.RDS_ORA_GI_RMAN.name().equals(configuration.getVolumeType());
        String walletPath = null;
        if( isRdsRman) {
            logger.warn("Currently wallet path definition based on WALLET_ROOT is not supported for Oracle RDS");
            return walletPath;
        }
        try(Connection connection = DBUtils.openLocalJdbcConnection(configuration.getDatabaseConfiguration(), null);
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT VALUE FROM V$PARAMETER WHERE NAME = 'wallet_root'")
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
            // Exactly one "DIRECTORY=" is required. Any other count leaves the location null. The
            // replace on the next line drops every ")" in the value, not just the trailing one.
            if(splitLineContent.length == 2) {
                walletLocation = splitLineContent[1].replace(")","");
                // Runs only once the sqlnet.ora line has matched. A failure here is thrown to the
                // caller rather than turned into a null location.
                String dbUniqueName = getDbUniqueName(configuration);
                Path walletPath = Paths.get(walletLocation);
                int directoriesCount = walletPath.getNameCount();
                if(directoriesCount >= 2) {
                    Path pathWithoutLastDir = walletPath.subpath(0, directoriesCount-1);
                    // Example: "DIRECTORY=/u01/app/wallet/ORCL)" gives "/u01/app/wallet/ORCL" with
                    // four names, subpath(0,3) is the relative "u01/app/wallet", so the leading
                    // "/" is added back and the result is "/u01/app/wallet/" plus the DB unique
                    // name. With fewer than two names, the location is kept as read.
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
            // An eight-character random name keeps concurrent calls from sharing one script file.
            String dbUniqueNameScriptPath = MessageFormat.format("{0}/{1}.acc", FileUtils.getTempDirectoryPath(), Utils.generateRandomId(8));
            String dbUniqueNameScriptContent = GenericCommandBuilder.selectDbUniqueNameCommand();
            // Created as the database OS user (asRoot false) so that sqlplus, run next, can read
            // it.
            createFileAsUser(configuration, dbUniqueNameScriptPath, dbUniqueNameScriptContent,false);
            String dbUniqueNameScriptSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(configuration.getDatabaseConfiguration(), "@" + dbUniqueNameScriptPath);
            // Registered for removal only after creation returns. The finally block then deletes
            // it even when a later step throws.
            rmList.add(dbUniqueNameScriptPath);
            String dbUniqueNameScriptOutput = CommandLineExecutor.executeBashCommand(dbUniqueNameScriptSqlPlus, configuration);
            // Oracle errors are checked before the value lines, so a failed query is reported as
            // an error and not as missing data.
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
            // Exactly one tagged line is accepted. Zero lines and several lines both raise this
            // error.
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

    public void createFileAsUser(Configuration configuration, String filePath, String content, boolean asRoot) throws AgentException, IOException, InterruptedException {
        String createFileOutputAsOracleOutput = createFileByCommandLine(configuration, filePath, content, asRoot);
        // Any shell output counts as failure. Only an empty output means the file was created.
        if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
            throw new AgentException(MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''",
                            filePath,
                            createFileOutputAsOracleOutput)
            );
        }
    }

    public void createEmptyFileAsOsUser(String path, String filename, String osUser, GIStatus giStatus) {
        String createRecoverySignalCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(MessageFormat.format("{0}/{1}", path,filename));
        String createRecoverySignalCommandAsOracleUser =
                GenericCommandBuilder.buildBashExecuteAsUser(osUser,createRecoverySignalCommand);
        String createRecoverySignalCommandOutput = CommandLineExecutor.executeCommandLine(createRecoverySignalCommandAsOracleUser);
        // The output is only logged. No failure is ever raised from this method.
        giStatus.addLogMessage(MessageFormat.format("Create empty {0} executed successfully, command line output: {1}",
                filename,
                createRecoverySignalCommandOutput));
    }

    /**
     * Overload that creates the file through the shell as osUSer first, so the file gets that
     * user's ownership. The content is then written by this process.
     */
    private String createFileByCommandLine(Configuration configuration, String osUSer, String scriptFilePath, String scriptFileContent)
            throws AgentException, IOException, InterruptedException {
        // create empty file using user permissions
        String createFileCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(scriptFilePath);
        String createFileCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUser(osUSer, createFileCommand);
        configuration.getGiStatus().addLogMessage("Executing create empty file by command line: "+createFileCommandAsOracleUser);
        String commandOutput = CommandLineExecutor.executeCommandLine(createFileCommandAsOracleUser);
        configuration.getGiStatus().addLogMessage("Create file by command line output: "+commandOutput);
        // then write data in the file witch must have same user permissions
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        scriptFileContent = scriptFileContent.replace("\\$", "$");
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        configuration.getGiStatus().addLogMessage("Writing to file "+ scriptFilePath+" the contents of :\n"+scriptFileContent);
        // Files.write truncates the existing file rather than replacing it, so the ownership set
        // above is kept. Bytes use the platform default charset.
        Files.write(Paths.get(scriptFilePath), scriptFileContent.getBytes());
        configuration.getGiStatus().addLogMessage("Finished writing to file "+ scriptFilePath);
        // The shell output is only returned, not checked here.
        return commandOutput;
    }

    private String createFileByCommandLine(Configuration configuration, String scriptFilePath, String scriptFileContent, boolean asRoot)
            throws AgentException, IOException, InterruptedException {
        String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(scriptFilePath, scriptFileContent);
        // With asRoot the command runs as the agent process itself. Otherwise it is wrapped to run
        // as the database OS user.
        String createFileCommandAsUser = (asRoot) ? createFileCommand : GenericCommandBuilder.buildBashExecuteAsUser(configuration.getDatabaseConfiguration().getOsUser(), createFileCommand);
        return CommandLineExecutor.executeBashCommand(createFileCommandAsUser, configuration);
    }


    public List<String> getDbUniqueNameLines(String output) {
        return getLines(output, ".*===db_unique_name===.*", "===db_unique_name===");
    }

    public List<String> getMountLines(String output) {
        return getLines(output, ".*===mnt===.*", "===mnt===");
    }

    public String executeRmanDumpScript (Configuration configuration, WalletConfiguration walletConfiguration) throws AgentException, IOException, InterruptedException {
        String rmanScriptRunCommand = GenericCommandBuilder.buildRmanScriptRunCommand(configuration, "dump_script.sh", walletConfiguration);
        String rmanExecuteAsUserCommand =
                GenericCommandBuilder.buildBashExecuteAsUser(
                        configuration.getDatabaseConfiguration().getOsUser(), rmanScriptRunCommand);
        List<String> excludeErrorCodes = getCopyOfAllExcludedErrorCodes();
        // Lines containing RMAN-07517 are ignored for this dump run on top of the usual
        // exclusions.
        excludeErrorCodes.add("RMAN-07517");
        // The command's own output is not inspected. Success is judged only from the RMAN log file
        // read afterwards.
        CommandLineExecutor.executeBashCommand(rmanExecuteAsUserCommand, true, configuration);
        // Example: target "mnt/gi" reads "/mnt/gi/logs/gi_backup.log".
        String logFileContent = FileUtils.readFileToString(
                new File(MessageFormat.format("/{0}/logs/gi_backup.log", configuration.getMountConfiguration().getTarget())),
                Charsets.UTF_8);
        List<String> logFileExecutionErrors = getAnyErrorLines(logFileContent, excludeErrorCodes);
        if (!logFileExecutionErrors.isEmpty()) {
            // Status and the full log are recorded before throwing, because the exception message
            // points the reader to that log entry.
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
        // Example: "19.0.0.0.0" has major 19, so the full-version tag is required and returned
        // when not blank. "12.2.0.1.0", a value without a dot, or a non-numeric major is returned
        // unchanged.
        if(version.contains(".")){
            String major = version.substring(0, version.indexOf("."));
            if(NumberUtils.isDigits(major) && Integer.parseInt(major) >= 18){
                String fullVersion = getOracleVersionFullSelect(output);
                if(fullVersion == null){
                    throw new AgentException("DB version query return nothing.");
                }
                // A present but blank full version falls back to the short version.
                if(StringUtils.isNotBlank(fullVersion)){
                    return fullVersion;
                }
            }
        }
        return version;
    }

    public void changeFileMod(File destinationFile) throws AgentException, IOException, InterruptedException {
        String changeOwnerCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(destinationFile.getAbsolutePath(), "777");
        String outputChangeOwnerCommand = CommandLineExecutor.executeBashCommandWithMockedLogs(changeOwnerCommand);
        // Any output from the command is treated as failure.
        if(StringUtils.isNotEmpty(outputChangeOwnerCommand)){
            throw new AgentException(MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ",
                    changeOwnerCommand,
                    outputChangeOwnerCommand));
        }
    }

    public void changeFileMod(String destinationFile, int permissions) throws AgentException, IOException, InterruptedException {
        String changeOwnerCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(destinationFile, String.valueOf(permissions));
        // The mode is passed as decimal digits: 755 is sent as "755", while a leading-zero literal
        // 0755 would be sent as "493".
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
            // Any line containing "RMAN-" counts, including informational ones. Callers filter
            // these through the exclusion codes.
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

    public List<String> getErrorLines(String output, List<String> excludeErrorCodes, boolean checkRmanErrors,
                                      boolean checkOracleErrors, boolean checkLinuxErrors, boolean checkMySqlErrors) {
        // Results are ordered by category: RMAN, ORA, Linux, MySQL, Postgres. A line matching
        // several patterns, such as an RMAN line that quotes an ORA- code, appears once per match.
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
        // Exclusions are applied after collecting. A null list keeps every line.
        if (excludeErrorCodes != null) {
            return excludeErrorCodes(result, excludeErrorCodes);
        }
        return result;
    }

    public void createDirectory(String path, boolean ignoreExitCode) throws AgentException {
        try {
            CommandLineExecutor.executeCommand(GenericCommandBuilder.buildCreateDirectoryCommand(path), ignoreExitCode);
        } catch (Exception e) {
            // Only the cause's message is kept in the wrapped exception.
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }

    public void createDirectoryAsUser(String path, String osUser) throws AgentException {
        try {
            String commandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder.buildCreateDirectoryPlainCommand(path));
            CommandLineExecutor.executeBashCommandWithMockedLogs(commandAsUser, false);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }

    /**
     * String.matches needs the regex to cover the whole line, hence the ".*" wrappers. cutRegex is
     * a regex removed at every match, so "===db_unique_name===ORCL" becomes "ORCL". Splitting
     * accepts both \n and \r\n line ends.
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

    public String getOracleVersionSelect(String output) {
        // This pattern does not match the "===Oracle_VERSION_Full===" line, because "_Full"
        // follows where "===" is needed. The two tags never collide.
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

    public List<String> getOracleErrorLines(String output) {
        // Strips the SQL*Plus prompt, so "SQL> ORA-00942: ..." is reported as "ORA-00942: ...".
        return getLines(output, ".*ORA-.*", "SQL> ");
    }

    public List<String> getLinuxX86_64ErrorLines(String output) {
        return getLines(output, ".*Linux-x86_64 Error.*", null);
    }

    public List<String> getPostgresErrorLines(String output) {
        return getLines(output, ".*ERROR:.*", null);
    }

    public List<String> getBashErrorLines(String output){
        return getLines(output, ".*bash:.*", null);
    }

    public List<String> getPowerShellErrorLines(String output){
        return getLines(output, ".*FullyQualifiedErrorId.*", null);
    }

    public List<String> getMysqlErrorLines(String output) {
        return getLines(output, ".*ERROR \\d+ .*", null);
    }

    public List<String> getInvokeSqlcmdErrorLines(String output){
        return getLines(output, "Invoke-Sqlcmd.*", null);
    }

    /**
     * Matching is by substring, so an exclusion "RMAN-0751" also drops "RMAN-07517" lines. A null
     * or empty list returns the input list itself.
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

    public boolean containsExclusion(String line, List<String> excludeErrorCodes) {
        for (String exclusion : excludeErrorCodes) {
            if (line.contains(exclusion)) {
                return true;
            }
        }
        return false;
    }

    public File copyResourceFile(String resourceFileName, String targetDirectoryPath, String targetFileName) throws AgentException {
        File destinationFile = new File(targetDirectoryPath, targetFileName);
        try (InputStream initialStream = getClass().getClassLoader().getResourceAsStream(resourceFileName);
             OutputStream outStream = new FileOutputStream(destinationFile)) {
            // A missing resource raises NullPointerException here, which the catch turns into an
            // AgentException. An existing destination file is overwritten.
            byte[] buffer = new byte[Objects.requireNonNull(initialStream).available()];
            initialStream.read(buffer);
            outStream.write(buffer);
            return destinationFile;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed copy resource file to target directory - {0}", e.getMessage()));
        }
    }

    public String getRmanProcesses(Configuration configuration) throws Exception {
        String getRmanProcessesCommand = GenericCommandBuilder.buildGetRmanProcessesCommand();
        String getRmanProcessesCommandAsOracleUser =
                GenericCommandBuilder.buildBashExecuteAsUser(configuration.
                        getDatabaseConfiguration().
                        getOsUser(), getRmanProcessesCommand);

        // The output is logged and returned raw. Callers interpret it.
        configuration.getGiStatus().addLogMessage("Executing get Rman processes using command line: "+getRmanProcessesCommandAsOracleUser);
        String commandOutput = CommandLineExecutor.executeBashCommand(getRmanProcessesCommandAsOracleUser,
                true, configuration);

        configuration.getGiStatus().addLogMessage("Get Rman processes command line output: "+commandOutput);
        return commandOutput;
    }

}
