/*
 * Shared test helpers around a single running agent: the static initializer starts it once,
 * anonymous and call build requests to its local port, call adds a bearer token fetched on first
 * use, and the remaining helpers read JSON, poll status and run shell commands.
 */
package com.valnetra.gi_agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.jersey.jackson.JacksonFeature;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * One agent for the whole test run, started by dropwizard-testing with the shipped configuration
 * on free ports, and called over HTTP with a token from POST /createToken.
 */
public final class AgentTestSupport {

    /**
     * Port 0 on both connectors lets the server pick ports, so getLocalPort must be read after
     * startup rather than taken from the configuration file.
     */
    public static final DropwizardTestSupport<GeneratorAppConfiguration> APP = new DropwizardTestSupport<>(
            AgentApp.class, "conf/application.yml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"));
    private static final Client CLIENT = ClientBuilder.newClient().register(new JacksonFeature(Jackson.newObjectMapper()));
    private static String token;

    static {
        try {
            // Runs when the class is first loaded; a startup failure becomes
            // IllegalStateException, which surfaces as a class initialization error in the first
            // test that touches it.
            APP.before();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private AgentTestSupport() {
    }

    public static Invocation.Builder anonymous(String path) {
        return CLIENT.target("http://localhost:" + APP.getLocalPort()).path(path).request(MediaType.APPLICATION_JSON);
    }

    /**
     * Synchronized so parallel callers log in only once; the token is cached for the rest of the
     * run, and a missing authToken leaves it null so the next call tries again.
     */
    public static synchronized Invocation.Builder call(String path) {
        if (token == null) {
            token = (String) login("admin", "admin").readEntity(Map.class).get("authToken");
        }
        return anonymous(path).header(HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

    public static Response login(String username, String password) {
        return anonymous("createToken").post(Entity.json(Map.of("username", username, "password", password)));
    }

    public static Response post(String path, Object body) {
        return call(path).post(Entity.json(body));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> json(Response response) {
        return response.readEntity(Map.class);
    }

    /**
     * @return the message of a 400 answer
     */
    public static String message(Response response) {
        // Fails the test unless the status is 400, then returns the message field as text.
        assertEquals(400, response.getStatus());
        return json(response).get("message").toString();
    }

    /**
     * Polls a status path until it leaves IN_PROGRESS, for up to two minutes.
     */
    public static Map<String, Object> await(String path) throws Exception {
        // 240 polls with 500 ms sleeps bound the wait at about 120 s.
        for (int i = 0; i < 240; i++) {
            Map<String, Object> status = json(call(path).get());
            if (!"IN_PROGRESS".equals(status.get("status"))) {
                return status;
            }
            Thread.sleep(500);
        }
        throw new AssertionError(path + " still IN_PROGRESS");
    }

    /**
     * @return the trimmed output of a bash command, stderr included
     */
    public static String sh(String command) throws Exception {
        Process process = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
        // Reads all output until the stream closes before waitFor, so a full pipe cannot stall the
        // process; the exit code is not checked.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return output;
    }

    public static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
