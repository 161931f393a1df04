/*
 * Exercises the agent's PostgreSQL and GI endpoints against real clusters built once in
 * clusters(): a primary, a streaming standby made from it with pg_basebackup, and for the native
 * GI test a staging cluster that the agent itself creates on a tmpfs mount. Each test posts a JSON
 * body through the AgentTestSupport helpers and checks the answer against what psql, mount or the
 * file system report directly. The static fields filled in clusters() are shared by every test,
 * and several tests change the shared primary (stop and start it, toggle read-only, add the
 * gi_rows table), so each one leaves it running and writable. cleanUp() stops all three data
 * directories, unmounts and deletes the temp tree.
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

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PostgreSQL jobs against clusters made here with initdb on free ports under a temp dir owned by postgres:
 * a primary laid out as {@code <tmp>/live/<major>/main}, a streaming standby of it, and for the native GI a
 * staging standby built by the agent on a tmpfs mount.
 */
class PostgresJobsTest {

    /**
     * Used for the initdb password file, for PGPASSWORD in shell commands and in agent requests;
     * it is always wrapped in single quotes in shell strings, since an unquoted & would end the
     * command there.
     */
    private static final String PASSWORD = "se&cret";
    /**
     * Sums the sizes of non-template databases, the figure the agent's dbSize answer is compared
     * with.
     */
    private static final String SIZE = "select sum(pg_database_size(datname)) from pg_database where not datistemplate";
    /**
     * Binary directory of the highest installed major, e.g. /usr/lib/postgresql/16; major holds
     * just that directory name.
     */
    private static String home;
    private static String major;
    /**
     * Major.minor taken from postgres --version; it is expected back from every version-reporting
     * endpoint.
     */
    private static String version;
    private static String tmp;
    /**
     * Ports from freePort(); staging has no server until the agent starts the staging standby on
     * it.
     */
    private static int primary;
    private static int standby;
    private static int staging;

    /**
     * Runs psql as postgres over TCP with -A and -t, so output is bare values with columns joined
     * by '|', e.g. "100|t". The query sits inside double quotes, so it may hold single quotes but
     * not double quotes.
     */
    private static String sql(int port, String query) throws Exception {
        return sh("sudo -u postgres PGPASSWORD='" + PASSWORD + "' " + home + "/bin/psql -h 127.0.0.1 -p " + port
                + " -d postgres -Atc \"" + query + "\"");
    }

    /**
     * Binds port 0 so the OS picks a port, then closes the socket; the port is only known to be
     * free at that moment. Tests also use it to get a port with no server behind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * -w waits until the server accepts connections, -k puts the Unix socket in the postgres-owned
     * temp dir, and the log goes next to the data dir as <dir>.log.
     */
    private static void startCluster(String dir, int port) throws Exception {
        sh("sudo -u postgres " + home + "/bin/pg_ctl -D " + dir + " -o '-p " + port + " -k " + tmp + "' -l " + dir
                + ".log -w start");
    }

