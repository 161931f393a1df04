/*
 * Builds the shell command lines, as single strings or argument lists, that the agent runs for
 * mounts, file and process work, and Oracle, PostgreSQL, MySQL and SQL Server client calls. Most
 * builders first call checkOperationSystemAndThrowException, so they only return a command on a
 * Unix-like OS. They then choose the AIX or the other Unix form from SystemUtils. Some builders
 * are meant to be nested: quoteForBashExecuteAsUser and selectDbUniqueNameCommand produce text
 * that only reads correctly inside the single quotes that buildBashExecuteAsUser or
 * buildSqlPlusCommand put around it. MessageFormat patterns here write '' for one literal quote
 * and {n,number,#} so that numbers print without grouping separators.
 */
package com.valnetra.gi_agent.utils;

import com.valnetra.gi_agent.enums.VolumeType;
import com.valnetra.gi_agent.exceptions.AgentException;
import com.valnetra.gi_agent.model.Configuration;
import com.valnetra.gi_agent.model.DatabaseConfiguration;
import com.valnetra.gi_agent.model.MysqlXtraBackupParameters;
import com.valnetra.gi_agent.model.PgStagingDbParameters;
import com.valnetra.gi_agent.model.WalletConfiguration;
import com.valnetra.gi_agent.model.representation.DbVersionRequest;
import com.valnetra.gi_agent.model.representation.MountConfiguration;
import com.valnetra.gi_agent.model.representation.OraclePdb;
import com.valnetra.gi_agent.model.representation.OracleVariables;
import com.valnetra.gi_agent.services.FileSystemService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class GenericCommandBuilder {

    /**
     * SQL*Plus statements that mount the instance and shut it down immediately, kept as plain text
     * for callers to send.
     */
    public static String START_DB_COMMAND = "STARTUP MOUNT";
    public static String SHUTDOWN_DB_COMMAND = "SHUTDOWN IMMEDIATE";

    /**
     * The leading space lets the value be appended straight after the previous argument.
     * mysqlSslCliArgs and mysqlShellSslArgs return it or an empty string.
     */
    public static final String MYSQL_SSL_CLI_ARGS = " --ssl-mode=REQUIRED --tls-version=\"TLSv1.2\"";
    public static final String MYSQL_SHELL_SSL_ARGS = " --ssl-mode=REQUIRED --tls-version=\"TLSv1.2\"";

    /**
     * Returns one list element per argument, so the path is not split by a shell when the list is
     * run as an argument vector. buildCreateDirectoryPlainCommand returns the same command as one
     * string.
     */
    public static List<String> buildCreateDirectoryCommand(String path) throws Exception {
        checkOperationSystemAndThrowException();
        return Arrays.asList("mkdir", "-p" , path);
    }

    public static String buildCreateDirectoryPlainCommand(String path) throws Exception {
        checkOperationSystemAndThrowException();
        return MessageFormat.format("mkdir -p {0}", path);
    }

    public static String buildMountCommand(MountConfiguration mountConfiguration, boolean isClusterDB,VolumeType volumeType) throws AgentException {
        checkOperationSystemAndThrowException();
        if (StringUtils.isNotBlank(mountConfiguration.getMountOpt())) {
            // Non-blank caller options replace every built-in option set, and the placeholders
            // reorder the output to options, source, target. For example, options "-o ro", source
            // h:/x and target /mnt give "mount -o ro h:/x /mnt ".
            return MessageFormat.format("mount {2} {0} {1} ", mountConfiguration.buildSource(), mountConfiguration.getTarget(), mountConfiguration.getMountOpt());
        } else if (isClusterDB) {
            // The '#' pattern keeps numbers free of grouping. Without it, 32768 could print as
            // "32,768" under the default locale.
            return MessageFormat.format("mount -t nfs -o rw,bg,hard,nointr,rsize={2,number,#},wsize={3,number,#},timeo={4,number,#},actimeo={5,number,#} {0} {1}",
                    mountConfiguration.buildSource(), mountConfiguration.getTarget(), 32768, 32768,  FileSystemService.MOUNT_TIMEOUT, 0);
        } else {
            // Without caller options or a cluster flag, the OS is checked first and then the
            // volume type. MYSQL_GI_XTRA_BACKUP gets the same option set on AIX and on other Unix
            // systems.
            if(SystemUtils.IS_OS_AIX){
                if(volumeType==VolumeType.MYSQL_GI_XTRA_BACKUP){
                    return MessageFormat.format("mount -t nfs -o hard,intr,rw,sync,bg {0} {1}",
                            mountConfiguration.buildSource(), mountConfiguration.getTarget());
                }else{
                    return MessageFormat.format("mount -V nfs -o rw,bg,hard,vers=3,proto=tcp,timeo={2,number,#},rsize=262144,wsize=262144 {0} {1} ",
                            mountConfiguration.buildSource(), mountConfiguration.getTarget(), FileSystemService.MOUNT_TIMEOUT);
                }
            }else{
                if(volumeType==VolumeType.MYSQL_GI_XTRA_BACKUP){
                    return MessageFormat.format("mount -t nfs -o hard,intr,rw,sync,bg {0} {1}",
                            mountConfiguration.buildSource(), mountConfiguration.getTarget());
                }else{
                    return MessageFormat.format("mount -t nfs -o rw,bg,hard,nointr,rsize=32768,wsize=32768,tcp,vers=3,timeo={2,number,#},nolock {0} {1} ",
                            mountConfiguration.buildSource(), mountConfiguration.getTarget(), FileSystemService.MOUNT_TIMEOUT);
                }
            }

        }
    }

    /**
     * No throws clause is declared, yet the check can throw AgentException, so that exception
     * propagates unchecked. AIX gets a plain umount; other systems force a lazy unmount.
     */
    public static List<String> buildUnmountCommand(String target) {
        checkOperationSystemAndThrowException();
        if(SystemUtils.IS_OS_AIX){
            return Arrays.asList("umount" , target);
        }else{
            return Arrays.asList("umount", "-lf", target);
        }
    }

    public static List<String> buildAllMountedFilesystems() throws Exception {
        checkOperationSystemAndThrowException();
        if (SystemUtils.IS_OS_AIX) {
            return Collections.singletonList("mount");
        } else {
            return Arrays.asList("mount", "-l");
        }
    }

    public static String buildBashExecuteAsUser(String osUser, String bashCommand) throws AgentException {
        checkOperationSystemAndThrowException();
        if (SystemUtils.IS_OS_AIX) {
            // In the pattern, '' becomes one quote, so bashCommand is wrapped in single quotes.
            // Any quote inside it must be escaped first, as quoteForBashExecuteAsUser does. su -
            // starts a login shell, while sudo -E keeps the caller's environment.
            return MessageFormat.format("su - {0} -c  ''{1}''", osUser, bashCommand);
        } else {
            return MessageFormat.format("sudo -Eu {0} bash -c  ''{1}''", osUser, bashCommand);
        }
    }

    /**
     * Quotes a value for a command that buildBashExecuteAsUser wraps in '...': single quotes for
     * the inner shell, each closed and reopened for the outer one, so the value arrives as one word
     * with nothing expanded.
     */
    public static String quoteForBashExecuteAsUser(String value) {
        // Worked case: "ab" first becomes 'ab', then each quote becomes '\'' to give '\''ab'\''.
        // Inside the outer quotes, the inner shell therefore sees 'ab'.
        return ("'" + value.replace("'", "'\\''") + "'").replace("'", "'\\''");
    }

    /**
     * bashCommand is inserted with no quoting, so the caller supplies any quoting it needs. sudo
     * -i runs it through the target user's login shell. The OS check is written inline but gives
     * the same message.
     */
    public static String buildBashExecuteAsUserWithEnv(String osUser, String bashCommand) throws AgentException {
        String command;
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                command = MessageFormat.format("su - {0} -c {1}", osUser, bashCommand);
            } else {
                command = MessageFormat.format("sudo -i -u {0} {1}", osUser, bashCommand);
            }
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        return command;
    }

    public static List<String> buildBashCommandsExecuteAsUser(String osUser, String bashCommand) throws AgentException {
        checkOperationSystemAndThrowException();
        if (SystemUtils.IS_OS_AIX) {
            // bashCommand is a single list element, so unlike buildBashExecuteAsUser it needs no
            // wrapping quotes.
            return Arrays.asList("su", "-", osUser,"-c", bashCommand);
        } else {
            return Arrays.asList("sudo", "-Eu", osUser, "bash", "-c", bashCommand);
        }
    }

    /**
     * Rejects any OS that SystemUtils does not classify as Unix, and names the reported os.name in
     * the message.
     */
    private static void checkOperationSystemAndThrowException() throws AgentException {
        if (!SystemUtils.IS_OS_UNIX) {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildResetDirectoryPermissionsCommand(String directory, String permissions) throws AgentException {
        checkOperationSystemAndThrowException();
        return MessageFormat.format("chmod -R {0} {1}", permissions, directory);
    }

    public static String buildRmanScriptRunCommand(Configuration configuration, String scriptFileName, WalletConfiguration walletConfiguration) throws AgentException {
        checkOperationSystemAndThrowException();
        // Keeps only non-blank PDB names and wraps each one in single quotes. Names P1, blank and
        // P2 give 'P1','P2'. No PDB parameters, or only blank names, end as "NA".
        List<String> pdbNames = CollectionUtils.isEmpty(configuration.getOraclePdbParameters()) ? null :
                configuration.getOraclePdbParameters().stream().map(OraclePdb::getPdbName).filter(StringUtils::isNotBlank).map(s -> "'" + s + "'").collect(Collectors.toList());

        // The script receives eleven quoted positional arguments: parallel count, SID, DB home,
        // mount target, volume type, RMAN target, wallet path, compression flag, retention days,
        // wallet source and PDB list. Optional values become "NA", so the script always gets the
        // same arity.
        return MessageFormat.format("{0}/scripts/{1} \"{2}\" \"{3}\" \"{4}\" \"{0}\" \"{5}\" \"{6}\" \"{7}\" \"{8}\" \"{9}\" \"{10}\" \"{11}\"",
                configuration.getMountConfiguration().getTarget(),
                scriptFileName, configuration.getParallelProcessNo(), configuration.getDatabaseConfiguration().getDbSid(),
                configuration.getDatabaseConfiguration().getDbHomeDir(),
                configuration.getVolumeType(),
                getRmanTargetString(configuration),
                walletConfiguration != null ? walletConfiguration.getPath() : "NA",
                configuration.getDatabaseConfiguration().isCompression(),
                configuration.getOraclePitrParameters() != null ? configuration.getOraclePitrParameters().getRetentionDays() : "NA",
                walletConfiguration != null ? walletConfiguration.getSource() : "NA",
                CollectionUtils.isEmpty(pdbNames) ? "NA" : String.join(",", pdbNames.toArray(new CharSequence[0])));
    }

    public static String getRmanTargetString(Configuration configuration) {
        // A non-standby database gets "/", which connects through OS authentication. Only a
        // standby gets explicit SYS credentials.
        if (!VolumeType.isStandby(configuration)) {
            return "/";
        }
        DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
        String result = MessageFormat.format("{0}/{1}", "sys", databaseConfiguration.getPassword());
        // Password "pw" with alias ORCL gives "sys/pw@ORCL". A null or empty alias gives "sys/pw".
        if (!StringUtils.isEmpty(databaseConfiguration.getTnsAlias())) {
            result += "@" + databaseConfiguration.getTnsAlias();
        }
        return result;
    }

    public static String buildRemoveFileCommand(List<String> rmList) throws AgentException {
        checkOperationSystemAndThrowException();
        // Paths are joined with single spaces and not quoted, so a path containing spaces becomes
        // several operands. An empty list gives "rm -f " with no operand.
        return MessageFormat.format("rm -f {0}", StringUtils.join(rmList, " "));
    }

    public static String buildRemoveFilesOrDirectoriesCommand(List<String> rmList) throws AgentException {
        checkOperationSystemAndThrowException();
        return MessageFormat.format("rm -rf {0}", StringUtils.join(rmList, " "));
    }

    public static String buildOracleBashExecuteAsUserWithParams(OracleVariables oracleVariables, String command) throws AgentException {
        checkOperationSystemAndThrowException();
        if (SystemUtils.IS_OS_AIX) {
            // Builds ORACLE_HOME by concatenating base and home with no separator between them.
            // The exports and $PATH sit inside the single quotes, so they expand in the target
            // user's login shell.
            return MessageFormat.format("su - {3} -c ''export ORACLE_SID={0};export ORACLE_HOME={1}{2};export PATH={1}{2}/bin:$PATH;export LD_LIBRARY_PATH={1}{2}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH;{4}''", oracleVariables.getOracleSid(), oracleVariables.getOracleBase(), oracleVariables.getOracleHome(), oracleVariables.getOsUser(), command);
        } else {
            // Here the variables are sudo assignments outside the quotes, so $PATH and
            // $LD_LIBRARY_PATH expand in the calling shell, not in the target user's.
            return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2} PATH={1}{2}/bin:$PATH LD_LIBRARY_PATH={1}{2}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {3} bash -c  ''{4}''", oracleVariables.getOracleSid(), oracleVariables.getOracleBase(), oracleVariables.getOracleHome(), oracleVariables.getOsUser(), command);
        }
    }

    /**
     * Same command as the OracleVariables overload, taking the values directly; osUSer fills the
     * {3} slot.
     */
    public static String buildOracleBashExecuteAsUserWithParams(String osUSer, String oracleSid, String oracleBase, String oracleHome, String command) throws AgentException {
        checkOperationSystemAndThrowException();
        if (SystemUtils.IS_OS_AIX) {
            return MessageFormat.format("su - {3} -c ''export ORACLE_SID={0};export ORACLE_HOME={1}{2};export PATH={1}{2}/bin:$PATH;export LD_LIBRARY_PATH={1}{2}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH;{4}''", oracleSid, oracleBase, oracleHome, osUSer, command);
        } else {
            return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2} PATH={1}{2}/bin:$PATH LD_LIBRARY_PATH={1}{2}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {3} bash -c  ''{4}''", oracleSid, oracleBase, oracleHome, osUSer, command);
        }
    }

    public static String buildGetRmanProcessesCommand() throws AgentException {
        checkOperationSystemAndThrowException();
        // The final grep -v drops the grep process itself from the listing.
        return "ps -ef | grep rman | grep -v grep";
    }

    public static String buildKillProcessCommand(String pid) throws Exception{
        // The default signal is -9.
        return buildKillProcessCommand(pid, "-9");
    }

    public static String buildKillProcessCommand(String pid, String signal) throws Exception {
        checkOperationSystemAndThrowException();
        // A blank signal leaves the option out. Pid 123 with "-15" gives "kill -15 123"; with ""
        // it gives "kill 123".
        return "kill " + (StringUtils.isNotBlank(signal)? signal + " " : "") + pid;
    }

    public static String buildListsOfProcessesFromOpenFilesCommand(String directory) throws AgentException {
        checkOperationSystemAndThrowException();
        // With -t, lsof prints only the PIDs of processes holding files open under the directory,
        // one per line.
        return "lsof -t " + directory;
    }

    public static String buildProcessesIdByTcpPortCommand(int port) throws AgentException {
        checkOperationSystemAndThrowException();
        // Port 15432 prints as 15432, not 15,432, because of the '#' pattern.
        return MessageFormat.format("lsof -i tcp:{0,number,#} -t",port);
    }

    public static String getWalletLocationFromSqlnetOraFileContent() throws AgentException {
        checkOperationSystemAndThrowException();
        // $ORACLE_HOME is expanded by whichever shell runs this, so that shell must already have
        // it set.
        return "cat $ORACLE_HOME/network/admin/sqlnet.ora | grep '^ENCRYPTION_WALLET_LOCATION*'";
    }

    public static String selectDbUniqueNameCommand() {
        // After MessageFormat, the query reads CONCAT('\''===db_unique_name==='\'',
        // db_unique_name). Each '\'' closes and reopens an enclosing single-quoted shell string,
        // so SQL*Plus receives a quoted marker before the name. The marker lets callers find that
        // line in the output. set define off stops & substitution.
        return  MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "SELECT CONCAT(''\\''''{0}''\\'''', db_unique_name) from v\\$database;\n","===db_unique_name===");
    }

    public static String buildCreateFileCommand(String path, String content) throws AgentException {
        checkOperationSystemAndThrowException();
        // The content sits inside double quotes, so it must not contain an unescaped double quote,
        // and the shell still expands $ in it.
        return MessageFormat.format("echo \"{0}\" > {1}", content, path);
    }

    public static String buildSqlPlusCommand(DatabaseConfiguration databaseConfiguration, String sqlPlusCommand) throws AgentException {
        checkOperationSystemAndThrowException();
        if (SystemUtils.IS_OS_AIX) {
            // The SQL text is echoed, inside double quotes, into sqlplus connected as sysdba.
            // Because the whole command is single-quoted, the text must follow the same escaping
            // as selectDbUniqueNameCommand.
            return  MessageFormat.format("su - {2} -c ''export ORACLE_SID={0};export ORACLE_HOME={1};export PATH={1}/bin:$PATH;export LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH;echo \"{3}\" | {1}/bin/sqlplus / as sysdba''",
                    databaseConfiguration.getDbSid(), databaseConfiguration.getDbHomeDir(), databaseConfiguration.getOsUser(), sqlPlusCommand);
        } else {
            return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1} PATH={1}/bin:$PATH LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {2} bash -c  ''echo \"{3}\" | {1}/bin/sqlplus / as sysdba''",
                    databaseConfiguration.getDbSid(), databaseConfiguration.getDbHomeDir(), databaseConfiguration.getOsUser(), sqlPlusCommand);
        }
    }

    public static String buildPgHomeVersionCommand(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        checkOperationSystemAndThrowException();
        // Uses sudo on every Unix, AIX included, and appends /bin to the given home.
        return MessageFormat.format( "sudo -Eu {0} bash -c ''{1}/bin/psql -V''",  dbHomeVersionRequest.getOsUser(), dbHomeVersionRequest.getDbHome() );
    }

    public static String buildPgStagingVersionCommand(PgStagingDbParameters pgStagingDbParameters) throws AgentException {
        checkOperationSystemAndThrowException();
        return MessageFormat.format( "sudo -Eu {0} bash -c ''{1}/bin/postgres --version''",  pgStagingDbParameters.getOsUser(), pgStagingDbParameters.getSqlBinariesPath() );
    }

    public static String buildPostgresInlineSqlFullCommand(String dbHomeDir, int port, String dbUser, String dbPassword, String sqlText) throws Exception {
        // Uses localhost as the host.
        return buildPostgresInlineSqlFullCommand(dbHomeDir,"localhost",port,dbUser,dbPassword, sqlText);
    }

    public static String buildPostgresInlineSqlFullCommand(String dbHomeDir, String host, int port, String dbUser, String dbPassword, String sqlText) throws Exception {
        checkOperationSystemAndThrowException();
        // Credentials go into the connection string only when both user and password are
        // non-blank. Otherwise neither is sent.
        if ( StringUtils.isNotBlank(dbUser) && StringUtils.isNotBlank(dbPassword) ) {
            return MessageFormat.format( "{0}/bin/psql \"host={1} port={2,number,#} user={3} password={4}\" -t -c \"{5}\"", dbHomeDir, host, port, dbUser, dbPassword, sqlText );
        } else {
            return MessageFormat.format( "{0}/bin/psql \"host={1} port={2,number,#}\" -t -c \"{3}\"", dbHomeDir, host, port, sqlText );
        }
    }

    public static String buildMsSqlInlineSqlCommand(String sqlText, String instanceName) throws Exception {
        // The only builder that requires Windows; it emits a PowerShell Invoke-Sqlcmd call.
        if (SystemUtils.IS_OS_WINDOWS) {
            return MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"{1}\"\"",
                    instanceName, sqlText);
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String mysqlSslCliArgs(boolean useSsl) {
        return useSsl ? MYSQL_SSL_CLI_ARGS : "";
    }

    public static String mysqlShellSslArgs(boolean useSsl) {
        return useSsl ? MYSQL_SHELL_SSL_ARGS : "";
    }

    public static String buildMysqlHomeVersionCommand(MysqlXtraBackupParameters params, String sqlText) throws AgentException {
        // Runs whatever sqlText it is given through the mysql client, using the connection details
        // stored in the parameters.
        return buildMysqlExecuteSqlCommand(params.getMysqlBinariesPath(), params.getHost(), params.getPort(), params.getDbUser(), params.getPassword(), sqlText, params.isUseSsl());
    }

    private static String buildMysqlExecuteSqlCommand(String mysqlBinariesPath, String host, int port, String dbUser, String password, String sqlText, boolean useSsl) throws AgentException {
        checkOperationSystemAndThrowException();
        // No space follows -p, so the password attaches to the option. The '' pairs wrap it in
        // single quotes: "pw" gives " -p'pw'". A blank password adds nothing.
        String passwordLine = StringUtils.isBlank(password)? "" : MessageFormat.format(" -p''{0}''", password);
        // The binaries path is joined directly to "bin/", so it must end with a slash, unlike the
        // PostgreSQL home paths. -N -s suppress column names and table borders.
        return MessageFormat.format( "{0}bin/mysql -u {2}{3} --protocol=TCP --host={5} -P {1,number,#}{6} -N -s -e \"{4}\"",  mysqlBinariesPath, port, dbUser, passwordLine, sqlText, host, mysqlSslCliArgs(useSsl) );
    }

    public static String changeOwnerCommand(String owner, String group, String srcPath) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                // On AIX a blank group leaves the colon out. On other systems the colon is always
                // written, so a blank group gives "owner:".
                return MessageFormat.format("chown -R {0}{1} {2}",owner, StringUtils.isBlank(group)? "" : ":" + group, srcPath );
            } else {
                return MessageFormat.format("chown -R {0}:{1} {2}",owner, group, srcPath );
            }
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildCreateEmptyFileCommand(String path) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("touch {0}", path);
        }else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildGetOracleProcessesCommand() {
        // The AIX branch must come first because SystemUtils also counts AIX as Unix. pmon
        // processes mark running Oracle instances.
        if(SystemUtils.IS_OS_AIX){
            return "ps -eo args,pid | grep pmon | grep -v grep";
        } else if(SystemUtils.IS_OS_UNIX) {
            return "ps -A -o args:80,pid | grep pmon | grep -v grep";
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildGetMysqlXtrabackupProcessesCommand(String targetDir) {
        if(SystemUtils.IS_OS_AIX){
            return MessageFormat.format("ps -eo args,pid | grep xtrabackup | grep {0} | grep -v grep",targetDir);
        } else if(SystemUtils.IS_OS_UNIX) {
            // The wide args column keeps long xtrabackup command lines whole, so the later grep
            // for targetDir can still match.
            return MessageFormat.format("ps -A -o args:999,pid | grep xtrabackup | grep {0} | grep -v grep",targetDir);
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildGetOracleConfiguredInstanceCommand() {
        if(SystemUtils.IS_OS_UNIX) {
            // Returns a read of oratab, which lists the Oracle instances configured on the host.
            return "cat /etc/oratab";
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }


    public static String buildFindDirectoriesAndChangePermissionsCommand(String path) throws AgentException {
        if(SystemUtils.IS_OS_UNIX) {
            // Built by concatenation rather than MessageFormat, so {} reaches find unchanged. The
            // escaped \; ends -exec, and only directories are changed.
            return "find " + path + " -type d -exec chmod 750 {} \\;";
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildGetMysqlProcessesCommand(String mountPath) throws Exception {
        if(SystemUtils.IS_OS_UNIX) {
            // Filters mysqld lines by mount path and drops nohup wrapper lines.
            return "ps -ef | grep mysqld | grep " + mountPath + " | grep -v nohup";
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildGetGiProcessesByMountPathCommand(String mountPath, String processName) throws Exception {
        if(SystemUtils.IS_OS_UNIX) {
            // A blank process name filters by mount path alone.
            if (StringUtils.isBlank(processName)) {
                return "ps -ef | grep " + mountPath + " | grep -v grep";
            } else {
                return "ps -ef | grep " + mountPath + " | grep " + processName + " | grep -v grep";
            }
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    //PG SQL
    public static String buildPostgresInlineSqlCommand(String sqlText,String dbHomeDir, String host, int port, String password) {
        if (SystemUtils.IS_OS_UNIX) {
            if (StringUtils.isBlank(password)) {
                return MessageFormat.format("cd {0}/bin && {0}/bin/psql -h {1} -p {2,number,#}  -t -c \"{3}\"", dbHomeDir,host, port, sqlText);
            } else {
                // The password goes through quoteForBashExecuteAsUser, so this command only reads
                // correctly inside buildBashExecuteAsUser's single quotes. The command changes
                // into the bin directory before running psql.
                return MessageFormat.format("export PGPASSWORD={0} && cd {1}/bin && {1}/bin/psql -h {2} -p {3,number,#}  -t -c \"{4}\"", quoteForBashExecuteAsUser(password), dbHomeDir,host, port, sqlText);
            }
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

}
