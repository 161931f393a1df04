package com.valnetra.gi_agent;

import static com.valnetra.gi_agent.AgentTestSupport.call;
import static com.valnetra.gi_agent.AgentTestSupport.json;
import static com.valnetra.gi_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * The SQL Server jobs that run without Windows: the local folder check, cancelling a discovery, and
 * the refusals and failures the jobs report before any SQL Server is reached.
 */
class MssqlJobsTest {

    private static final String NOT_SUPPORTED = "'" + System.getProperty("os.name") + "' OS is not supported!";

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String message(Response response) {
        assertEquals(400, response.getStatus());
        return json(response).get("message").toString();
    }

    private static Map<String, Object> mssqlConfiguration(String giid, String volumeType, Map<String, Object> samba) {
        return Map.of("giid", giid, "volumeType", volumeType, "mssqlSambaConfiguration", samba,
                "mountConfiguration", Map.of("ip", "127.0.0.1", "source", "/main_pool/" + giid.trim(), "target", "G:",
                        "instanceName", "MSSQLSERVER"));
    }

    @Test
    void checkLocalFolderPath() throws Exception {
        Path dir = Files.createTempDirectory("mssql-folder");
        try {
            assertEquals(200, post("v1/gi/check/windows/folderPath", Map.of("localFolderPathBase64", base64(dir.toString()))).getStatus());
            assertTrue(message(post("v1/gi/check/windows/folderPath", Map.of("localFolderPathBase64", base64(dir + "/missing"))))
                    .contains("Directory " + dir + "/missing does not exist"));
            assertTrue(message(post("v1/gi/check/windows/folderPath", Map.of("localFolderPathBase64", base64("\\\\fs01\\backups"))))
                    .contains("Path \\\\fs01\\backups is a network path (UNC) not a local directory"));
        } finally {
            Files.delete(dir);
        }
    }

    @Test
    void cancelMssqlDiscovery() throws Exception {
        assertEquals(200, call("v1/db/discovery/mssql/mssql-unknown").delete().getStatus());

        Map<String, Object> request = Map.of("instanceName", "MSSQLSERVER", "backupLocation", "C:\\backups",
                "isLocalBackupFolder", true, "isCopyOnly", false, "clientRequestId", "mssql-cancel");
        Future<Response> discovery = call("v1/db/discovery/mssql").async().post(Entity.json(request));
        assertEquals(200, call("v1/db/discovery/mssql/mssql-cancel").delete().getStatus());
        String stopped = message(discovery.get(30, TimeUnit.SECONDS));
        assertTrue(stopped.contains("has been stopped by another request") || stopped.contains("discovery process failed"), stopped);
        // the request id is free again once the discovery has ended
        assertTrue(message(post("v1/db/discovery/mssql", request)).contains("Mssql discovery process failed"));
    }

    @Test
    void initialLoadIsRegisteredAndReportsItsFailure() throws Exception {
        Response started = post("v1/gi/mssql/initialLoad", mssqlConfiguration(" mssql-t1 ", "MSSQL_GI_NATIVE_BACKUP",
                Map.of("dbName", "Sales", "backupPath", "C:\\backups", "isLocalBackupFolder", true)));
        assertEquals(Map.of("giid", "mssql-t1"), json(started));
        Map<String, Object> status = json(call("v1/gi/status/mssql-t1").get());
        for (int i = 0; i < 100 && "IN_PROGRESS".equals(status.get("status")); i++) {
            Thread.sleep(100);
            status = json(call("v1/gi/status/mssql-t1").get());
        }
        assertEquals("ERROR", status.get("status"));
        assertTrue(status.get("details").toString().contains("error during mssqlInitialLoad"));
    }

    @Test
    void refusalsThatNeedNoWindows() {
        assertEquals("volumeType: Must be a member of VolumeType or VolumeTreeType",
                message(post("v1/gi/mssql/initialLoad", mssqlConfiguration("mssql-t2", "NOPE", Map.of()))));
        assertTrue(message(post("v1/gi/mssql/autoSync", mssqlConfiguration("mssql-t2", "MSSQL_GI_NATIVE_BACKUP",
                Map.of("dbName", "Sales", "backupPath", "\\\\fs01\\b", "backupLogin", " ", "backupPassword", "x",
                        "isLocalBackupFolder", false)))).contains("backupLogin should not be empty"));
        assertEquals("backup login should not be empty", message(post("v1/db/discovery/mssql", Map.of("instanceName", "MSSQLSERVER",
                "backupLocation", "\\\\fs01\\b", "isLocalBackupFolder", false, "isCopyOnly", false, "clientRequestId", "mssql-t2"))));

        assertTrue(message(call("v1/db/mssql/instances").get()).contains(NOT_SUPPORTED));
        assertTrue(message(post("v1/db/mssql/backup_folder_list", Map.of("sharedBackupLocation", "\\\\fs01\\b",
                "backupLogin", "DOMAIN\\bk", "backupPassword", "secret"))).contains(NOT_SUPPORTED));
        assertTrue(message(post("v1/gi/check/windows/remotePath", Map.of("remoteFolderPathBase64", base64("\\\\fs01\\b"),
                "username", "DOMAIN\\bk", "passwordBase64", base64("secret")))).contains(NOT_SUPPORTED));
    }
}
