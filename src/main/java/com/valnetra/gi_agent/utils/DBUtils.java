/*
 * Opens JDBC connections to Oracle, SQL Server, MySQL and PostgreSQL, runs Oracle RDS queries that
 * list a backup directory, upload files to S3 and find the newest spfile backup, and rewrites
 * restore configuration files in place. The pfile and postgresql.conf rewriters work the same way.
 * They read every line, strip trailing '#' comments and send each key=value line through a
 * replacement map, removing each entry once it is used. The leftover entries are appended and the
 * whole list is written back over the same file. Other static helpers parse text output (RDS
 * configuration logs, replica status, binary log listings, version strings) and compare dotted
 * versions numerically.
 */
package com.valnetra.gi_agent.utils;

import com.valnetra.gi_agent.enums.Constants;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.DatabaseConfiguration;
import com.valnetra.gi_agent.model.OracleRDSParameters;
import com.valnetra.gi_agent.model.rds.RdsConfiguration;
import com.valnetra.gi_agent.model.representation.AdvancedParam;
import com.valnetra.gi_agent.model.representation.SpecialParameters;
import com.valnetra.gi_agent.model.representation.StringParameters;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.reflections.Reflections.log;

public class DBUtils {
    /**
     * Used by the SQL Server, MySQL and PostgreSQL openers; the Oracle openers and closeConnection
     * write through the statically imported log instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(DBUtils.class);
    /**
     * Takes the text after the last '/' of the piece handle, i.e. the bare file name, of the most
     * recently completed available ('A') backup piece holding an spfile. It runs only when the
     * database is not a container database.
     */
    private static final String SPFILE_QUERY = "SELECT SUBSTR(p.HANDLE,(INSTR(p.HANDLE,'/',-1,1)+1),length(p.HANDLE)) AS file_name FROM V$BACKUP_PIECE_DETAILS p, V$BACKUP_SPFILE_DETAILS s\n" +
            "WHERE s.BS_KEY = p.BS_KEY AND s.SET_STAMP = p.SET_STAMP AND p.STATUS='A'\n" +
            "  AND p.COMPLETION_TIME = (SELECT MAX(COMPLETION_TIME) FROM V$BACKUP_PIECE_DETAILS p, V$BACKUP_SPFILE_DETAILS s\n" +
            "                           WHERE s.BS_KEY = p.BS_KEY AND s.SET_STAMP = p.SET_STAMP AND p.STATUS='A')";
    /**
     * A MessageFormat pattern: each doubled quote becomes one quote and {0} becomes the directory
     * name. It lists that RDS directory, keeps names containing '-c-', sorts by mtime newest
     * first, and rownum < 2 returns at most one row.
     */
    private static final String SPFILE_MULTITENANT_QUERY = "SELECT filename FROM ( SELECT filename,mtime FROM TABLE(rdsadmin.rds_file_util.listdir(p_directory => ''{0}'')) WHERE filename LIKE ''%-c-%'' ORDER BY mtime DESC) WHERE rownum < 2";
    /**
     * The cdb column reads YES for a container database; isMultitenantConfiguration compares it
     * ignoring case.
     */
    private static final String IS_MULTITENANT_MODE_QUERY = "select cdb from v$database";
    /**
     * con_id 1 and 2 are the root and seed containers, so only pluggable databases are returned.
     */
    private static final String PDB_CONTAINERS_QUERY = "select NAME from v$pdbs where con_id > 2";
    /**
     * 5000 ms serves as the connect and socket timeout for MySQL and PostgreSQL, as the Oracle
     * read timeout, and, divided by 1000, as a 5-second SQL Server login timeout.
     */
    private static final int dbConnectionTimeoutMilliseconds = 5000;
    public static final String AWS_PASSWD_S3FS_PATH = "/etc/passwd-s3fs";
    public static final String DEFAULT_DB_RECOVERY_FILE_DEST_SIZE = "10G";
    public static final String DB_DATA_FOLDER = "DB";
    public static final String RDS_DUMMY_DB_NAME = "DUMMY";

