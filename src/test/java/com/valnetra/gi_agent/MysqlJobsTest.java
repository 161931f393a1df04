/*
 * Runs the MySQL endpoints against the local server: size, version, connectivity, backup locking,
 * GI refresh, force stop and stop. createFixtures builds a test database, a privileged user and a
 * user with no grants. It also makes a private directory under /main_pool that holds the
 * xtrabackup stub and a copy of my.cnf. dropFixtures unmounts anything left under that directory,
 * deletes it and drops the SQL objects. The sql helper runs statements over JDBC for setup and
 * checks, and gi composes refresh bodies from xtraBackup and a mount configuration.
 */
package com.valnetra.gi_agent;

import static com.valnetra.gi_agent.AgentTestSupport.await;
import static com.valnetra.gi_agent.AgentTestSupport.call;
import static com.valnetra.gi_agent.AgentTestSupport.json;
import static com.valnetra.gi_agent.AgentTestSupport.message;
import static com.valnetra.gi_agent.AgentTestSupport.post;
import static com.valnetra.gi_agent.AgentTestSupport.sh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MySQL jobs against the local MariaDB (127.0.0.1:3306, root without password), with their own database and
 * users, XtraBackup played by stubs/xtrabackup over mariadb-backup and GI volumes mounted under /main_pool.
 */
class MysqlJobsTest {

    private static final String DB = "mysqljobs_test";
    private static final String USER = "mysqljobs";
    /**
     * The force-stop test also searches every process's arguments for this value, so it must never
     * reach a command line.
     */
    private static final String PASSWORD = "$%Mj-pass-7";
    private static final String WEAK_USER = "mysqljobs_weak";
    private static Path base;

    @BeforeAll
    static void createFixtures() throws Exception {
        // Drops leftovers first, so a run that follows an aborted one does not fail on CREATE
        // DATABASE or CREATE USER.
        dropFixtureObjects();
        // USER gets every right on DB plus the global RELOAD, PROCESS, LOCK TABLES and BINLOG
        // MONITOR. WEAK_USER gets no grants and is used later to provoke the RELOAD denial.
        sql("root", "", "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".t (id INT PRIMARY KEY, v VARCHAR(40)) ENGINE=InnoDB",
                "INSERT INTO " + DB + ".t VALUES (1, 'full-1'), (2, 'full-2')",
                "CREATE USER '" + USER + "'@'127.0.0.1' IDENTIFIED BY '" + PASSWORD + "'",
                "GRANT ALL ON " + DB + ".* TO '" + USER + "'@'127.0.0.1'",
                "GRANT RELOAD, PROCESS, LOCK TABLES, BINLOG MONITOR ON *.* TO '" + USER + "'@'127.0.0.1'",
                "CREATE USER '" + WEAK_USER + "'@'127.0.0.1' IDENTIFIED BY '" + PASSWORD + "'");
        // Creates /main_pool if it is absent and a uniquely named subdirectory inside it. On
        // POSIX, createTempDirectory makes that directory owner-only, so it is opened to 755 next.
        base = Files.createTempDirectory(Files.createDirectories(Path.of("/main_pool")), "mysqljobs");
        Files.setPosixFilePermissions(base, PosixFilePermissions.fromString("rwxr-xr-x"));
        Path stub = Files.copy(Path.of("stubs/xtrabackup"), base.resolve("xtrabackup"));
        Files.setPosixFilePermissions(stub, PosixFilePermissions.fromString("rwxr-xr-x"));
        // The copied config's file name contains a space, so parameterFilePath passes a path with
        // a space to the agent.
        Files.copy(Path.of("/etc/mysql/my.cnf"), base.resolve("my server.cnf"));
    }

    @AfterAll
    static void dropFixtures() throws Exception {
        // Lists the target of every mount under base/ from /proc/mounts and lazily force-unmounts
        // each one; xargs -r skips umount when nothing matches. The tree is removed afterwards.
        sh("awk '$2 ~ \"^" + base + "/\" {print $2}' /proc/mounts | xargs -r -n1 umount -lf; rm -rf " + base);
        dropFixtureObjects();
    }

    private static void dropFixtureObjects() throws Exception {
        sql("root", "", "DROP DATABASE IF EXISTS " + DB, "DROP USER IF EXISTS '" + USER + "'@'127.0.0.1'",
                "DROP USER IF EXISTS '" + WEAK_USER + "'@'127.0.0.1'");
    }