    @BeforeAll
    static void clusters() throws Exception {
        // sort -n picks the numerically greatest name, so with 14 and 16 installed major is "16".
        major = sh("ls /usr/lib/postgresql | sort -n | tail -1");
        home = "/usr/lib/postgresql/" + major;
        // The lazy prefix skips to the first number pair and the trailing .* drops the rest, e.g.
        // "postgres (PostgreSQL) 16.2 (Ubuntu 16.2-1)" gives "16.2".
        version = sh(home + "/bin/postgres --version").replaceAll(".*?(\\d+\\.\\d+).*", "$1");
        tmp = Files.createTempDirectory("pgjobs").toString();
        primary = freePort();
        standby = freePort();
        staging = freePort();
        // Written before the chown below so that initdb, running as postgres, can read it.
        Files.writeString(new File(tmp, "pw").toPath(), PASSWORD);
        sh("chown -R postgres: " + tmp);
        // The live/<major>/main layout matches sourcePath and clusterName in pgVariables;
        // scram-sha-256 makes every TCP connection need the password.
        sh("sudo -u postgres " + home + "/bin/initdb -D " + tmp + "/live/" + major + "/main -A scram-sha-256 --pwfile="
                + tmp + "/pw");
        startCluster(tmp + "/live/" + major + "/main", primary);
        // -R writes the standby settings pointing at the primary, and -X stream copies the WAL
        // needed to make the backup consistent.
        sh("sudo -u postgres PGPASSWORD='" + PASSWORD + "' " + home + "/bin/pg_basebackup -h 127.0.0.1 -p " + primary
                + " -U postgres -D " + tmp + "/sby -R -X stream");
        startCluster(tmp + "/sby", standby);
        // Confirms the copy came up as a standby before any test relies on it.
        assertEquals("t", sql(standby, "select pg_is_in_recovery()"));
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Immediate stop of the staging cluster's data dir on the GI mount, then the standby, then
        // the primary.
        for (String dir : new String[] {tmp + "/mnt/gi/" + major + "/data", tmp + "/sby", tmp + "/live/" + major + "/main"}) {
            sh("sudo -u postgres " + home + "/bin/pg_ctl -D " + dir + " -m immediate stop");
        }
        // Lazy forced unmounts of all three mount points come before rm -rf, so deleting the tree
        // does not reach into mounted file systems.
        sh("umount -lf " + tmp + "/mnt/gi; umount -lf " + tmp + "/mnt/gi2; umount -lf " + tmp + "/mnt/m; rm -rf " + tmp + " /tmp/pgLiveGi_" + primary + ".*");
    }

    /**
     * PG_GI_LIVE body pointing at the primary; the password is a parameter so a wrong one can be
     * sent.
     */
    private Map<String, Object> live(String password) {
        return Map.of("type", "PG_GI_LIVE", "dbHomeDir", home, "osUser", "postgres", "dbPassword", password,
                "dbPort", primary);
    }

    /**
     * Per-test port and role, with the cluster name and source path fixed to the layout made in
     * clusters().
     */
    private Map<String, Object> pgVariables(int port, String dbUser) {
        return Map.of("clusterName", "main", "osUser", "postgres", "dbHomeDir", home, "dbUser", dbUser,
                "dbPassword", PASSWORD, "port", port, "osGroup", "postgres", "dbVersion", version,
                "sourcePath", tmp + "/live");
    }

    /**
     * Connection to the primary, used as the source of the native backup GI.
     */
    private static Map<String, Object> source() {
        return Map.of("host", "127.0.0.1", "port", primary, "dbUser", "postgres", "dbPassword", PASSWORD,
                "dbName", "postgres");
    }

    /**
     * Staging on its own free port, with the installed binaries as sqlBinariesPath.
     */
    private static Map<String, Object> stagingParameters() {
        return Map.of("vdbPassword", "unused", "port", staging, "osUser", "postgres", "sqlBinariesPath", home);
    }

    @Test
    void dbSizeAndTimestampOfLiveCluster() throws Exception {
        long expected = Long.parseLong(sql(primary, SIZE));
        assertEquals(expected, ((Number) json(post("v1/db/dbSize", live(PASSWORD))).get("size")).longValue());
        // A wrong password must make the agent answer 400 rather than a size.
        assertEquals(400, post("v1/db/dbSize", live("wrong")).getStatus());

        // now() is formatted to whole seconds so Timestamp.valueOf can parse it; the agent's
        // answer must be within 5000 ms.
        Timestamp now = Timestamp.valueOf(sql(primary, "select to_char(now(), 'YYYY-MM-DD HH24:MI:SS')"));
        Timestamp answered = Timestamp.valueOf((String) json(post("v1/db/dbTimestamp", live(PASSWORD))).get("timestamp"));
        assertTrue(Math.abs(answered.getTime() - now.getTime()) < 5000, answered + " vs " + now);
    }

    @Test
    void pingDbAnswersAliveOnlyOnTheRightPort() throws Exception {
        // A mutable copy so the port can be swapped for a dead one below.
        Map<String, Object> ping = new HashMap<>(Map.of("dbVendor", "POSTGRES", "host", "127.0.0.1", "port", primary,
                "sid", "postgres", "username", "postgres", "password", PASSWORD));
        assertEquals(true, json(post("v1/db/pingDb", ping)).get("isDbAlive"));
        // Nothing listens on a fresh free port, so the connection is refused and the message must
        // say so.
        ping.put("port", freePort());
        Map<String, Object> dead = json(post("v1/db/pingDb", ping));
        assertEquals(false, dead.get("isDbAlive"));
        assertTrue(((String) dead.get("errorMessage")).contains("refused"));
    }

