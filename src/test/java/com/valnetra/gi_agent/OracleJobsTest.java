/*
 * Checks the Oracle endpoints on a host where no Oracle process runs and HOME has no sqlplus. The
 * list endpoints return empty arrays, the script endpoints report the failed sqlplus call, and the
 * remaining calls must return specific refusal or connection-failure texts. VARIABLES is the
 * shared oracleVariables body. The RDS test builds its own GI body, mounts a tmpfs through the
 * agent and then stops it with the RDS stop endpoint.
 */
package com.valnetra.gi_agent;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * The Oracle jobs that run without Oracle: the process list and discovery find nothing, the scripts
 * run as the Oracle user against a home without sqlplus, and the error paths that stop before any
 * database is reached.
 */
class OracleJobsTest {

    /**
     * No test here creates this path, so HOME/bin/sqlplus cannot run, and several expected
     * messages embed the path.
     */
    private static final String HOME = "/tmp/gi-test-oracle-home";
    /**
     * Shared by beginBackup, live shutdown, live startup and rmanValidation.
     */
    private static final Map<String, Object> VARIABLES = Map.of("oracleSid", "ORCL", "oracleHome", HOME, "osUser", "root");

    @Test
    void dbListIsEmptyWithoutOracle() {
        Response response = call("v1/db/dbList").get();
        assertEquals(200, response.getStatus());
        // The body is read as a List and must be an empty JSON array.
        assertEquals(List.of(), response.readEntity(List.class));
    }

    @Test
    void oracleDiscoveryIsEmptyWithoutOracle() {
        Response response = call("v1/db/discovery/oracle").get();
        assertEquals(200, response.getStatus());
        assertEquals(List.of(), response.readEntity(List.class));
    }

    @Test
    void backupAndLiveScriptsReportAHomeWithoutSqlplus() {
        Map<String, Object> begin = json(post("v1/db/beginBackup", Map.of("oracleVariables", VARIABLES)));
        assertEquals("ERROR", begin.get("status"));
        // The details must show the environment the script ran with: ORACLE_HOME set to HOME, and
        // HOME/bin placed first on PATH.
        assertTrue(begin.get("details").toString().contains("ORACLE_HOME=" + HOME + " PATH=" + HOME + "/bin:"));
        assertTrue(begin.get("details").toString().contains("Oracle errors during beginBackup execution: ERROR: " + HOME
                + "/bin/sqlplus can't run"));

        Map<String, Object> shutdown = json(post("v1/db/oracle/live/shutdown", Map.of("oracleVariables", VARIABLES)));
        // Shutdown reports UP with a completion message even though sqlplus cannot run, while
        // startup with the same body comes back with an error message.
        assertEquals("UP", shutdown.get("status"));
        assertTrue(shutdown.get("details").toString().contains("Shutdown completed on Oracle DB ORCL"));
        assertTrue(message(post("v1/db/oracle/live/startup", Map.of("oracleVariables", VARIABLES)))
                .contains("Oracle errors during startup execution: ERROR: " + HOME + "/bin/sqlplus can't run"));
    }

    @Test
    void editionAndRmanValidationFindNothingWithoutSqlplus() {
        Map<String, Object> edition = Map.of("port", 1521, "username", "sys", "password", "x", "dbSid", "ORCL",
                "dbHomeDir", HOME, "osUser", "root");
        // singletonMap is used because Map.of rejects null values; the edition key must be present
        // with a null value.
        assertEquals(Collections.singletonMap("edition", null), json(post("v1/db/dbEdition", edition)));
        // The exact text is expected when the version query yields nothing.
        assertEquals("DB version query return nothing.", message(post("v1/db/rmanValidation", VARIABLES)));
    }

    @Test
    void oracleJobsRefuseRequestsTheyCannotServe() {
        Map<String, Object> connection = Map.of("host", "127.0.0.1", "port", 1, "username", "system", "password", "x");
        // With neither service nor sid in the body, the call is refused with this text.
        assertTrue(message(post("v1/db/testDbConnection", connection))
                .contains("both service and sid cannot be empty"));
        Map<String, Object> withService = new HashMap<>(connection);
        withService.put("service", "ORCL");
        // Once a service is added, a connection to port 1 is attempted, and the message must carry
        // ORA-12541.
        assertTrue(message(post("v1/db/testDbConnection", withService)).contains("ORA-12541"));

        // A non-Oracle type is refused, and the message names the type that was sent.
        assertEquals("Retrieving block change tracking state available for Oracle instances only! Your DB is PG_GI_LIVE",
                message(post("v1/db/blockChangeTracking/state", Map.of("type", "PG_GI_LIVE"))));

        // The call must fail, and only the start of its message is fixed.
        assertTrue(message(post("v1/db/oracle/pdb/names", Map.of("dbPort", 1, "dbService", "ORCLCDB", "dbSid", "ORCLCDB",
                "dbUser", "system", "dbPassword", "c2VjcmV0"))).startsWith("Failed to query Oracle Pdb names."));
    }

    @Test
    void rdsDumpNeedsItsAccessKeyAndRdsStopUnmountsTheGi() throws Exception {
        String target = Files.createTempDirectory("gi-oracle-rds").toString();
        Map<String, Object> mount = Map.of("ip", "127.0.0.1", "source", target, "target", target);
        // A HashMap, so the access key id can be added later; rds below holds this same map
        // object.
        Map<String, Object> aws = new HashMap<>(Map.of("credentialsSecretAccessKey", "sk", "backupDirectoryName", "bk",
                "backupCompress", false, "s3BucketName", "b", "s3LocalMountPath", target + "-s3", "s3BucketPrefix", "p"));
        Map<String, Object> rds = new HashMap<>(Map.of("giid", "oracle-rds", "volumeType", "RDS_ORA_GI_RMAN", "mountConfiguration", mount,
                "databaseConfiguration", Map.of("port", 1521, "username", "sys", "password", "x", "sid", "ORCL", "osUser", "root",
                        "dbSid", "ORCL", "dbHomeDir", HOME),
                "oracleRdsParameters", Map.of("user", "admin", "password", "x", "hostname", "localhost", "port", 1521,
                        "serviceName", "ORCL"),
                "awsParameters", aws));
        // The aws map has no credentialsAccessKeyId yet, so dump is refused, naming the field by
        // its display label.
        assertTrue(message(post("v1/gi/dump", rds)).contains("Field 'Access Key Id' is required"));

        // rds holds a reference to aws, so this put also changes the body sent to the RDS stop
        // below.
        aws.put("credentialsAccessKeyId", "AKIDEXAMPLE");
        // A copy of mount with mountOpt added, so the tmpfs lands on the same target that the rds
        // body names.
        Map<String, Object> tmpfs = new HashMap<>(mount);
        tmpfs.put("mountOpt", "-t tmpfs");
        assertEquals("UP", json(post("v1/gi/mount", tmpfs)).get("status"));
        assertEquals("STOPPED", json(post("v1/gi/oracle/rds/stop", rds)).get("status"));
        // After the RDS stop, target must be gone from the mount list and the directory itself
        // must be deleted.
        assertFalse(sh("mount -l").contains(target));
        assertFalse(Files.exists(Path.of(target)));
    }
}
