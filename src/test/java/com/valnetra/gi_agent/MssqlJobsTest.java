/*
 * Drives the SQL Server endpoints and checks the refusals and error texts they return on the test
 * host. Request bodies are built as maps and sent through the shared helpers. mssqlConfiguration
 * supplies the common GI body for initialLoad and autoSync, and NOT_SUPPORTED is the text expected
 * from jobs refused because of the OS. Most checks match a fragment of the message, so wording
 * changes in the agent break them even when the status code is still right.
 */
package com.valnetra.gi_agent;

import static com.valnetra.gi_agent.AgentTestSupport.await;
import static com.valnetra.gi_agent.AgentTestSupport.base64;
import static com.valnetra.gi_agent.AgentTestSupport.call;
import static com.valnetra.gi_agent.AgentTestSupport.json;
import static com.valnetra.gi_agent.AgentTestSupport.message;
import static com.valnetra.gi_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The SQL Server jobs that run without Windows: the local folder check, cancelling a discovery, and
 * the refusals and failures the jobs report before any SQL Server is reached.
 */
class MssqlJobsTest {

    /**
     * Built from the test JVM's own os.name, so a host reporting "Linux" expects "'Linux' OS is
     * not supported!".
     */
    private static final String NOT_SUPPORTED = "'" + System.getProperty("os.name") + "' OS is not supported!";

    /**
     * The mount source is /main_pool/ plus the trimmed giid, so " mssql-t1 " gives
     * /main_pool/mssql-t1, while the giid field itself is sent untrimmed.
     */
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
            // A path that starts with two backslashes is refused as a UNC network path, not
            // checked as a missing directory.
            assertTrue(message(post("v1/gi/check/windows/folderPath", Map.of("localFolderPathBase64", base64("\\\\fs01\\backups"))))
                    .contains("Path \\\\fs01\\backups is a network path (UNC) not a local directory"));
        } finally {
            // Only the temp directory is deleted; its "missing" child was never created, so the
            // directory is empty.
            Files.delete(dir);
        }
    }

    @Test
    void discoveryFailsWithoutWindowsAndFreesItsRequestId() {
        Map<String, Object> request = Map.of("instanceName", "MSSQLSERVER", "backupLocation", "C:\\backups",
                "isLocalBackupFolder", true, "isCopyOnly", false, "clientRequestId", "mssql-cancel");
        // Both discovery calls reuse the clientRequestId "mssql-cancel", and each must fail with
        // the same discovery message.
        assertTrue(message(post("v1/db/discovery/mssql", request)).contains("Mssql discovery process failed"));
        // the request id is free again once the discovery has ended, and cancelling it finds nothing to stop
        assertTrue(message(post("v1/db/discovery/mssql", request)).contains("Mssql discovery process failed"));
        assertEquals(200, call("v1/db/discovery/mssql/mssql-cancel").delete().getStatus());
    }

    @Test
    void initialLoadIsRegisteredAndReportsItsFailure() throws Exception {
        // The reply must carry the giid trimmed to "mssql-t1", which is the id the status lookup
        // below uses. The job's failure shows up only later, as ERROR in that status.
        assertEquals(Map.of("giid", "mssql-t1"), json(post("v1/gi/mssql/initialLoad", mssqlConfiguration(" mssql-t1 ",
                "MSSQL_GI_NATIVE_BACKUP", Map.of("dbName", "Sales", "backupPath", "C:\\backups", "isLocalBackupFolder", true)))));
        Map<String, Object> status = await("v1/gi/status/mssql-t1");
        assertEquals("ERROR", status.get("status"));
        assertTrue(status.get("details").toString().contains("error during mssqlInitialLoad"));
    }

    @Test
    void refusalsThatNeedNoWindows() {
        // An unknown volumeType yields this exact message, even though the samba map here is
        // empty.
        assertEquals("volumeType: Must be a member of VolumeType or VolumeTreeType",
                message(post("v1/gi/mssql/initialLoad", mssqlConfiguration("mssql-t2", "NOPE", Map.of()))));
        // A login of a single space counts as empty when the backup folder is not local.
        assertTrue(message(post("v1/gi/mssql/autoSync", mssqlConfiguration("mssql-t2", "MSSQL_GI_NATIVE_BACKUP",
                Map.of("dbName", "Sales", "backupPath", "\\\\fs01\\b", "backupLogin", " ", "backupPassword", "x",
                        "isLocalBackupFolder", false)))).contains("backupLogin should not be empty"));
        // Discovery gives the same kind of refusal, with different wording, when no backup login
        // is sent for a non-local folder.
        assertEquals("backup login should not be empty", message(post("v1/db/discovery/mssql", Map.of("instanceName", "MSSQLSERVER",
                "backupLocation", "\\\\fs01\\b", "isLocalBackupFolder", false, "isCopyOnly", false, "clientRequestId", "mssql-t2"))));

        // These three endpoints are refused on this OS, and each message must contain
        // NOT_SUPPORTED.
        assertTrue(message(call("v1/db/mssql/instances").get()).contains(NOT_SUPPORTED));
        assertTrue(message(post("v1/db/mssql/backup_folder_list", Map.of("sharedBackupLocation", "\\\\fs01\\b",
                "backupLogin", "DOMAIN\\bk", "backupPassword", "secret"))).contains(NOT_SUPPORTED));
        assertTrue(message(post("v1/gi/check/windows/remotePath", Map.of("remoteFolderPathBase64", base64("\\\\fs01\\b"),
                "username", "DOMAIN\\bk", "passwordBase64", base64("secret")))).contains(NOT_SUPPORTED));
    }

    @Test
    void rdsChecksRefuseAwsParametersWithoutSecretKey() {
        // The AWS map has an access key id but no credentialsSecretAccessKey.
        Map<String, Object> aws = Map.of("credentialsAccessKeyId", "AKIDEXAMPLE", "backupDirectoryName", "bk",
                "backupCompress", false, "s3BucketName", "b", "s3LocalMountPath", "D:\\s3");
        // The message names the nested field by its full path under awsParameters.
        assertEquals("awsParameters.credentialsSecretAccessKey: should not be empty.", message(post("v1/gi/run/mssql/aws/rds/checks",
                Map.of("mssqlRdsParameters", Map.of("endpoint", "db.example", "port", 1433, "databaseName", "Sales",
                        "user", "admin", "password", "secret"), "awsParameters", aws))));
    }

    @Test
    void stopRestartAndStartSetTheDatabaseOfflineAndOnline() {
        Map<String, Object> database = Map.of("instanceName", "MSSQLSERVER", "databaseName", "db1");
        // Shared prefix of the PowerShell command: both stop and restart report their failure by
        // embedding the OFFLINE statement.
        String offline = "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance 'localhost' -Query 'ALTER DATABASE [db1] SET OFFLINE";
        assertTrue(message(post("v1/gi/mssql/stop", database)).contains("Failed to stop MSSQL with error: " + offline));
        assertTrue(message(post("v1/gi/mssql/restart", database)).contains("Failed to restart MSSQL with error: " + offline));
        // Start sets the database ONLINE instead, and the full quoted query must appear in its
        // message.
        assertTrue(message(post("v1/gi/mssql/start", database)).contains("Failed to start MSSQL database with error: "
                + "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance 'localhost' -Query 'ALTER DATABASE [db1] SET ONLINE'"));
    }
}