    /**
     * Open connection with database
     *
     * @param dbConfiguration
     * @param connection      - if null, creates a new connection and return it, otherwise return the connection without handling it
     * @return open connection
     * @throws SQLException
     */
    public static Connection openLocalJdbcConnection(DatabaseConfiguration dbConfiguration,
                                                     Connection connection) throws SQLException {
        // A null connection means the caller has none yet, so one is opened and the caller owns
        // it; otherwise the given connection is handed back untouched.
        if (connection == null) {
            return openLocalJdbcConnection(dbConfiguration);
        } else {
            // does not close the connection
            return connection;
        }
    }

    /**
     * Builds the thin URL from the configuration through calculateLocalUrl and logs how long the
     * connect took. Auto-commit is turned off, so the caller must commit or roll back.
     */
    public static Connection openLocalJdbcConnection(final DatabaseConfiguration databaseConfiguration) throws SQLException {
        log.info("Connecting to " + databaseConfiguration.toString());
        Instant started = Instant.now();

        final String url = calculateLocalUrl(databaseConfiguration);

        final Properties props = new Properties();
        props.put("user", databaseConfiguration.getUsername());
        props.put("password", databaseConfiguration.getPassword());
        // The read timeout is passed as a string here, while openOracleJdbcConnection passes the
        // integer constant.
        props.put("oracle.jdbc.ReadTimeout", "10000000");

        Connection newConnection = DriverManager.getConnection(url, props);
        newConnection.setAutoCommit(false);
        Instant finished = Instant.now();
        log.info(MessageFormat.format("Connected in {0} sec", Utils.prettyDuration(started, finished)));
        return newConnection;
    }

    /**
     * Unlike the overload above, the URL comes from explicit arguments and is logged instead of
     * the configuration object.
     */
    public static Connection openOracleJdbcConnection(String host, int port, String serviceOrSid, String dbUser, String dbPassword) throws SQLException {
        final String url = calculateJdbcUrl(host, port, serviceOrSid);
        log.info("Connecting to " + url);
        Instant started = Instant.now();

        final Properties props = new Properties();
        props.put("user", dbUser);
        props.put("password", dbPassword);
        props.put("oracle.jdbc.ReadTimeout", dbConnectionTimeoutMilliseconds);

        Connection newConnection = DriverManager.getConnection(url, props);
        // Auto-commit is off, as in the other Oracle opener.
        newConnection.setAutoCommit(false);
        Instant finished = Instant.now();
        log.info(MessageFormat.format("Connected in {0} sec", Utils.prettyDuration(started, finished)));
        return newConnection;
    }

    public static Connection openConnectionToRdsMssql(String serverName, int port, String databaseName, String userName, String password) throws SQLException {
        Instant started = Instant.now();

        final Properties props = new Properties();
        props.put("serverName", serverName);
        props.put("databaseName", databaseName);
        props.put("portNumber", String.valueOf(port));
        props.put("userName", userName);
        props.put("password", password);
        props.put("encrypt", "false");
        // loginTimeout is set in seconds (5000 / 1000 = 5) and socketTimeout in milliseconds
        // (5000).
        props.put("loginTimeout", String.valueOf(dbConnectionTimeoutMilliseconds / 1000));
        props.put("socketTimeout", String.valueOf(dbConnectionTimeoutMilliseconds));

        // The driver is registered with DriverManager again on every call before connecting.
        DriverManager.registerDriver(new SQLServerDriver());
        Connection newConnection = DriverManager.getConnection("jdbc:sqlserver://", props);

        Instant finished = Instant.now();
        logger.info(MessageFormat.format("Connected in {0} sec", Utils.prettyDuration(started, finished)));
        return newConnection;
    }

    public static Connection openConnectionToRdsMySql(String clusterEndpoint, int port, String databaseName,
                                                      String userName, String password, boolean useSsl) throws SQLException {
        Instant started = Instant.now();

        final Properties props = new Properties();
        props.put("user", userName);
        props.put("password", password);
        props.put("serverTimezone", "UTC");
        props.put("allowPublicKeyRetrieval", "true");
        // With SSL on, the TLS protocol is pinned to TLSv1.2; without it, SSL is switched off
        // explicitly.
        if (useSsl) {
            props.put("useSSL", "true");
            props.put("enabledTLSProtocols", "TLSv1.2");
        } else {
            props.put("useSSL", "false");
        }
        props.put("connectTimeout", String.valueOf(dbConnectionTimeoutMilliseconds));
        props.put("socketTimeout", String.valueOf(dbConnectionTimeoutMilliseconds));

        final String url = String.format("jdbc:mysql://%s:%d/%s", clusterEndpoint, port, databaseName);

        DriverManager.registerDriver(new com.mysql.cj.jdbc.Driver());
        Connection newConnection = DriverManager.getConnection(url, props);
        newConnection.setAutoCommit(false);

        Instant finished = Instant.now();
        logger.info(MessageFormat.format("Connected to MySQL RDS Aurora in {0} sec", Utils.prettyDuration(started, finished)));
        return newConnection;
    }