    @Test
    void versionFromBinariesAndFromSource() {
        Map<String, Object> liveRequest = Map.of("databaseType", "PG_GI_LIVE", "osUser", "postgres", "dbHome", home);
        assertEquals(version, json(post("v1/db/version", liveRequest)).get("dbVersion"));
        // The native type is resolved once from source connection details and once from staging
        // parameters alone.
        assertEquals(version, json(post("v1/db/version", Map.of("databaseType", "PG_GI_NATIVE_BACKUP",
                "pgSourceDbParameters", source()))).get("dbVersion"));
        assertEquals(version, json(post("v1/db/version", Map.of("databaseType", "PG_GI_NATIVE_BACKUP",
                "pgStagingDbParameters", stagingParameters()))).get("dbVersion"));

        // A missing osUser is named in the error message; a native request with neither parameter
        // set is rejected with 400.
        assertTrue(message(post("v1/db/version", Map.of("databaseType", "PG_GI_LIVE", "dbHome", home)))
                .contains("Field 'osUser' is required"));
        assertEquals(400, post("v1/db/version", Map.of("databaseType", "PG_GI_NATIVE_BACKUP")).getStatus());
    }

    @Test
    void backupOnPrimaryIsHeldUntilEnd() throws Exception {
        // While the backup is held, one session in pg_stat_activity shows a query starting with
        // SELECT pg_backup_start.
        Map<String, Object> request = Map.of("volumeId", "pgjobs", "postgresVariables", pgVariables(primary, "postgres"));
        assertEquals("UP", json(post("v1/db/beginBackup", request)).get("status"));
        String backup = "select count(*) from pg_stat_activity where query like 'SELECT pg_backup_start%'";
        assertEquals("1", sql(primary, backup));
        assertEquals("UP", json(post("v1/db/endBackup", request)).get("status"));
        // Polls up to 20 times at 500 ms, about 10 s, for that session to go away after endBackup.
        for (int i = 0; i < 20 && !"0".equals(sql(primary, backup)); i++) {
            Thread.sleep(500);
        }
        assertEquals("0", sql(primary, backup));

        // An unknown role and, with no volumeId, a port without a server both yield status ERROR.
        Map<String, Object> failed = json(post("v1/db/beginBackup", Map.of("volumeId", "pgjobs",
                "postgresVariables", pgVariables(primary, "nosuchrole"))));
        assertEquals("ERROR", failed.get("status"));
        assertTrue(failed.get("details").toString().contains("failed"));
        assertEquals("ERROR", json(post("v1/db/beginBackup", Map.of("postgresVariables",
                pgVariables(freePort(), "postgres")))).get("status"));
    }

    @Test
    void backupOnStandbyPausesReplayUntilEnd() throws Exception {
        // On a standby the begin step pauses WAL replay and the end step resumes it.
        Map<String, Object> request = Map.of("volumeId", "pgjobs-sby", "postgresVariables", pgVariables(standby, "postgres"));
        assertEquals("UP", json(post("v1/db/beginBackup", request)).get("status"));
        assertEquals("t", sql(standby, "select pg_is_wal_replay_paused()"));
        assertEquals("UP", json(post("v1/db/endBackup", request)).get("status"));
        assertEquals("f", sql(standby, "select pg_is_wal_replay_paused()"));
    }

