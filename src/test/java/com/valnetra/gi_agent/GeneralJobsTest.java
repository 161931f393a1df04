/*
 * Exercises the agent's general HTTP endpoints against a running instance reached through
 * AgentTestSupport: login, token enforcement, version and OS reports, hardware info, directory
 * checks, log zipping and the Swagger page. Each test sends a request through the shared static
 * helpers. It then compares the status code or the parsed JSON body with a value taken from the
 * host where it can, such as the os.name property or /proc/meminfo.
 */
package com.valnetra.gi_agent;

import static com.valnetra.gi_agent.AgentTestSupport.anonymous;
import static com.valnetra.gi_agent.AgentTestSupport.base64;
import static com.valnetra.gi_agent.AgentTestSupport.call;
import static com.valnetra.gi_agent.AgentTestSupport.json;
import static com.valnetra.gi_agent.AgentTestSupport.login;
import static com.valnetra.gi_agent.AgentTestSupport.message;
import static com.valnetra.gi_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class GeneralJobsTest {

    @Test
    void loginGivesTokenAndWrongPasswordGivesErrorBody() {
        Response ok = login("admin", "admin");
        assertEquals(200, ok.getStatus());
        // String.split drops trailing empty strings, so "a.b.c" passes while "a.b." yields two
        // parts and fails.
        assertTrue(((String) json(ok).get("authToken")).split("\\.").length == 3);

        Response wrong = login("admin", "wrong");
        assertEquals(403, wrong.getStatus());
        // The body is compared to this exact two-key map, so any extra field in the error JSON
        // fails the test.
        assertEquals(Map.of("code", 403, "message", "Login failed for a user 'admin'"), json(wrong));
    }

    @Test
    void endpointsRefuseCallsWithoutToken() {
        assertEquals(401, anonymous("v1/db/dbSize").post(Entity.json("{}")).getStatus());
    }

    @Test
    void versionAndOs() {
        Map<String, Object> version = json(anonymous("general/version").get());
        assertEquals("v1", version.get("apiVersion"));
        // Exactly three keys are expected, so adding or removing a field in the version body
        // breaks this check.
        assertEquals(3, version.size());
        Map<String, Object> os = json(call("general/os").get());
        assertEquals(System.getProperty("os.name"), os.get("OS_NAME"));
    }

    @Test
    void hardwareInfo() throws Exception {
        Response response = call("v1/system/hardware/info").get();
        assertEquals(200, response.getStatus());
        // With (?s), .*? can cross newlines, so the whole file collapses to the captured digits;
        // "MemTotal: 2048 kB" yields 2048, and 2048 × 1024 = 2097152 is the expected byte count.
        // This only works where /proc/meminfo exists.
        long memTotalKb = Long.parseLong(Files.readString(Path.of("/proc/meminfo")).replaceAll("(?s).*?MemTotal:\\s*(\\d+) kB.*", "$1"));
        assertEquals(memTotalKb * 1024, ((Number) json(response).get("memoryCapacityBytes")).longValue());
    }

    @Test
    void verifyDirectoryPaths() throws Exception {
        String dir = Files.createTempDirectory("paths").toString();
        assertEquals(200, post("v1/system/verify/directory/paths", Map.of("pathsBase64", Set.of(base64(dir)))).getStatus());
        // The exact message is expected for a subdirectory that was never created inside a fresh
        // temp directory.
        assertEquals("Directory " + dir + "/missing does not exist or is not directory or it cannot be determined if the file is a directory or not",
                message(post("v1/system/verify/directory/paths", Map.of("pathsBase64", Set.of(base64(dir + "/missing"))))));
    }

    @Test
    void zipLogsHoldsTheAgentLog() throws Exception {
        List<String> names = new ArrayList<>();
        // Uses a plain URL stream with no headers set, reads the zip straight from the response
        // and collects every entry name.
        try (ZipInputStream zip = new ZipInputStream(new URL("http://localhost:" + AgentTestSupport.APP.getLocalPort()
                + "/v1/files/zipLogs?date=" + LocalDate.now()).openStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.contains("gi_agent-backend.log"), names.toString());
        // A date that is not in ISO form, such as "yesterday", must give 400 instead of a zip.
        HttpURLConnection badDate = (HttpURLConnection) new URL("http://localhost:" + AgentTestSupport.APP.getLocalPort()
                + "/v1/files/zipLogs?date=yesterday").openConnection();
        assertEquals(400, badDate.getResponseCode());
    }

    @Test
    void swaggerPageListsTheApi() {
        // Only checks that the HTML page refers to /swagger.json; the JSON document must then list
        // the postgres refresh path under "paths".
        String page = anonymous("swagger").accept("text/html").get(String.class);
        assertTrue(page.contains("/swagger.json"));
        Map<String, Object> api = json(anonymous("swagger.json").get());
        assertNotNull(((Map<?, ?>) api.get("paths")).get("/v1/gi/postgres/refresh"));
    }
}