    public static Connection openConnectionToPostgres(String host, int port, String dbName,
                                                      String dbUser, String dbPassword) throws SQLException {
        Instant started = Instant.now();

        final Properties props = new Properties();
        props.put("user", dbUser);
        props.put("password", dbPassword);
        props.put("connectTimeout", String.valueOf(dbConnectionTimeoutMilliseconds));
        props.put("socketTimeout", String.valueOf(dbConnectionTimeoutMilliseconds));

        final String url = String.format("jdbc:postgresql://%s:%d/%s", host, port, dbName);

        // The driver is registered on every call before DriverManager looks up the URL.
        DriverManager.registerDriver(new org.postgresql.Driver());
        Connection newConnection = DriverManager.getConnection(url, props);
        newConnection.setAutoCommit(false);

        Instant finished = Instant.now();
        logger.info(MessageFormat.format("Connected to PostrgesDb a in {0} sec", Utils.prettyDuration(started, finished)));
        return newConnection;
    }

    /**
     * Null is ignored and a failing close is only logged, so callers can use this in cleanup paths
     * without extra handling.
     */
    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                log.warn("Could not close connection to database", e);
            }
        }
    }

    static String calculateLocalUrl(DatabaseConfiguration databaseConfiguration) {
        return MessageFormat.format("jdbc:oracle:thin:@{0}:{1,number,#}{2}{3}",
                StringUtils.isBlank(databaseConfiguration.getHost()) ? "0.0.0.0" : databaseConfiguration.getHost(),
                databaseConfiguration.getPort(),
                databaseConfiguration.getService() != null ? "/" : ":",
                databaseConfiguration.getService() != null ? databaseConfiguration.getService() : databaseConfiguration.getSid());
    }

    /**
     * Any non-null argument gets the service separator '/'; the SID form ":" is used only for
     * null.
     */
    static String calculateJdbcUrl(String host, int port, String serviceOrSid) {
        return MessageFormat.format("jdbc:oracle:thin:@{0}:{1,number,#}{2}{3}",
                host,
                port,
                serviceOrSid != null ? "/" : ":",
                serviceOrSid);
    }

    /**
     * Lists the configured backup directory newest first. The caller owns the returned ResultSet
     * and the statement.
     */
    public static ResultSet checkPumpDirectoryQuery(Statement statement, Configuration configuration) throws SQLException {
        return statement.executeQuery(
                MessageFormat.format("select * from table(RDSADMIN.RDS_FILE_UTIL.LISTDIR(''{0}'')) order by mtime desc",
                        escapeSqlLiteral(configuration.getAwsParameters().getBackupDirectoryName()))
        );
    }

    /**
     * Doubling each single quote lets the value sit inside a quoted SQL literal. Null passes
     * through, and MessageFormat then prints it as "null".
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Uploads the whole backup directory under the bucket prefix, which gets a trailing '/'. The
     * single row's TASK_ID column identifies the RDS task.
     */
    public static ResultSet transferAllFilesToS3Query(Statement statement, Configuration configuration) throws SQLException {
        return statement.executeQuery(
                MessageFormat.format("SELECT rdsadmin.rdsadmin_s3_tasks.upload_to_s3(\n" +
                                "p_bucket_name    =>  ''{0}'',\n" +
                                "p_s3_prefix      =>  ''{1}/'',\n" +
                                "p_directory_name =>  ''{2}'')\n" +
                                "AS TASK_ID FROM DUAL",
                        escapeSqlLiteral(configuration.getAwsParameters().getS3BucketName()),
                        escapeSqlLiteral(configuration.getAwsParameters().getS3BucketPrefix()),
                        escapeSqlLiteral(configuration.getAwsParameters().getBackupDirectoryName()))
        );
    }

    /**
     * Same as the upload above, but the file name is also passed as p_prefix to narrow which files
     * of the directory are sent.
     */
    public static ResultSet transferFileToS3Query(Statement statement, Configuration configuration, String filename) throws SQLException {
        return statement.executeQuery(
                MessageFormat.format("SELECT rdsadmin.rdsadmin_s3_tasks.upload_to_s3(\n" +
                                "p_bucket_name    =>  ''{0}'',\n" +
                                "p_s3_prefix      =>  ''{1}/'',\n" +
                                "p_prefix      =>  ''{2}'',\n" +
                                "p_directory_name =>  ''{3}'')\n" +
                                "AS TASK_ID FROM DUAL",
                        escapeSqlLiteral(configuration.getAwsParameters().getS3BucketName()),
                        escapeSqlLiteral(configuration.getAwsParameters().getS3BucketPrefix()),
                        escapeSqlLiteral(filename),
                        escapeSqlLiteral(configuration.getAwsParameters().getBackupDirectoryName()))
        );
    }

    /**
     * The multitenant check runs its own query on the same statement and closes that result before
     * the spfile query runs. The directory name is upper-cased only on the multitenant path.
     */
    public static ResultSet getSpfileNameQuery(Statement statement, Configuration configuration) throws SQLException {
        if (isMultitenantConfiguration(statement)) {
            return statement.executeQuery(
                    MessageFormat.format(SPFILE_MULTITENANT_QUERY, escapeSqlLiteral(configuration.getAwsParameters().getBackupDirectoryName().toUpperCase()))
            );
        } else {
            return statement.executeQuery(SPFILE_QUERY);
        }
    }

    /**
     * No row counts as not multitenant; a row whose value is anything but YES, ignoring case, also
     * gives false.
     */
    public static boolean isMultitenantConfiguration(Statement statement) throws SQLException {
        try (ResultSet rs = statement.executeQuery(IS_MULTITENANT_MODE_QUERY)) {
            return rs.next() && rs.getString(1).equalsIgnoreCase("YES");
        }
    }

    /**
     * Opens a short-lived connection from the RDS parameters, with the service name used as
     * service-or-SID; try-with-resources closes it and the statement.
     */
    public static boolean isMultitenantConfiguration(Configuration configuration) throws SQLException {
        OracleRDSParameters oracleRdsParameters = configuration.getOracleRdsParameters();
        try (Connection connection = DBUtils.openOracleJdbcConnection(oracleRdsParameters.getHostname(), oracleRdsParameters.getPort(), oracleRdsParameters.getServiceName(), oracleRdsParameters.getUser(), oracleRdsParameters.getPassword());
             Statement statement = connection.createStatement()) {
            return isMultitenantConfiguration(statement);
        }
    }

    public static ResultSet getPdbContainerNamesQuery(Statement statement) throws SQLException {
        return statement.executeQuery(PDB_CONTAINERS_QUERY);
    }

    /**
     * Rewrites the pfile for the restored database:
     * - audit_file_dest, db_create_file_dest, db_create_online_log_dest_1, db_recovery_file_dest
     * and diagnostic_dest point to the mount target
     * - db_unique_name and instance_name are set to the configured SID
     * - control_files are moved to the mount target with a counter appended to each file name
     * - db_recovery_file_dest_size is kept if valid, otherwise 'db_recovery_file_dest_size=10G' is added
     * - all log_archive_dest_N lines are removed and log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST' is added
     * - dg_broker_config_file1, dg_broker_config_file2, fal_server, fal_client, log_archive_config,
     * spfile, local_listener, db_flash_cache_file and pdb_lockdown are removed
     * - instance specific and hidden ('.__') parameters are removed
     * - 'dg_broker_start=FALSE' is added
     * - optional advanced parameters are applied
     *
     * @param oraclePFilePath
     * @param configuration
     * @param originalDbSid
     * @throws AgentException
     */
    public static void replaceRdsPfileValues(String oraclePFilePath, Configuration configuration, String originalDbSid) throws AgentException {
        // Keys listed here have their lines dropped; replaceMap maps a key to the full line that
        // replaces it, or that is appended if the file lacks the key.
        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        // With target "/mnt/t" and SID "ORCL" this yields
        // *.audit_file_dest='/mnt/t/DB/admin/ORCL/adump'; the doubled quotes in the pattern become
        // single quotes.
        replaceMap.put("*.audit_file_dest", MessageFormat.format("*.audit_file_dest=''{0}/{1}/admin/{2}/adump''", configuration.getMountConfiguration().getTarget(), DB_DATA_FOLDER, originalDbSid));
        replaceMap.put("*.db_create_file_dest", MessageFormat.format("*.db_create_file_dest=''{0}/{1}/FRA''", configuration.getMountConfiguration().getTarget(), DB_DATA_FOLDER));
        replaceMap.put("*.db_create_online_log_dest_1", MessageFormat.format("*.db_create_online_log_dest_1=''{0}/{1}''", configuration.getMountConfiguration().getTarget(), DB_DATA_FOLDER));
        replaceMap.put("*.diagnostic_dest", MessageFormat.format("*.diagnostic_dest=''{0}''", configuration.getMountConfiguration().getTarget()));
        replaceMap.put("*.db_unique_name", MessageFormat.format("*.db_unique_name=''{0}''", configuration.getDatabaseConfiguration().getDbSid()));
        replaceMap.put("*.instance_name", MessageFormat.format("*.instance_name=''{0}''", configuration.getDatabaseConfiguration().getDbSid()));
        replaceMap.put("*.db_recovery_file_dest", MessageFormat.format("*.db_recovery_file_dest=''{0}/{1}/FRA''", configuration.getMountConfiguration().getTarget(), DB_DATA_FOLDER));
        // The file's own log_archive_dest_10 line is dropped by the log_archive_dest_N rule below,
        // so this entry always survives to the end and is appended.
        replaceMap.put("*.log_archive_dest_10", "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.dg_broker_start", "*.dg_broker_start=FALSE");
        removeKeysList.add("*.dg_broker_config_file1");
        removeKeysList.add("*.dg_broker_config_file2");
        removeKeysList.add("*.fal_server");
        removeKeysList.add("*.fal_client");
        removeKeysList.add("*.log_archive_config");
        removeKeysList.add("*.spfile");
        removeKeysList.add("*.local_listener");
        removeKeysList.add("*.db_flash_cache_file");
        removeKeysList.add("*.pdb_lockdown");

        // Runs after the defaults, so an advanced parameter with the same key replaces the default
        // line, and "remove" values add to the removal list.
        addOracleOptionalParameters(configuration, replaceMap, removeKeysList);

        boolean addDefaultDbRecoveryFileDestSize = true;
        List<String> lines = new ArrayList<>();
        File pFile = new File(oraclePFilePath);
        // save pfile file content without needed parameters
        try (FileReader fr = new FileReader(pFile);
             BufferedReader br = new BufferedReader(fr)) {
            String line;
            // At end of file readLine returns null, which removeCommentFromTail passes through, so
            // the loop ends. Everything after the first '#' is cut, even inside a quoted value.
            while ((line = removeCommentFromTail(br.readLine())) != null) {
                // Lines without '=' give one element and are kept unchanged; the key is always the
                // text before the first '='.
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();
                    // The order of these checks matters: removal rules come before replacement, so
                    // a key that is both removed and in replaceMap loses its original line, yet
                    // its replaceMap entry is still appended later.
                    if (key.matches("(?i)\\*\\.log_archive_dest_\\d+")) {
                        line = "";
                    } else if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (line.contains(".__")) {
                        line = "";
                    } else if (!key.startsWith("*.")) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) { // check if line should be replaced
                        // Removing the entry stops it from being appended again at the end; a
                        // later line with the same key no longer matches and falls to the branches
                        // below.
                        line = replaceMap.remove(key);
                    } else { // make additional value modification
                        if (line.startsWith("*.control_files=")) {
                            // control_files paths are moved under the mount target with a counter
                            // added to each file name.
                            line = changePathForMultipleFilesInParameterValue(line, configuration.getMountConfiguration().getTarget(), true);
                        } else if (line.startsWith("*.db_recovery_file_dest_size=")) {
                            // A valid size keeps the original line and suppresses the 10G default;
                            // an invalid one is dropped so the default takes its place.
                            if (isValidDbRecoveryFileDestSize(line)) {
                                addDefaultDbRecoveryFileDestSize = false;
                            } else {
                                line = "";
                            }
                        } else if (line.startsWith("*.db_name")) {
                            // The line is rewritten, in upper case, only when the existing name
                            // equals the SID ignoring case; a different name keeps the original
                            // line.
                            String oldValue = split[1].replaceAll("'", "").trim();
                            String newValue = configuration.getDatabaseConfiguration().getDbSid().toUpperCase().trim();
                            if (oldValue.equalsIgnoreCase(newValue)) {
                                line = MessageFormat.format("*.db_name=''{0}''", newValue);
                            }
                        }
                    }
                }
                // add line
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
            // add default add value parameter 'db_recovery_file_dest_size=10G', if it is not valid in pfile
            if (addDefaultDbRecoveryFileDestSize) {
                replaceMap.put("*.db_recovery_file_dest_size", MessageFormat.format("*.db_recovery_file_dest_size={0}", DEFAULT_DB_RECOVERY_FILE_DEST_SIZE));
            }
            // add rest parameter from modified lines map
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read pfile content: ''{0}''. Errors: ''{1}''", oraclePFilePath, ex.getMessage()));
        }
        // save pfile file
        try (FileWriter fw = new FileWriter(pFile); BufferedWriter out = new BufferedWriter(fw)) {
            for (String s : lines) {
                out.write(s);
                out.newLine();
            }
            out.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write pfile content: ''{0}''. Errors: ''{1}''", oraclePFilePath, ex.getMessage()));
        }
    }

    /**
     * replacePgNativePostgresqlValues - method to prepare postgresql.conf file for restore
     * It is a very specific replace method. It could work only with specific postgresql.conf file
     *
     * @param postgresqlFilePath postgresql.conf file
     * @param archivesPath       path to the archived WAL files
     * @param configuration
     */
    public static void replacePgNativePostgresqlValues(String postgresqlFilePath, String archivesPath, Configuration configuration) throws AgentException {
        // Same read, replace, append and write pattern as the pfile rewrite, without removal
        // rules.
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("listen_addresses", "listen_addresses = '127.0.0.1'");
        // The #-style number pattern keeps port 5432 from being written as "5,432".
        replaceMap.put("port", MessageFormat.format("port = {0,number,#}", configuration.getPgNativeBackupParameters().getStagingDbParameters().getPort()));
        // {0} appears twice and both are filled; %f and %p stay literal for PostgreSQL. With "/a"
        // the line becomes archive_command ='test ! -f /a/%f && cp %p /a/%f'.
        replaceMap.put("archive_command", MessageFormat.format("archive_command =''test ! -f {0}/%f && cp %p {0}/%f''", archivesPath));
        replaceMap.put("restore_command", MessageFormat.format("restore_command =''cp {0}/%f \"%p\"''", archivesPath));
        replaceMap.put("logging_collector", "logging_collector = on");
        replaceMap.put("log_directory", "log_directory = 'log'");
        replaceMap.put("log_filename", "log_filename = 'postgresql.log'");

        List<String> lines = new ArrayList<>();
        File configFile = new File(postgresqlFilePath);
        // save configFile file content without needed parameters
        try (FileReader fr = new FileReader(configFile)) {
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                // Commented-out settings such as "#port = 5432" become empty and are dropped, so
                // keys found only in comments end up appended from the map.
                while ((line = removeCommentFromTail(br.readLine())) != null) {
                    String[] split = line.split("=");
                    if (split.length >= 2) {
                        String key = split[0].trim();
                        if (replaceMap.containsKey(key)) { // check if line should be replaced
                            line = replaceMap.remove(key);
                        }
                    }
                    // add line
                    if (StringUtils.isNotBlank(line)) {
                        lines.add(line);
                    }
                }
                // add rest parameter from modified lines map
                lines.addAll(replaceMap.values());
            }
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read config content: ''{0}''. Errors: ''{1}''", postgresqlFilePath, ex.getMessage()));
        }
        // save configFile file
        try (FileWriter fw = new FileWriter(configFile)) {
            try (BufferedWriter out = new BufferedWriter(fw)) {
                for (String s : lines) {
                    out.write(s);
                    out.newLine();
                }
                out.flush();
            }
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write config content: ''{0}''. Errors: ''{1}''", postgresqlFilePath, ex.getMessage()));
        }
    }

    /**
     * Writes a "[mysqld]" section header and then one "key\t= value" line per entry in map order,
     * overwriting any existing file. Parent directories are created first.
     */
    public static void writeMapToPropertiesFile(final Map<String, String> properties, final String filePath) throws IOException {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        file.createNewFile();
        FileWriter writer = new FileWriter(file);
        try {
            writer.write("[mysqld]\n");
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                writer.write(entry.getKey() + "\t= " + entry.getValue() + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * For every advanced parameter that is not a special parameter:
     * + value is 'remove', the key is added to removeKeysList
     * + otherwise the key is added or modified in replaceMap
     *
     * @param configuration
     * @param replaceMap
     * @param removeKeysList
     */
    private static void addOracleOptionalParameters(final Configuration configuration,
                                                    Map<String, String> replaceMap, List<String> removeKeysList) {
        // Special parameters are skipped entirely; names in the string list get a quoted value.
        List<String> excludeParameters = Arrays.stream(SpecialParameters.values()).map(Enum::name).collect(Collectors.toList());
        List<String> stringParameters = Arrays.stream(StringParameters.values()).map(Enum::name).collect(Collectors.toList());
        configuration.getGiStatus().addLogMessage("Exclude following parameters: " + StringUtils.join(excludeParameters, ", "), "DEBUG");
        List<AdvancedParam> advancedParams = configuration.getAdvancedParams().stream()
                .filter(advancedParam ->
                        !excludeParameters.contains(advancedParam.getName())
                ).collect(Collectors.toList());
        if (!advancedParams.isEmpty()) {
            for (AdvancedParam advancedParam : advancedParams) {
                // The value "remove" matches ignoring case and turns the parameter into a
                // "*."-prefixed removal key instead of a replacement.
                if ("remove".equalsIgnoreCase(advancedParam.getValue())) {
                    String keyToRemove = MessageFormat.format("*.{0}", advancedParam.getName());
                    removeKeysList.add(keyToRemove);
                    configuration.getGiStatus()
                            .addLogMessage(MessageFormat.format("Value of the special parameter ''{0}'' set as 'null', it  will be removed from pfile parameters during parsing.", keyToRemove), "DEBUG");
                } else {
                    // For name N and value V, string parameters give *.N='V' and the rest give
                    // *.N=V; put overwrites any default for the same key.
                    if (stringParameters.contains(advancedParam.getName())) {
                        replaceMap.put(MessageFormat.format("*.{0}", advancedParam.getName()), MessageFormat.format("*.{0}=''{1}''", advancedParam.getName(), advancedParam.getValue()));
                    } else {
                        replaceMap.put(MessageFormat.format("*.{0}", advancedParam.getName()), MessageFormat.format("*.{0}={1}", advancedParam.getName(), advancedParam.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Cuts at the first '#'. Null or blank lines are returned unchanged, which the read loops rely
     * on to detect the end of the file.
     */
    private static String removeCommentFromTail(String line) {
        if (StringUtils.isNotBlank(line) && line.contains("#")) {
            return line.substring(0, line.indexOf("#"));
        }
        return line;
    }

    /**
     * All quotes are stripped and the value is split on ','; each path keeps only its last '/'
     * segment. For example *.control_files='/u1/c1.ctl','/u2/c2.ctl' with target "/m" becomes
     * *.control_files='/m/DB/c1.ctl_1','/m/DB/c2.ctl_2'.
     */
    private static String changePathForMultipleFilesInParameterValue(String wholeParameterLine, String newPathPrefix, boolean addCounterToResultFilename) {
        String[] parameterLineSplit = wholeParameterLine.replaceAll("'", "").split("=");
        String parameterName = parameterLineSplit[0];
        String parameterValue = parameterLineSplit[1];
        String[] parameterFilesSplit = parameterValue.split(",");
        for (int i = 0; i < parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");
            // An entry that is empty or only slashes splits to no parts and is left as it is.
            if (oldPathSplitByParts.length > 0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1];
                if (addCounterToResultFilename) {
                    // The counter is 1-based and follows each file's position in the list.
                    oldFileName = MessageFormat.format("{0}_{1,number,#}", oldFileName, i+1);
                }
                parameterFilesSplit[i] = MessageFormat.format("''{0}/{1}/{2}''", newPathPrefix, DB_DATA_FOLDER, oldFileName);
            }
        }
        return MessageFormat.format("{0}={1}", parameterName, StringUtils.join(parameterFilesSplit, ","));
    }

    /**
     * Valid means exactly one '=', a value starting with a digit, and digits and dots that are not
     * all zeros. "=20G" passes, "=0G" fails on the all-zero rule, and "=G" fails for lacking a
     * leading digit.
     */
    private static boolean isValidDbRecoveryFileDestSize(String line) {
        String lineSplit[] = line.split("=");
        return lineSplit.length == 2
                && StringUtils.isNotBlank(lineSplit[1])
                && lineSplit[1].trim().matches("\\d.*")
                && !lineSplit[1].replaceAll("[^\\d.]", "").trim().matches("0+");
    }

    /**
     * Lines are read in fixed triples of NAME:, VALUE: and DESCRIPTION:, with each prefix cut by
     * length and not checked. A list whose size is not a multiple of 3, or a VALUE that is not a
     * long, throws.
     */
    public static List<RdsConfiguration> parseRdsConfigurationLogLines(List<String> logLines) {
        List<RdsConfiguration> result = new ArrayList<>();
        for (int i = 0; i < logLines.size(); i += 3) {
            String name = logLines.get(i).substring("NAME:".length()).trim();
            long value = Long.parseLong(logLines.get(i + 1).substring("VALUE:".length()).trim());
            String description = logLines.get(i + 2).substring("DESCRIPTION:".length()).trim();
            RdsConfiguration rdsConfig = new RdsConfiguration(name, value, description);
            result.add(rdsConfig);
        }
        return result;
    }

    /**
     * Each line splits at its first colon, so values may contain colons. Lines without a colon or
     * ending in one are skipped, and a repeated key keeps its last value.
     */
    public static Map<String, String> parseSlaveStatuses(final String rawOutput) {
        Map<String, String> result = new HashMap<>();
        String[] lines = rawOutput.split("\\R");
        for (String line : lines) {
            int colonIndex = line.indexOf(":");
            if (colonIndex > -1 && colonIndex < line.length() - 1) {
                String key = line.substring(0, colonIndex).trim();
                String value = line.substring(colonIndex + 1).trim();
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Only non-empty lines with exactly three tab-separated columns count; the first column is
     * collected and every other shape is ignored.
     */
    public static List<String> parseBinaryLogFilenames(final String mysqlOutput) {
        List<String> result = new ArrayList<>();
        try (Scanner scanner = new Scanner(mysqlOutput)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                if (!line.isEmpty()) {
                    String[] parts = line.split("\\t");
                    if (parts.length == 3) {
                        result.add(parts[0]);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans from the last line upward and returns group 1 of the first match, or null when no line
     * matches.
     */
    public static String parseDbVersionFromLastLine(String dbVersionOutput) {
        String[] lines = dbVersionOutput.split("\\r?\\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            Matcher matcher = Constants.ABSTRACT_VERSION_WITH_SUFFIX_PATTERN.matcher(line);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Compares dot-separated parts numerically and treats missing parts as 0, so "1.10" > "1.9"
     * and "1.0" equals "1". The result follows Integer.compare; blank input or a non-numeric part
     * throws IllegalArgumentException.
     */
    public static int compareVersions(final String version1, final String version2) {
        if (StringUtils.isBlank(version1) || StringUtils.isBlank(version2)) {
            throw new IllegalArgumentException("Version strings must not be blank");
        }
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLength; i++) {
            int v1 = i < parts1.length ? parsePart(parts1[i]) : 0;
            int v2 = i < parts2.length ? parsePart(parts2[i]) : 0;
            if (v1 != v2) {
                return Integer.compare(v1, v2);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            // A part such as "3a" is not a number and is reported through
            // IllegalArgumentException.
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version component: " + part);
        }
    }
}
