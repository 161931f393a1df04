package com.valnetra.gi_agent;

import static com.valnetra.gi_agent.AgentTestSupport.call;
import static com.valnetra.gi_agent.AgentTestSupport.json;
import static com.valnetra.gi_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * The Oracle jobs that run without Oracle: the process list and discovery find nothing, and the
 * error paths that stop before any database is reached.
 */
class OracleJobsTest {

    private static String message(Response response) {
        assertEquals(400, response.getStatus());
        return (String) json(response).get("message");
    }

    @Test
    void dbListIsEmptyWithoutOracle() {
        Response response = call("v1/db/dbList").get();
        assertEquals(200, response.getStatus());
        assertEquals(List.of(), response.readEntity(List.class));
    }

    @Test
    void oracleDiscoveryIsEmptyWithoutOracle() {
        Response response = call("v1/db/discovery/oracle").get();
        assertEquals(200, response.getStatus());
        assertEquals(List.of(), response.readEntity(List.class));
    }

    @Test
    void oracleJobsRefuseRequestsTheyCannotServe() {
        Map<String, Object> connection = Map.of("host", "127.0.0.1", "port", 1, "username", "system", "password", "x");
        assertTrue(message(post("v1/db/testDbConnection", connection))
                .contains("both service and sid cannot be empty"));
        Map<String, Object> withService = new HashMap<>(connection);
        withService.put("service", "ORCL");
        assertTrue(message(post("v1/db/testDbConnection", withService)).contains("ORA-12541"));

        assertEquals("Retrieving block change tracking state available for Oracle instances only! Your DB is PG_GI_LIVE",
                message(post("v1/db/blockChangeTracking/state", Map.of("type", "PG_GI_LIVE"))));

        Map<String, Object> mount = Map.of("ip", "127.0.0.1", "source", "/tmp/gi_oracle_test", "target", "/tmp/gi_oracle_test");
        assertTrue(message(post("v1/gi/dump", Map.of("giid", "oracle-test", "volumeType", "GI_RMAN", "mountConfiguration", mount)))
                .contains("getDatabaseConfiguration()"));
    }
}