    @Test
    void activateLiveDbChecksFilesAndReadWrite() throws Exception {
        Map<String, Object> activated = json(post("v1/db/activateLiveDB",
                Map.of("postgresVariables", pgVariables(primary, "postgres"))));
        assertEquals(version, activated.get("dbVersion"));

        Map<String, Object> wrongCluster = new HashMap<>(pgVariables(primary, "postgres"));
        // No cluster named "other" exists under live/<major>, so the request is rejected.
        wrongCluster.put("clusterName", "other");
        assertEquals(400, post("v1/db/activateLiveDB", Map.of("postgresVariables", wrongCluster)).getStatus());
        // Makes new transactions read-only so the agent's read-write check fails; the finally
        // block resets it so later tests can write.
        sql(primary, "ALTER SYSTEM SET default_transaction_read_only = on");
        sql(primary, "SELECT pg_reload_conf()");
        try {
            assertEquals(400, post("v1/db/activateLiveDB", Map.of("postgresVariables", pgVariables(primary, "postgres")))
                    .getStatus());
        } finally {
            sql(primary, "ALTER SYSTEM RESET default_transaction_read_only");
            sql(primary, "SELECT pg_reload_conf()");
        }
    }

    @Test
    void liveStopAndStartOfTestCluster() throws Exception {
        String dir = tmp + "/live/" + major + "/main";
        Response stopped = post("v1/db/postgres/live/stop", Map.of("postgresVariables", pgVariables(primary, "postgres")));
        assertEquals(200, stopped.getStatus());
        assertTrue(json(stopped).get("details").toString().contains(dir));
        // The server removes postmaster.pid on a clean stop.
        assertFalse(new File(dir, "postmaster.pid").exists());
        // Hands the data dir to root so the owner check after start shows the start endpoint gives
        // it back to postgres.
        sh("chown -R root " + dir);

        Response started = post("v1/db/postgres/live/start", Map.of("postgresVariables", pgVariables(primary, "postgres")));
        assertEquals(200, started.getStatus());
        assertEquals("1", sql(primary, "select 1"));
        assertEquals("postgres", sh("stat -c %U " + dir));

        // With no cluster on this port, both stop and start answer 400.
        int none = freePort();
        assertEquals(400, post("v1/db/postgres/live/stop", Map.of("postgresVariables", pgVariables(none, "postgres")))
                .getStatus());
        assertEquals(400, post("v1/db/postgres/live/start", Map.of("postgresVariables", pgVariables(none, "postgres")))
                .getStatus());
    }

    @Test
    void mountIsGiMountedAndUnmount() throws Exception {
        String target = tmp + "/mnt/m";
        Map<String, Object> mount = Map.of("ip", "127.0.0.1", "source", target, "target", target, "mountOpt", "-t tmpfs");
        assertEquals("ABSENT", json(post("v1/gi/isGiMounted", mount)).get("status"));
        assertEquals("UP", json(post("v1/gi/mount", mount)).get("status"));
        assertTrue(sh("mount -l").contains("127.0.0.1:" + target + " on " + target + " type tmpfs"));
        assertEquals("UP", json(post("v1/gi/isGiMounted", mount)).get("status"));
        // Mounting an already mounted target fails, and after unmount the target directory is
        // removed, so a second unmount reports "not mounted".
        assertEquals("ERROR", json(post("v1/gi/mount", mount)).get("status"));
        assertEquals("STOPPED", json(post("v1/gi/unmount", mount)).get("status"));
        assertFalse(sh("mount -l").contains(target));
        assertFalse(new File(target).exists());
        assertTrue(json(post("v1/gi/unmount", mount)).get("details").toString().contains("not mounted"));
    }

