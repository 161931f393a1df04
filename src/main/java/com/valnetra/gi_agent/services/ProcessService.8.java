package com.valnetra.gi_agent.services;
import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.DatabaseType;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.OracleRDSParameters;
import com.valnetra.gi_agent.model.rds.RdsDirectoryPrivileges;
import com.valnetra.gi_agent.model.representation.ActivateLiveDBMsSqlVariables;
import com.valnetra.gi_agent.model.representation.GIStatus;
import com.valnetra.gi_agent.model.representation.MsSQLBackupVariables;
import com.valnetra.gi_agent.utils.CommandLineExecutor;
import com.valnetra.gi_agent.utils.DBUtils;
import com.valnetra.gi_agent.utils.GenericCommandBuilder;
import com.valnetra.gi_agent.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);


    //	customer-defined error codes to exclude
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE =
            new File("./gi-agent-excluded-error-codes.properties");

    /**
     * Function checks connection to DB with powershell script
     */
    public void checkMsDbConnectivityUsingScript(String dbName, String instanceName, GIStatus giStatus) throws AgentException {
        instanceName = Constants.getFullInstanceName(instanceName);
        Path scriptsDirectoryPath = null;
        try {
            scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
            File checkConnectivityScript = copyResourceFile("mssql/mssql_check_connectivity.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_check_connectivity.ps1");
            // MessageFormat turns each '' into one single quote, so both arguments reach
            // PowerShell single-quoted. That is why they go through escapePowerShellSingleQuoted.
            String checkConnectivityCommand = MessageFormat.format("{0} ''{1}'' ''{2}''", checkConnectivityScript.getAbsolutePath(),
                    escapePowerShellSingleQuoted(dbName), escapePowerShellSingleQuoted(instanceName));
            String checkConnectivityOutput = CommandLineExecutor.executeCommandLine(checkConnectivityCommand, giStatus);
            if (StringUtils.isBlank(checkConnectivityOutput)) {
                throw new AgentException("Cannot test DB connection - no output from mssql_check_connectivity.ps1");
            }

            // Matches the script's exact text, including the two spaces before the colon. Any
            // change to the script's output format must be mirrored here.
            if (checkConnectivityOutput.trim().contains("Connection  : Failed")) {
                throw new AgentException(MessageFormat.format("Cannot connect to DB \r\n fail with error stack:\r\n{0}", checkConnectivityOutput));
            }
        } catch (Exception e) {
            // Also catches the two AgentExceptions thrown above, so their messages end up prefixed
            // by this one.
            throw new AgentException(MessageFormat.format("Failed to test DB connection with error: {0}", e.getMessage()));
        } finally {
            // The scripts directory is deleted whether the check passed or failed.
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
        Map<String, String> iscsiDriveList = getISCSIDriveList(status, scriptsDirectoryPath);
        String letter = iscsiDriveList.get(iqn);
        // A missing iqn and a blank letter are both reported as not found.
        if (StringUtils.isBlank(letter)) {
            throw new AgentException(MessageFormat.format("Cannot find iSCSI drive letter for iqn ''{0}''", iqn));
        }

        return letter;
    }

    /**
     * runs powershell script which returns lists of iscsi drive ids and drive letters
     */
    private Map<String, String> getISCSIDriveList(GIStatus status, Path scriptsDirectoryPath) throws Exception {
        File driveListScript = copyResourceFile("mssql/iSCSI_drive_list.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_drive_list.ps1");
        String driveListScriptOutput = CommandLineExecutor.executeCommandLine(driveListScript.getAbsolutePath());

        // A single PowerShell error line rejects the whole listing before any line is parsed.
        if (!getPowerShellErrorLines(driveListScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get iSCSI drive list:\r\n{0}", driveListScriptOutput));
        }
        String[] driveListOutputLines = driveListScriptOutput.split("\\r?\\n");
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : driveListOutputLines) {
            if (StringUtils.isNotBlank(line)) {
                String[] split = line.split("===");
                if (split.length == 2) {
                    // Each line is "<letter>===<iqn>", stored as iqn -> letter. For example,
                    // "E===iqn.x" gives iqn.x -> E. Lines that don't split into exactly two parts
                    // are skipped, and a repeated iqn keeps the last letter seen.
                    result.put(split[1].trim(), split[0].trim());
                }
            }
        }
        status.addLogMessage(MessageFormat.format("iSCSI get drive list completed successfully:\r\n{0}", driveListScriptOutput));
        return result;
    }

    private void checkMsSqlDatabaseMode(ActivateLiveDBMsSqlVariables mssqlVariables, GIStatus giStatus) throws AgentException {
        // Native-backup databases must also be read-only. Every other type only needs state=0.
        boolean isMsSqlNative = mssqlVariables.getType().equals(DatabaseType.MSSQL_GI_NATIVE_BACKUP.name());
        String instanceName = Constants.getFullInstanceName(mssqlVariables.getInstanceName());
        // The database name is escaped for SQL first and then for PowerShell, because the SQL text
        // sits inside a double-quoted PowerShell argument. In MessageFormat, '' renders one single
        // quote, so ''{1}'' wraps the name in SQL quotes.
        String versionCommand = MessageFormat.format(
                "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"" +
                        "SELECT * FROM sys.databases WHERE name=''{1}'' AND state=0 {2}\"\"", escapePowerShellDoubleQuoted(instanceName),
                escapePowerShellDoubleQuoted(escapeSqlLiteral(mssqlVariables.getDbName())), isMsSqlNative ? "AND is_read_only=1" : "");

        String rawVersionData = CommandLineExecutor.executeCommandLine(versionCommand, giStatus);
//		throw exception if there was no output (or it was whitespace)
        if (StringUtils.isBlank(rawVersionData)) {
            // Any non-blank output counts as a match. Blank output means sys.databases returned no
            // row for this name under these conditions.
            throw new AgentException(MessageFormat.format("Expected DB to have state=0 {0}", isMsSqlNative ? "AND is_read_only=1" : ""));
        }
    }

    private static String escapePowerShellSingleQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Doubles every single-quote character, including the typographic variants, so the value
        // stays one literal inside a PowerShell single-quoted string. For example, O'Brien becomes
        // O''Brien. Null passes through as null.
        return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    private static String escapePowerShellDoubleQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Prefixes a backtick to each backtick, dollar sign and straight or typographic double
        // quote, so a PowerShell double-quoted string keeps them literal instead of expanding
        // variables. For example, a$b becomes a`$b.
        return value.replaceAll("([`$\"\u201C\u201D\u201E])", "`$1");
    }

    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Doubles straight single quotes for a T-SQL string literal. For example, O'Brien becomes
        // O''Brien. Only the straight quote is handled here.
        return value.replace("'", "''");
    }

    /**
     * Static caches shared by all instances and filled by the readers below.
     */
    private static List<String> commonExcludedErrorCodes;
    private static List<String> customerExcludedErrorCodes;

    /**
     * Only the property keys are used as error codes; the values are ignored. If the resource is
     * missing or unreadable, the list becomes empty, or keeps an earlier value if one is already
     * set.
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

    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTime;

    private static void readCustomerExcludedErrorCodes() {
        LocalDateTime now = LocalDateTime.now();
        // Rereads the file at most once every 10 seconds. The timestamp is set only after a
        // successful load, so a failed read is retried on the next call while the previous list
        // stays in use, or an empty list if none was ever loaded.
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

    public String checkIfMsSqlDbIsOnline(MsSQLBackupVariables msSQLBackupVariables) throws Exception {
        String sqlText = MessageFormat.format("SELECT * FROM sys.databases WHERE name=''{0}'' AND state=0;",
                escapeSqlLiteral(msSQLBackupVariables.getDatabaseName()));
        String instanceName = Constants.getFullInstanceName(msSQLBackupVariables.getInstanceName());
        return CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildMsSqlInlineSqlCommand(sqlText, instanceName),
                false, null);
    }

    public long getOraclePmonPid(String osUser, String searchSid) {
        //	check oracle running environment
        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder
                .buildGetOracleProcessesCommand());

        String oracleProcessesList = CommandLineExecutor.executeCommandLine(getDbProcessesCommandAsOsUser, true, null);
        String searchProcessName = "ora_pmon_" + searchSid;
        // Expects "name pid" lines. Only lines with exactly two whitespace-separated columns whose
        // name equals ora_pmon_<sid>, ignoring case, count. Returns 0 when no line matches.
        return Arrays.stream(oracleProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            String processName = columns[0];
            if (columns.length == 2 && processName.equalsIgnoreCase(searchProcessName)) {
                return columns[1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0L);
    }

    public long getMysqlXtrabackupPid(Configuration configuration) {
        MysqlXtraBackupParameters mysqlXtraBackupParameters = configuration.getMysqlXtraBackupParameters();
        String osUser = mysqlXtraBackupParameters.getOsUser();
        String getXtrabackupProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser,
                GenericCommandBuilder.buildGetMysqlXtrabackupProcessesCommand(configuration.getMountConfiguration()
                        .getTarget()));
        String xtrabackupProcesses = CommandLineExecutor.executeCommandLine(getXtrabackupProcessesCommandAsOsUser, true, null);
        // Empty output means no xtrabackup process, reported as 0.
        if (xtrabackupProcesses.isEmpty()) {
            return 0;
        }
        // Output of a single character is parsed directly as the pid.
        if (xtrabackupProcesses.length() == 1) {
            return Long.parseLong(xtrabackupProcesses.trim());
        }
        // Otherwise the last whitespace-separated column of any multi-column line is taken as the
        // pid. Returns 0 when no line qualifies.
        return Arrays.stream(xtrabackupProcesses.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            if (columns.length > 1) {
                return columns[columns.length - 1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0L);
    }

    public String getOracleConfiguredInstance(String osUser, String searchSid) {
        //	check oracle running environment
        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder
                .buildGetOracleConfiguredInstanceCommand());
        String oracleProcessesList = CommandLineExecutor.executeCommandLine(getDbProcessesCommandAsOsUser);
        return Arrays.stream(oracleProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split(":");
            // Returns the whole colon-separated line with exactly three fields whose first field
            // equals the SID, matched case-sensitively. Returns null when no line matches.
            if (columns.length == 3 && columns[0].equals(searchSid)) {
                return s;
            } else {
                return null;
            }
        }).filter(Objects::nonNull).findAny().orElse(null);
    }

    public boolean isS3fsInstalled() {
        String s3fsInstalledOutput = CommandLineExecutor.executeCommandLine("rpm -qa |grep s3fs-fuse | wc -l");
        // Blank or non-numeric output throws instead of being read as "not installed". A count
        // above zero means at least one matching package.
        if (!StringUtils.isBlank(s3fsInstalledOutput) && StringUtils.isNumeric(s3fsInstalledOutput)) {
            return Integer.parseInt(s3fsInstalledOutput) > 0;
        } else {
            throw new AgentException(MessageFormat.format(
                    "Failed to get s3fs installed status. Unexpected output: {0}",
                    s3fsInstalledOutput));
        }
    }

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
                String forceLoginStatus = null;
                if (rs.next()) {
                    forceLoginStatus = rs.getString(1);
                }

                if (StringUtils.isBlank(forceLoginStatus)) {
                    throw new AgentException("Failed to check JDBC connection. Unexpected empty output");
                }

                // Returns true only for the value "1". Any failure, including the empty-result
                // AgentException above, is rethrown wrapped in one message.
                return forceLoginStatus.equals("1");
            }
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check JDBC connection. Message: ''{0}''",
                    e.getMessage()));
        }
    }

    private boolean isForceLoginEnabled(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery("SELECT force_logging FROM v$database");
            String forceLoginStatus = null;
            if (rs.next()) {
                forceLoginStatus = rs.getString(1);
            }

            if (StringUtils.isBlank(forceLoginStatus)) {
                throw new AgentException("Failed to check force login status. Unexpected empty output");
            }

            // Accepts YES in any case. A missing row fails with an exception rather than returning
            // false.
            return forceLoginStatus.equalsIgnoreCase("YES");
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check force login status. Message: ''{0}''",
                    e.getMessage()));
        }
    }

    private boolean isAccountAlreadyExists(Configuration configuration, Connection connection) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT \n" +
                        "CASE GRANTED_ROLE \n" +
                        "    WHEN 'DBA' THEN 'DBA TRUE'\n" +
                        "    ELSE NULL\n" +
                        "END    \n" +
                        "    FROM DBA_ROLE_PRIVS WHERE GRANTED_ROLE = 'DBA' AND GRANTEE = ?")) {
            // Bound in upper case because the Oracle dictionary stores unquoted user names that
            // way.
            statement.setString(1, configuration.getOracleRdsParameters().getUser().toUpperCase());
            ResultSet rs = statement.executeQuery();

            String result = null;
            if (rs.next()) {
                result = rs.getString(1);
            }

            // True only when DBA_ROLE_PRIVS shows DBA granted to this user. No row gives false.
            return StringUtils.isNotBlank(result) && result.equals("DBA TRUE");
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check account if it is already exists. Message: ''{0}''",
                    e.getMessage()));
        }
    }

    private String getPsuFromRdsSide(Configuration configuration, Connection connection) {
        try (Statement statement = connection.createStatement()) {

            // Drops the last six characters of TARGET_VERSION. For example, an 11-character value
            // keeps its first 5. Results are grouped per description and only the first row is
            // read.
            ResultSet rs = statement.executeQuery("SELECT MAX(SUBSTR(TARGET_VERSION,1, LENGTH(TARGET_VERSION)-6)) as VERSION\n" +
                    "     FROM sys.dba_registry_sqlpatch\n" +
                    "     WHERE status = 'SUCCESS' AND UPPER(description) LIKE UPPER('%DATABASE RELEASE UPDATE%') group by description");

            String result = null;
            if (rs.next()) {
                result = rs.getString(1);
            }

            // Null when no successful release-update patch is recorded.
            return result;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format(
                    "Failed to check PSU from RDS Side. Message: ''{0}''",
                    e.getMessage()));
        }
    }

    private String getTimezoneFromRdsSide(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery("SELECT version FROM V$TIMEZONE_FILE");

            String result = null;
            if (rs.next()) {
                result = rs.getString(1);
            }

            // A missing row yields null, which is not numeric, so it throws as well.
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

    private RdsDirectoryPrivileges getDirectoryPrivileges(Configuration configuration, Connection connection) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT \n" +
                "CASE PRIVILEGE \n" +
                "    WHEN 'READ' THEN 'READ TRUE'\n" +
                "    WHEN 'WRITE' THEN 'WRITE TRUE'\n" +
                "    ELSE NULL\n" +
                "END    \n" +
                "    FROM USER_TAB_PRIVS  WHERE TYPE = 'DIRECTORY' AND TABLE_NAME = ? AND GRANTEE = ?")) {
            // Both the directory name and the user are bound in upper case to match dictionary
            // values.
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

    private static RdsDirectoryPrivileges mapToRdsDirectoryPrivileges(List<String> results) {
        // Null signals that no privilege rows exist, which differs from an object whose read and
        // write are both false.
        if (results.isEmpty()) {
            return null;
        }
        RdsDirectoryPrivileges privileges = new RdsDirectoryPrivileges();
        for (String result : results) {
            // Rows are compared against the labels produced by the CASE in the query above.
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
}
