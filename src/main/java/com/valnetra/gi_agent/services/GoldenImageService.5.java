package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.BaseConfiguration;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.MssqlRestartDbConfiguration;
import com.valnetra.gi_agent.model.MssqlStopDbConfiguration;
import com.valnetra.gi_agent.model.iSCSI.PersistentTarget;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.Status;
import com.valnetra.gi_agent.model.representation.StorageTypeEnum;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.IscsiCliListPersistentTargetsParser;
import com.valnetra.gi_agent.utils.Utils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import javax.validation.Valid;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class GoldenImageService {

    private static final Logger logger = LoggerFactory.getLogger(GoldenImageService.class);

    private final FileSystemService fileSystemService;
    private final ProcessService processService;

    /**
     * Both maps are keyed by GI id and may be read and written from different request threads.
     * Force-stop operations are tracked apart from regular ones, so each has its own status
     * lookup.
     */
    private final Map<String, BaseConfiguration> giOperations = new ConcurrentHashMap<>();
    private final Map<String, BaseConfiguration> forceStopOperations = new ConcurrentHashMap<>();

    /**
     * The initiator is set up before a letter is picked. The free letter is looked up immediately
     * before the drive is initialized with it.
     */
    private String mountISCSIForWindows(final MountConfiguration mountConfiguration, final GIStatus status, final Path scriptsDirectoryPath, final String instanceName) throws Exception {
        this.initiatorSetup(mountConfiguration, status, scriptsDirectoryPath);
        final String driveLetter = this.getNextFreeDriveLetter(status);
        this.initializeDrive(mountConfiguration, driveLetter, status, scriptsDirectoryPath, instanceName);
        return driveLetter;
    }

    private void initiatorSetup(final MountConfiguration mountConfiguration, final GIStatus status, final Path scriptsDirectoryPath) throws AgentException {
        final File initiatorSetupScript = this.processService.copyResourceFile("mssql/iSCSI_initiator_setup.ps1",
                scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_initiator_setup.ps1");

        // Arguments are omitted only when both user and password are blank. If just one is set,
        // both are passed, and the missing one arrives as 'null'.
        final String authenticationArguments = StringUtils.isBlank(mountConfiguration.getStorageUser()) && StringUtils.isBlank(mountConfiguration.getStoragePassword())
                ? "" : MessageFormat.format(" -storageUser {0} -storagePassword {1}",
                        quotePowerShell(mountConfiguration.getStorageUser()), quotePowerShell(mountConfiguration.getStoragePassword()));

        final String initiatorSetupScriptRunCommand = MessageFormat.format("{0} -giserver {1} -iqn {2}{3}",
                initiatorSetupScript.getAbsolutePath(), quotePowerShell(mountConfiguration.getIp()),
                quotePowerShell(mountConfiguration.getIqn()), authenticationArguments);

        final String initiatorSetupScriptOutput = CommandLineExecutor.executeCommandLine(initiatorSetupScriptRunCommand);
        if (!this.processService.getPowerShellErrorLines(initiatorSetupScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI initiator setup command: ''{0}'' ", initiatorSetupScriptOutput));
        }
        status.addLogMessage("iSCSI initiator setup completed successfully:\r\n" + initiatorSetupScriptOutput);
    }
    private void initializeDrive(final MountConfiguration mountConfiguration, final String driveLetter, final GIStatus status, final Path scriptsDirectoryPath, final String instanceName) throws Exception {
        // Either value being blank is enough to throw.
        if (StringUtils.isBlank(driveLetter) || StringUtils.isBlank(mountConfiguration.getIqn())) {
            throw new AgentException("Both driveLetter and iqn cannot be empty");
        }

        final String msUserGroup = this.getMsUserGroup(instanceName);

        final File initializeDriveScript = this.processService.copyResourceFile("mssql/iSCSI_initialize_drive.ps1",
                scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_initialize_drive.ps1");

        final String authenticationArguments = StringUtils.isBlank(mountConfiguration.getStorageUser()) && StringUtils.isBlank(mountConfiguration.getStoragePassword())
                ? "" : MessageFormat.format(" -storageUser {0} -storagePassword {1}",
                        quotePowerShell(mountConfiguration.getStorageUser()), quotePowerShell(mountConfiguration.getStoragePassword()));

        final String initializeDriveScriptRunCommand = MessageFormat.format("{0} -drvletter {1} -iqn {2} -userGroup {3}{4}",
                initializeDriveScript.getAbsolutePath(), quotePowerShell(driveLetter), quotePowerShell(mountConfiguration.getIqn()),
                quotePowerShell(msUserGroup), authenticationArguments);

        final String initializeDriveScriptOutput = CommandLineExecutor.executeCommandLine(initializeDriveScriptRunCommand);
        if (!this.processService.getPowerShellErrorLines(initializeDriveScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI initialize drive command: ''{0}'' ", initializeDriveScriptOutput));
        }
        status.addLogMessage("iSCSI initialize drive completed successfully:\r\n" + initializeDriveScriptOutput);
    }

    private String getMsUserGroup(final String instanceName) throws Exception {
        // MessageFormat turns the pattern's '' into one quote, but the argument is inserted
        // unchanged. PowerShell then reduces its '' to ', so SQL sees LIKE 'SQL Server (%'.
        final String getMsUserGroupQuery = MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                quotePowerShell(instanceName), "SELECT service_account FROM sys.dm_server_services WHERE servicename LIKE ''SQL Server (%''");
        final String getMsUserGroupOutput = CommandLineExecutor.executeCommandLine(getMsUserGroupQuery);

        // Blank output is an error as well, because the query must yield the service account. With
        // headers hidden, the whole trimmed output is used as the group name.
        if (StringUtils.isBlank(getMsUserGroupOutput) || !this.processService.getPowerShellErrorLines(getMsUserGroupOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get MSSQL user group: ''{0}'' ", getMsUserGroupOutput));
        }

        final String msUserGroup = getMsUserGroupOutput.trim();
        if (StringUtils.isBlank(msUserGroup)) {
            throw new AgentException(MessageFormat.format("MSSQL user group cannot be extracted: ''{0}'' ", getMsUserGroupOutput));
        }
        return msUserGroup;
    }

    private String getNextFreeDriveLetter(final GIStatus status) throws AgentException {
        final StringBuilder sb = new StringBuilder();
        // Builds A..Z, since the range end 91 is exclusive. The string is reversed so the highest
        // free letter wins. With C and D in use, "ZYX...EBA" loses C and D, and Z is returned.
        IntStream.range(65, 91).forEach(i -> {
            sb.append((char) i);
        });
        String freeDriveLetters = sb.reverse().toString();

        // Select-String matches case-insensitively by default, so single-letter drive names such
        // as C pass the '^[a-z]$' filter.
        final String nextFreeDriveLetterOutput = CommandLineExecutor.executeCommandLine("Get-PSDrive | Select-Object -ExpandProperty 'Name' | Select-String -Pattern '^[a-z]$'");
        if (StringUtils.isBlank(nextFreeDriveLetterOutput)) {
            throw new AgentException("No output for finding next free drive letter");
        }

        if (!this.processService.getPowerShellErrorLines(nextFreeDriveLetterOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on finding next free drive letter: ''{0}'' ", nextFreeDriveLetterOutput));
        }

        // Each output line is removed verbatim from the candidate string. An empty result means
        // all 26 letters are taken.
        final List<String> existingDriveLetters = Arrays.asList(nextFreeDriveLetterOutput.trim().split("\\r?\\n"));
        for (String existingDriveLetter : existingDriveLetters) {
            freeDriveLetters = freeDriveLetters.replace(existingDriveLetter, "");
        }

        if (StringUtils.isBlank(freeDriveLetters)) {
            throw new AgentException("No free drive letter left!");
        }
        final String freeDriveLetter = freeDriveLetters.substring(0, 1);
        status.addLogMessage("Finding next free drive letter command completed successfully: " + freeDriveLetter);
        return freeDriveLetter;
    }

    /**
     * The status always ends at percent 100 with refreshed details. It becomes STOPPED on success,
     * including the nothing-mounted warning case, and ERROR on any exception.
     */
    public GIStatus unmountVolumeFolder(final MountConfiguration mountConfiguration) {
        final GIStatus unmountStatus = new GIStatus().setStatus(Status.IN_PROGRESS);
        try {
            final Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();

            // Any storage type other than ISCSI, including null, takes the filesystem branch.
            if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType())
                    && StringUtils.isNotBlank(mountConfiguration.getStorageType())) {

                final String driveLetter = this.processService.getDriveLetterByIqn(mountConfiguration.getIqn(), unmountStatus, scriptsDirectoryPath);
                this.unmountISCSI(driveLetter, mountConfiguration.getIqn(), unmountStatus, scriptsDirectoryPath);

            } else {
                final String mountLine = this.fileSystemService.getMountDetails(mountConfiguration, true);
                if (mountLine != null) {

                    unmountStatus.getLogs().add(Utils.currentTimestampBlock("Found mounted filesystem: " + mountLine));

                    this.fileSystemService.unmount(mountConfiguration);
                    unmountStatus.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " unmounted."));
                    this.recheckUnmountAndRemoveDirectory(mountConfiguration, unmountStatus);

                } else {
                    unmountStatus.getLogs().add(Utils.currentTimestampBlock(
                            MessageFormat.format("Source directory {0} is not mounted! Nothing to unmount from local side: {1}",
                                    mountConfiguration.buildSource(), mountConfiguration.getTarget()), "WARNING"));
                }
            }
            unmountStatus.setStatus(Status.STOPPED);
        } catch (final Exception e) {
            logger.error("error during unmountGIFolder", e);
            unmountStatus.setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock(e.getMessage(), "ERROR"));
        } finally {
            unmountStatus.setPercent(100).updateDetails(mountConfiguration);
        }
        return unmountStatus;
    }
    private void unmountISCSI(final String driveLetter, final String iqn, final GIStatus status, final Path scriptsDirectoryPath) throws Exception {
        final File unmountScript = this.processService.copyResourceFile("mssql/iSCSI_unmount.ps1",
                scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_unmount.ps1");

        final String unmountScriptRunCommand = MessageFormat.format("{0} -drvletter {1} -iqn {2}",
                unmountScript.getAbsolutePath(), quotePowerShell(driveLetter), quotePowerShell(iqn));

        final String unmountScriptOutput = CommandLineExecutor.executeCommandLine(unmountScriptRunCommand);
        if (!this.processService.getPowerShellErrorLines(unmountScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI unmount of drive ''{0}'':\r\n{1}", driveLetter, unmountScriptOutput));
        }

        // Favourites are removed only after the unmount script reported no PowerShell errors.
        this.removeIscsiFromFavoriteTargets(iqn, status);

        status.addLogMessage(MessageFormat.format("iSCSI unmount of drive ''{0}'' completed successfully:\r\n{1}", driveLetter, unmountScriptOutput));
    }

    private void removeIscsiFromFavoriteTargets(final String iqn, final GIStatus status) {
        try {
            final String listPersistentTargetsOutput = CommandLineExecutor.executeCommandLine("iscsicli ListPersistentTargets");

            final Map<String, PersistentTarget> persistentTargetsMap = IscsiCliListPersistentTargetsParser.parseToMap(listPersistentTargetsOutput);

            // The map is keyed by target name. When the iqn is not in the persistent list, nothing
            // is logged or removed.
            final PersistentTarget currentPersistentTarget = persistentTargetsMap.get(iqn);
            if (currentPersistentTarget != null) {
                status.addLogMessage("iSCSI drive found in 'Favorite Targets' list.");

                // The {3,number,#} pattern prints the socket without grouping. A socket of 3260
                // stays 3260 rather than becoming 3,260, which iscsicli would not accept. The
                // literal * fills the initiator-port position.
                final String removePersistentTargetCommand = MessageFormat.format("iscsicli RemovePersistentTarget {0} {1} * {2} {3,number,#}",
                        quotePowerShell(currentPersistentTarget.getInitiatorName()), quotePowerShell(currentPersistentTarget.getTargetName()),
                        quotePowerShell(currentPersistentTarget.getAddress()), currentPersistentTarget.getSocket());
                final String removePersistentTargetOutput = CommandLineExecutor.executeCommandLine(removePersistentTargetCommand);

                // Success is recognised only by the text "completed successfully" in the output.
                // Anything else is logged as a warning and does not fail the unmount.
                if (StringUtils.containsIgnoreCase(removePersistentTargetOutput, "completed successfully")) {
                    status.addLogMessage("iSCSI drive successfully removed from 'Favorite Targets' list.");
                } else {
                    status.addLogMessage(MessageFormat.format("Failed to remove iSCSI drive from 'Favorite Targets' list:\r\n{0}\r\n{1}", removePersistentTargetCommand, removePersistentTargetOutput), "WARNING");
                }
            }
        } catch (final AgentException e) {
            logger.error("Error on removing iSCSI drive from 'Favorite Targets' list: {}", e.getMessage(), e);
            status.addLogMessage(MessageFormat.format("Error on removing iSCSI drive from 'Favorite Targets' list: {0}", e.getMessage()), "ERROR");
        }
    }

    /**
     * Wraps the value in PowerShell single quotes and doubles every straight or typographic single
     * quote, because PowerShell treats all four as single-quote characters. For example, O'Brien
     * becomes 'O''Brien'. A null value becomes 'null'.
     */
    private static String quotePowerShell(final String value) {
        return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    /**
     * Brackets the identifier and doubles any closing bracket, so a]b becomes [a]]b]. A null value
     * becomes [null].
     */
    private static String quoteSqlIdentifier(final String value) {
        return "[" + String.valueOf(value).replace("]", "]]") + "]";
    }

    /**
     * Doubles single quotes inside a SQL string literal, so O'x becomes 'O''x'.
     */
    private static String quoteSqlLiteral(final String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Returns the trimmed text after the colon only when the line has exactly one colon. "key: v"
     * gives "v", while "a:b:c" or a line with no colon gives null.
     */
    private static String extractValue(final String line) {
        final String[] lineSplit = line.split(":");
        if (lineSplit.length == 2) {
            return lineSplit[1].trim();
        }
        return null;
    }

    /**
     * Looks up by mount target but removes by GI id. It returns the removed configuration, or null
     * when none matched.
     */
    private BaseConfiguration removeFromCacheIfExists(final MountConfiguration mountConfiguration) {
        final BaseConfiguration configuration = this.getConfigurationByMountTarget(mountConfiguration);
        if (configuration != null) {
            return this.giOperations.remove(configuration.getGiid());
        }
        return null;
    }

    /**
     * The argument's target must not be null, and every cached configuration must carry a mount
     * configuration. When several share a target, any one of them is returned.
     */
    public BaseConfiguration getConfigurationByMountTarget(@Valid final MountConfiguration mountConfiguration) {
        return this.giOperations.values().stream()
                .filter(conf -> mountConfiguration.getTarget().equals(conf.getMountConfiguration().getTarget()))
                .findAny()
                .orElse(null);
    }

    /**
     * Returns null for an unknown id. Otherwise it refreshes and returns the cached status object
     * itself, not a copy.
     */
    public GIStatus getGIStatus(final String giId) {
        GIStatus giStatus = null;
        final BaseConfiguration configuration = this.giOperations.get(giId);
        if (configuration != null) {
            giStatus = configuration.getGiStatus();
            giStatus.updateDetails(configuration);
        }
        return giStatus;
    }

    public GIStatus getForceStopGIStatus(final String giId) {
        GIStatus giStatus = null;
        final BaseConfiguration configuration = this.forceStopOperations.get(giId);
        if (configuration != null) {
            giStatus = configuration.getGiStatus();
            giStatus.updateDetails(configuration);
        }
        return giStatus;
    }

    public void stopMsSql(final MssqlStopDbConfiguration mssqlStopDbConfiguration) throws AgentException {
        try {
            final String fullInstanceName = Constants.getFullInstanceName(mssqlStopDbConfiguration.getInstanceName());

            // The quoting is layered, SQL first and PowerShell second. A database named a'b
            // becomes [a'b] inside 'ALTER DATABASE [a''b] ...', and PowerShell hands [a'b] back to
            // SQL. Reversing the order would leave doubled quotes inside the SQL.
            final String offlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlStopDbConfiguration.getDatabaseName()) + " SET OFFLINE WITH ROLLBACK IMMEDIATE"));
            final String offlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(offlineDatabaseCommand);
            // Any non-empty output, including a warning, is treated as a failure. The backup-table
            // cleanup below never runs unless the database went offline first.
            if (StringUtils.isNotEmpty(offlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on put database offline, command: ''{0}''. Command output: ''{1}'' ",
                        offlineDatabaseCommand, offlineDatabaseCommandOutput));
            }

            // Runs only when a GI id is given. Headers are deleted before info, and a failure on
            // headers stops before info is touched.
            if (StringUtils.isNotBlank(mssqlStopDbConfiguration.getClearBackupTablesForGiId())) {
                // The SQL literal is quoted twice. A giId of x'y becomes 'x''y' for SQL and then
                // 'x''''y' inside the PowerShell string.
                final String clearBackupHeadersCommand = MessageFormat.format(
                        "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1}",
                        quotePowerShell(fullInstanceName), quotePowerShell("DELETE FROM master.[dbo].[BackupHeader] WHERE giId="
                                + quoteSqlLiteral(mssqlStopDbConfiguration.getClearBackupTablesForGiId())));
                final String clearBackupHeadersOutput = CommandLineExecutor.executeCommandLine(clearBackupHeadersCommand);
                if (StringUtils.isNotEmpty(clearBackupHeadersOutput)) {
                    throw new AgentException(MessageFormat.format("Error on cleanup of backup headers, command: ''{0}''. Command output: ''{1}'' ",
                            clearBackupHeadersCommand, clearBackupHeadersOutput));
                }

                final String clearBackupInfoCommand = MessageFormat.format(
                        "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1}",
                        quotePowerShell(fullInstanceName), quotePowerShell("DELETE FROM master.[dbo].[BackupsInfo] WHERE giId="
                                + quoteSqlLiteral(mssqlStopDbConfiguration.getClearBackupTablesForGiId())));
                final String clearBackupInfoOutput = CommandLineExecutor.executeCommandLine(clearBackupInfoCommand);
                if (StringUtils.isNotEmpty(clearBackupInfoOutput)) {
                    throw new AgentException(MessageFormat.format("Error on cleanup of backup info, command: ''{0}''. Command output: ''{1}'' ",
                            clearBackupInfoCommand, clearBackupInfoOutput));
                }
            }

        } catch (Exception e) {
            // Every failure, including a thrown AgentException, surfaces as one AgentException
            // whose message carries the original message.
            throw new AgentException(MessageFormat.format("Failed to stop MSSQL with error: {0}", e.getMessage()));
        }
    }

    public void restartMsSql(final MssqlRestartDbConfiguration mssqlRestartDbConfiguration) throws AgentException {
        try {
            final String fullInstanceName = Constants.getFullInstanceName(mssqlRestartDbConfiguration.getInstanceName());

            // Offline then online. If the offline step reports anything, the online step is not
            // attempted and the database may be left offline. WITH ROLLBACK IMMEDIATE rolls back
            // open transactions so the state change does not wait on them. -QueryTimeout 0 removes
            // the client-side time limit.
            final String offlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlRestartDbConfiguration.getDatabaseName()) + " SET OFFLINE WITH ROLLBACK IMMEDIATE"));
            final String offlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(offlineDatabaseCommand);
            if (StringUtils.isNotEmpty(offlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on take database offline, command: ''{0}''. Command output: ''{1}'' ",
                        offlineDatabaseCommand, offlineDatabaseCommandOutput));
            }

            final String onlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlRestartDbConfiguration.getDatabaseName()) + " SET ONLINE"));
            final String onlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(onlineDatabaseCommand);
            if (StringUtils.isNotEmpty(onlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on bring database online, command: ''{0}''. Command output: ''{1}'' ",
                        onlineDatabaseCommand, onlineDatabaseCommandOutput));
            }

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to restart MSSQL with error: {0}", e.getMessage()));
        }
    }

    /**
     * Only brings the database online. It does not check whether it was offline.
     */
    public void startMsSqlDatabase(final MssqlRestartDbConfiguration mssqlRestartDbConfiguration) throws AgentException {
        try {
            final String fullInstanceName = Constants.getFullInstanceName(mssqlRestartDbConfiguration.getInstanceName());

            final String onlineDatabaseCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query {1} -QueryTimeout 0",
                    quotePowerShell(fullInstanceName), quotePowerShell("ALTER DATABASE "
                            + quoteSqlIdentifier(mssqlRestartDbConfiguration.getDatabaseName()) + " SET ONLINE"));
            final String onlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(onlineDatabaseCommand);
            if (StringUtils.isNotEmpty(onlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on bring database online, command: ''{0}''. Command output: ''{1}'' ",
                        onlineDatabaseCommand, onlineDatabaseCommandOutput));
            }

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to start MSSQL database with error: {0}", e.getMessage()));
        }
    }

    public void stopRdsOracleGi(final Configuration configuration) throws IOException, InterruptedException {
        // A positive PMON pid means the instance is running. Otherwise shutdown is skipped, but
        // the unmount steps below still run.
        final long oraclePmonPid = this.processService.getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                configuration.getOracleRdsParameters().getServiceName());
        if (oraclePmonPid > 0) {
            final String sqlPlusShutdownCommand = GenericCommandBuilder.buildSqlPlusCommand(
                    configuration.getDatabaseConfiguration(), GenericCommandBuilder.SHUTDOWN_DB_COMMAND);

            final String dbUniqueNameScriptOutput = CommandLineExecutor.executeBashCommand(sqlPlusShutdownCommand, configuration);

            final List<String> excludeErrorCodes = new ArrayList<>();
            // ORA-01109 is ignored so that shutting down a database that is not open is not
            // reported as a failure.
            excludeErrorCodes.add("ORA-01109");
            final List<String> scriptErrors = this.processService.getAnyErrorLines(dbUniqueNameScriptOutput, excludeErrorCodes);
            if (!scriptErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed to stop DB ''{0}'' running with PID {1}. Oracle errors: {2}",
                        configuration.getOracleRdsParameters().getServiceName(), oraclePmonPid, StringUtils.join(scriptErrors, "; ")));
            }

            // The process is checked again after shutdown, since clean SQL*Plus output does not
            // prove the instance has exited.
            final long oraclePmonPidRecheck = this.processService.getOraclePmonPid(configuration.getDatabaseConfiguration().getOsUser(),
                    configuration.getOracleRdsParameters().getServiceName());
            if (oraclePmonPidRecheck > 0) {
                throw new AgentException(MessageFormat.format(
                        "Failed to stop DB ''{0}'' running with PID {1}. Double check found still working process {1}.",
                        configuration.getOracleRdsParameters().getServiceName(), oraclePmonPid));
            }
        }

        // The s3fs path is handled before the GI mount itself. The cached status is updated only
        // when this GI id is still registered.
        this.unmountS3fsIfNoOtherGiIsUsingTheSameS3fsPath(configuration);
        this.tryToUnmountWithRetry(configuration.getGiStatus(), configuration.getDatabaseConfiguration(), configuration.getMountConfiguration());

        final BaseConfiguration savedConfiguration = this.giOperations.get(configuration.getGiid());
        if (savedConfiguration != null) {
            savedConfiguration.getGiStatus().setStatus(Status.STOPPED).setPercent(100).updateDetails(configuration);
        }
    }

}
