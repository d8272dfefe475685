package de.solnotor.bpc.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.stubs.BpcServerStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The local test cluster that scripts/node.sh starts with the packaged plugin, HTTP calls to its
 * nodes, and BPC server stand-ins connected to their websockets.
 */
final class Cluster {

    static final int NODE_1 = 9200;
    static final int NODE_1_WEBSOCKET = 9201;
    static final int NODE_2 = 9210;
    static final int NODE_2_WEBSOCKET = 9211;

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final TreeSet<Integer> STARTED = new TreeSet<>();

    private Cluster() {
    }

    /**
     * Starts node 1 or 2 unless this test run has started it already, and fails when servers that
     * an earlier test left behind are still listed on it.
     */
    static synchronized void start(int node) throws Exception {
        if (STARTED.isEmpty()) {
            script("stop");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> script("stop")));
        }
        if (STARTED.add(node)) {
            assertEquals(0, script("start", String.valueOf(node)), "scripts/node.sh start " + node);
        }
        int port = node == 1 ? NODE_1 : NODE_2;
        try {
            await("no servers on node-" + node, 5, () -> serverUUIDs(port).isEmpty());
        } catch (AssertionError ex) {
            fail("Servers left behind on node-" + node + ": " + serverUUIDs(port));
        }
    }

    static synchronized void stop(int node) {
        script("stop", String.valueOf(node));
        STARTED.remove(node);
    }

    private static int script(String... args) {
        List<String> command = new ArrayList<>(List.of("bash", "scripts/node.sh"));
        command.addAll(List.of(args));
        try {
            return new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The status code and body of a call to the node with the given HTTP port. */
    static Response call(String method, int port, String path, String jsonBody) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body());
    }

    static Map<String, Object> getJson(int port, String path) throws Exception {
        Response response = call("GET", port, path, null);
        assertEquals(200, response.status, response.body);
        return JsonUtil.asMap(response.body);
    }

    /** The body of a GET on the node with the given HTTP port, or null when it does not answer 200. */
    static String bodyIfOk(int port, String path) {
        try {
            Response response = call("GET", port, path, null);
            return response.status == 200 ? response.body : null;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A stand-in connected to the websocket of the given port, with its state info and modules sent. */
    static BpcServerStandIn server(String uuid, int websocketPort, boolean maintenance, String... modules) throws Exception {
        BpcServerStandIn server = new BpcServerStandIn(uuid, "bpc-" + uuid, maintenance, true, List.of(modules));
        server.connect(websocketPort);
        return server;
    }

    /** Disconnects the servers and waits until they are gone from node 1 and from the connections setting. */
    static void disconnect(BpcServerStandIn... servers) throws InterruptedException {
        for (BpcServerStandIn server : servers) {
            server.close();
        }
        for (BpcServerStandIn server : servers) {
            String uuid = "\"serverUUID\":\"" + server.getServerUUID() + "\"";
            await(server.getServerUUID() + " to disconnect", 10, () -> !serverUUIDs(NODE_1).contains(server.getServerUUID())
                    && !String.valueOf(connectionsSetting()).contains(uuid));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object connectionsSetting() {
        try {
            return ((Map<String, Object>) getJson(NODE_1, "/_cluster/settings?flat_settings=true").get("transient")).get("os-bpc-plugin.connections");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Takes the server's messages until one matches, and returns it. */
    static String awaitMessage(BpcServerStandIn server, Predicate<String> matching, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (long left = seconds * 1000L; left > 0; left = end - System.currentTimeMillis()) {
            String message = server.received().poll(left, TimeUnit.MILLISECONDS);
            if (message != null && matching.test(message)) {
                return message;
            }
        }
        return fail("No matching message reached " + server.getServerUUID() + " within " + seconds + " s");
    }

    /** Fails if a message that matches reaches the server within the given time. */
    static void assertNoMessage(BpcServerStandIn server, Predicate<String> matching, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (long left = seconds * 1000L; left > 0; left = end - System.currentTimeMillis()) {
            String message = server.received().poll(left, TimeUnit.MILLISECONDS);
            assertTrue(message == null || !matching.test(message), "Unexpected message: " + message);
        }
    }

    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(200);
        }
    }

    /** The UUIDs of the servers that GET /_bpc/servers lists on the given node. */
    @SuppressWarnings("unchecked")
    static List<String> serverUUIDs(int port) {
        try {
            List<String> result = new ArrayList<>();
            for (Map<String, Object> server : (List<Map<String, Object>>) getJson(port, "/_bpc/servers").get("servers")) {
                result.add((String) server.get("serverUUID"));
            }
            return result;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