    /**
     * Runs the statements in order on one connection. It returns the first column of the first row
     * of the last statement that produced a result set, or null if that set was empty or no
     * statement produced one; for example SELECT VERSION() returns the version string.
     */
    private static String sql(String user, String password, String... statements) throws Exception {
        String last = null;
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", user, password);
             Statement statement = connection.createStatement()) {
            for (String s : statements) {
                if (statement.execute(s)) {
                    ResultSet rs = statement.getResultSet();
                    last = rs.next() ? rs.getString(1) : null;
                }
            }
        }
        return last;
    }

    private static boolean mounted(Path target) throws Exception {
        // Requires a space on both sides, as the target field sits in /proc/mounts, so /x/gi1 does
        // not match /x/gi10.
        return Files.readString(Path.of("/proc/mounts")).contains(" " + target + " ");
    }

    private static boolean backupRunsOn(Path target) throws Exception {
        // args:999 widens the command column so long argument lists are not cut. A process counts
        // only if its line names xtrabackup and the target followed by a slash.
        return sh("ps -A -o args:999").lines().anyMatch(l -> l.contains("xtrabackup") && l.contains(target + "/"));
    }

    private static Map<String, Object> xtraBackup(String password) {
        return Map.of("dbUser", USER, "osUser", "mysql", "password", password, "vdbPassword", "unused",
                "host", "127.0.0.1", "port", 3306, "mysqlBinariesPath", "/usr/", "parameterFilePath", base.resolve("my server.cnf").toString(),
                "pxbBinariesPath", base.resolve("xtrabackup").toString(), "isRegisterRedoLogConsumer", false);
    }

    private static Map<String, Object> rds(String user, String password) {
        return Map.of("dbUser", user, "dbPassword", password, "osUser", "mysql", "host", "127.0.0.1", "port", 3306,
                "mysqlBinariesPath", "/usr/", "shellBinariesPath", "/usr/");
    }

    private static Map<String, Object> connectivity(String password) {
        return Map.of("hostname", "127.0.0.1", "port", 3306, "dbName", DB, "dbUser", USER, "dbPassword", password, "useSsl", false);
    }

    /**
     * Copied into a HashMap so mountConfiguration can be added and tests can overwrite volumeType;
     * the mount source and target are the same path.
     */
    private static Map<String, Object> gi(String giid, Path target, String mountOpt) {
        Map<String, Object> body = new HashMap<>(Map.of("giid", giid, "volumeType", "MYSQL_GI_XTRA_BACKUP", "parallelProcessNo", 1,
                "mysqlXtraBackupParameters", xtraBackup(PASSWORD)));
        body.put("mountConfiguration", Map.of("ip", "127.0.0.1", "source", target.toString(), "target", target.toString(), "mountOpt", mountOpt));
        return body;
    }

    @Test
    void dbSizeForBothMysqlTypes() throws Exception {
        // The expected size is the sum of data and index length over every table USER can see. The
        // xtraBackup and RDS variants must both report this same total.
        long expected = Long.parseLong(sql(USER, PASSWORD, "SELECT SUM(DATA_LENGTH + INDEX_LENGTH) FROM INFORMATION_SCHEMA.TABLES"));
        Map<String, Object> xtra = json(post("v1/db/dbSize", Map.of("type", "MYSQL_GI_XTRA_BACKUP", "mysqlXtraBackupParameters", xtraBackup(PASSWORD))));
        assertEquals(expected, ((Number) xtra.get("size")).longValue());
        Map<String, Object> rdsParameters = new HashMap<>(rds(USER, PASSWORD));
        rdsParameters.put("masterConnectivityParameters", connectivity(PASSWORD));
        Map<String, Object> rds = json(post("v1/db/dbSize", Map.of("type", "RDS_MYSQL_GI", "mysqlRdsParameters", rdsParameters)));
        assertEquals(expected, ((Number) rds.get("size")).longValue());
        // Sending both parameter sets in one request must be refused.
        assertTrue(message(post("v1/db/dbSize", Map.of("type", "RDS_MYSQL_GI", "mysqlRdsParameters", rdsParameters,
                "mysqlXtraBackupParameters", xtraBackup(PASSWORD)))).contains("either mysqlXtraBackupParameters or mysqlRdsParameters"));
    }

    @Test
    void versionForBothMysqlTypes() throws Exception {
        // Keeps only the first x.y.z run of the server's version text, so "1.2.3-suffix" gives
        // "1.2.3"; both endpoint types must report that run.
        Matcher matcher = Pattern.compile("\\d+\\.\\d+\\.\\d+").matcher(sql("root", "", "SELECT VERSION()"));
        assertTrue(matcher.find());
        assertEquals(matcher.group(), json(post("v1/db/version",
                Map.of("databaseType", "MYSQL_GI_XTRA_BACKUP", "mysqlXtraBackupParameters", xtraBackup(PASSWORD)))).get("dbVersion"));
        assertEquals(matcher.group(), json(post("v1/db/version",
                Map.of("databaseType", "RDS_MYSQL_GI", "masterConnectivityParameters", connectivity(PASSWORD)))).get("dbVersion"));
        Map<String, Object> noPassword = new HashMap<>(xtraBackup(PASSWORD));
        // Without the password key the request must fail field validation rather than attempt a
        // login.
        noPassword.remove("password");
        assertTrue(message(post("v1/db/version", Map.of("databaseType", "MYSQL_GI_XTRA_BACKUP", "mysqlXtraBackupParameters", noPassword)))
                .contains("Field 'password' is required"));
    }

    @Test
    void checkDbConnectivityThroughTheMysqlClient() {
        assertEquals(200, post("v1/db/checkDBConnectivity", Map.of("mysqlXtraBackupParameters", xtraBackup(PASSWORD))).getStatus());
        assertEquals(200, post("v1/db/checkDBConnectivity", Map.of("mysqlRdsIntermediateParameters", rds(USER, PASSWORD))).getStatus());
        // A wrong password must surface the server's access-denied text naming USER.
        assertTrue(message(post("v1/db/checkDBConnectivity", Map.of("mysqlXtraBackupParameters", xtraBackup("wrong"))))
                .contains("Access denied for user '" + USER + "'"));
    }

    @Test
    void checkRdsMysqlConnectivityOverJdbc() {
        assertEquals(200, post("v1/db/checkRdsMysqlDBConnectivity", connectivity(PASSWORD)).getStatus());
        assertTrue(message(post("v1/db/checkRdsMysqlDBConnectivity", connectivity("wrong"))).contains("Access denied"));
    }

    @Test
    void beginAndEndBackupLockAndUnlockTables() {
        Map<String, Object> begin = json(post("v1/db/beginBackup", Map.of("mysqlRdsParameters", rds(USER, PASSWORD))));
        assertEquals("UP", begin.get("status"));
        assertTrue(begin.get("details").toString().contains("Successfully executed begin backup command 'FLUSH TABLES WITH READ LOCK'"));
        Map<String, Object> end = json(post("v1/db/endBackup", Map.of("mysqlRdsParameters", rds(USER, PASSWORD))));
        assertEquals("UP", end.get("status"));
        assertTrue(end.get("details").toString().contains("Successfully executed end backup command 'UNLOCK TABLES'"));
        // WEAK_USER lacks RELOAD, so the same begin call comes back as a body with status ERROR
        // and the server's denial text.
        Map<String, Object> denied = json(post("v1/db/beginBackup", Map.of("mysqlRdsParameters", rds(WEAK_USER, PASSWORD))));
        assertEquals("ERROR", denied.get("status"));
        assertTrue(denied.get("details").toString().contains("Access denied; you need (at least one of) the RELOAD"));
    }

    @Test
    void refreshLoadsFullBackupThenAppliesIncremental() throws Exception {
        // lower, upper and work make an overlay at target, so whatever the refresh writes lands in
        // upper and can still be read after target is unmounted.
        Path upper = Files.createDirectories(base.resolve("upper"));
        Files.createDirectories(base.resolve("lower"));
        Files.createDirectories(base.resolve("work"));
        Path target = base.resolve("gi1");
        Map<String, Object> body = gi("mysqljobs-1", target, "-t overlay -o lowerdir=" + base.resolve("lower") + ",upperdir=" + upper
                + ",workdir=" + base.resolve("work"));

        assertEquals(Map.of("giid", "mysqljobs-1"), json(post("v1/gi/mysql/refresh", body)));
        Map<String, Object> initial = await("v1/gi/status/mysqljobs-1");
        // The details are passed as the assertion message so a failed job shows its log.
        assertEquals("UP", initial.get("status"), initial.get("details").toString());
        assertEquals(100, initial.get("percent"));
        // On this first call the details must name the initial load; the second call, after one
        // more row is inserted, must name the incremental refresh.
        assertTrue(initial.get("details").toString().contains("Start MYSQL XtraBackup Initial Load"));
        // The full backup ends up in upper/mysql_full_backup, and its checkpoints file must report
        // the backup as log-applied.
        assertTrue(Files.readString(upper.resolve("mysql_full_backup/xtrabackup_checkpoints")).contains("backup_type = log-applied"));
        assertTrue(Files.exists(upper.resolve("db_param/my.cnf.original")));
        // Each refresh must leave the GI unmounted when it ends.
        assertFalse(mounted(target));

        sql("root", "", "INSERT INTO " + DB + ".t VALUES (3, 'incremental-3')");
        post("v1/gi/mysql/refresh", body);
        Map<String, Object> refresh = await("v1/gi/status/mysqljobs-1");
        assertEquals("UP", refresh.get("status"), refresh.get("details").toString());
        assertTrue(refresh.get("details").toString().contains("Start MYSQL XtraBackup Incremental Refresh"));
        assertFalse(mounted(target));

        Path datadir = upper.resolve("mysql_full_backup");
        Path socket = datadir.resolve("check.sock");
        // Starts a throwaway server on the backed-up data directory with no networking and no
        // grant tables. It is reachable only through a socket inside datadir and is used to read
        // the restored table.
        Process server = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--user=mysql", "--datadir=" + datadir,
                "--socket=" + socket, "--skip-networking", "--skip-grant-tables", "--pid-file=" + datadir.resolve("check.pid"),
                "--log-error=" + datadir.resolve("check.err")).start();
        try {
            // Waits up to 120 × 0.5 s = 60 s for the socket. If the socket never appears, the
            // query below fails rather than this loop.
            for (int i = 0; i < 120 && !Files.exists(socket); i++) {
                Thread.sleep(500);
            }
            // All three values in id order show that the full load and the incremental change both
            // reached the data directory.
            assertEquals("full-1,full-2,incremental-3",
                    sh("mysql -S " + socket + " -N -e 'SELECT GROUP_CONCAT(v ORDER BY id) FROM " + DB + ".t'").trim());
        } finally {
            // destroy is followed by a bounded wait of up to 60 s, so the server process has ended
            // before the test goes on.
            server.destroy();
            server.waitFor(60, TimeUnit.SECONDS);
        }
        // An unknown giid reports ABSENT rather than an error.
        assertEquals("ABSENT", json(call("v1/gi/status/mysqljobs-unknown").get()).get("status"));
    }

    @Test
    void forceStopKillsTheRunningXtraBackupAndUnmounts() throws Exception {
        Path target = base.resolve("gi2");
        Map<String, Object> body = gi("mysqljobs-2", target, "-t tmpfs");
        // Another session in BACKUP STAGE keeps mariadb-backup waiting, so the force stop meets it running.
        try (Connection blocker = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement statement = blocker.createStatement()) {
            statement.execute("BACKUP STAGE START");
            post("v1/gi/mysql/refresh", body);
            // Polls up to 60 s for a backup process working on target; the assertion that follows
            // catches a timeout.
            for (int i = 0; i < 120 && !backupRunsOn(target); i++) {
                Thread.sleep(500);
            }
            assertTrue(backupRunsOn(target));
            // The password must not appear in the arguments of any running process.
            assertFalse(sh("ps -A -o args:999").contains(PASSWORD));

            assertEquals(200, post("v1/gi/forceStop", body).getStatus());
            // Force stop has its own status path. The regular GI status must also read STOPPED
            // afterwards.
            Map<String, Object> forceStop = await("v1/gi/forceStopStatus/mysqljobs-2");
            assertEquals("STOPPED", forceStop.get("status"), forceStop.get("details").toString());
            assertEquals(100, forceStop.get("percent"));
            assertTrue(forceStop.get("details").toString().contains("Successfully killed"));
            assertFalse(backupRunsOn(target));
            assertFalse(mounted(target));
            assertEquals("STOPPED", await("v1/gi/status/mysqljobs-2").get("status"));
            // Releases the backup stage only after all checks, while the blocking connection is
            // still open.
            statement.execute("BACKUP STAGE END");
        }
    }

    @Test
    void stopUnmountsTheGiAndThenFindsNothing() throws Exception {
        Path target = base.resolve("gi3");
        Map<String, Object> body = gi("mysqljobs-3", target, "-t tmpfs");
        // Only the mountConfiguration part of the body is sent, which mounts a tmpfs at target.
        assertEquals("UP", json(post("v1/gi/mount", body.get("mountConfiguration"))).get("status"));
        assertTrue(mounted(target));
        Map<String, Object> stop = json(post("v1/gi/stop", body));
        assertEquals("STOPPED", stop.get("status"));
        assertEquals(100, stop.get("percent"));
        assertFalse(mounted(target));
        // Stop also removes the target directory, and a second stop on the same body then reports
        // ABSENT.
        assertFalse(Files.exists(target));
        assertEquals("ABSENT", json(post("v1/gi/stop", body)).get("status"));
    }

    @Test
    void refreshRejectsVolumeTypeWithoutItsParameters() {
        Map<String, Object> body = gi("mysqljobs-4", base.resolve("gi4"), "-t tmpfs");
        // The body carries only xtraBackup parameters, so switching volumeType to RDS_MYSQL_GI
        // must be refused.
        body.put("volumeType", "RDS_MYSQL_GI");
        assertTrue(message(post("v1/gi/mysql/refresh", body)).contains("Unsupported volume type: RDS_MYSQL_GI"));
    }
}