    @Test
    void nativeGiInitialLoadRefreshForceStopAndStop() throws Exception {
        String target = tmp + "/mnt/gi";
        // Millisecond time keeps the GI id distinct between runs.
        String giid = "pgjobs" + System.currentTimeMillis();
        Map<String, Object> parameters = Map.of("sourceDbParameters", source(), "stagingDbParameters", stagingParameters());
        Map<String, Object> gi = Map.of("giid", giid, "volumeType", "PG_GI_NATIVE_BACKUP", "mountConfiguration",
                Map.of("ip", "127.0.0.1", "source", target + "-src", "target", target, "mountOpt", "-t tmpfs"),
                "pgNativeBackupParameters", parameters);
        Map<String, Object> wrongType = new HashMap<>(gi);
        wrongType.put("volumeType", "MYSQL_GI_XTRA_BACKUP");
        // A non-Postgres volume type on the Postgres refresh endpoint is a 400, and stopping a GI
        // that was never started reports ABSENT.
        assertEquals(400, post("v1/gi/postgres/refresh", wrongType).getStatus());
        assertEquals("ABSENT", json(post("v1/gi/stop", gi)).get("status"));

        Map<String, Object> busyStaging = new HashMap<>(gi);
        // Staging on the primary's port, where a server already runs, so the async load ends in
        // ERROR and must leave no replication slot behind.
        busyStaging.put("pgNativeBackupParameters", Map.of("sourceDbParameters", source(), "stagingDbParameters",
                Map.of("port", primary, "osUser", "postgres", "sqlBinariesPath", home)));
        post("v1/gi/postgres/refresh", busyStaging);
        assertEquals("ERROR", await("v1/gi/status/" + giid).get("status"));
        assertEquals("", sql(primary, "select slot_name from pg_replication_slots"));
        assertEquals("STOPPED", json(post("v1/gi/stop", gi)).get("status"));

        // Rows created before the initial load, counted on staging afterwards.
        sql(primary, "CREATE TABLE gi_rows AS SELECT generate_series(1, 100) AS i");
        // a mount whose path holds the target's is not the target's
        sh("mkdir -p " + target + "2 && mount -t tmpfs tmpfs " + target + "2");
        // Refresh returns the giid at once and runs in the background; a second tmpfs at <target>2
        // checks that it is not taken for the target's mount.
        assertEquals(giid, json(post("v1/gi/postgres/refresh", gi)).get("giid"));
        assertEquals("IN_PROGRESS", json(call("v1/gi/status/" + giid).get()).get("status"));
        Map<String, Object> loaded = await("v1/gi/status/" + giid);
        assertEquals("UP", loaded.get("status"), loaded.get("details").toString());
        assertTrue(sh("mount -l").contains(" on " + target + " type tmpfs"));
        sh("umount " + target + "2");
        assertTrue(new File(target, "pg_gi_native_backup.creation_time").exists());
        // 100 rows and pg_is_in_recovery() true show staging is a standby fed from the primary.
        assertEquals("100|t", sql(staging, "select count(*), pg_is_in_recovery() from gi_rows"));

        Map<String, Object> nativeDb = Map.of("type", "PG_GI_NATIVE_BACKUP", "pgNativeBackupParameters", parameters);
        // The native size may differ from the primary's by up to 1 << 20 bytes, i.e. 1 MiB.
        assertEquals(Double.parseDouble(sql(primary, SIZE)),
                ((Number) json(post("v1/db/dbSize", nativeDb)).get("size")).doubleValue(), 1 << 20);
        assertTrue(json(post("v1/db/dbTimestamp", nativeDb)).containsKey("timestamp"));

        // 50 new rows must arrive through the second refresh, which reports an incremental
        // refresh.
        sql(primary, "INSERT INTO gi_rows SELECT generate_series(101, 150)");
        post("v1/gi/postgres/refresh", gi);
        Map<String, Object> refreshed = await("v1/gi/status/" + giid);
        assertEquals("UP", refreshed.get("status"), refreshed.get("details").toString());
        assertTrue(refreshed.get("details").toString().contains("Incremental Refresh"));
        assertEquals("150", sql(staging, "select count(*) from gi_rows"));

        // A force stop sent right after a refresh starts reports IN_PROGRESS; both the GI status
        // and the force-stop status must settle at STOPPED.
        post("v1/gi/postgres/refresh", gi);
        assertEquals("IN_PROGRESS", json(post("v1/gi/forceStop", gi)).get("status"));
        assertEquals("STOPPED", await("v1/gi/status/" + giid).get("status"));
        assertEquals("STOPPED", await("v1/gi/forceStopStatus/" + giid).get("status"));

        // A full stop must drop the replication slot, unmount the target and leave no process with
        // the target path on its command line.
        assertEquals("STOPPED", json(post("v1/gi/stop", gi)).get("status"));
        assertEquals("", sql(primary, "select slot_name from pg_replication_slots"));
        assertFalse(sh("mount -l").contains(target));
        assertFalse(sh("ps -ef").contains(target));
    }
}
