package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1_WEBSOCKET;
import static de.solnotor.bpc.opensearch.plugin.Cluster.await;
import static de.solnotor.bpc.opensearch.plugin.Cluster.awaitMessage;
import static de.solnotor.bpc.opensearch.plugin.Cluster.call;
import static de.solnotor.bpc.opensearch.plugin.Cluster.serverUUIDs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.stubs.BpcServerStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connected servers and the master server, through GET /_bpc/servers and /_bpc/servers/master.
 */
class ServersIT {

    @BeforeAll
    static void startNode() throws Exception {
        Cluster.start(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void connectedServerIsListedWithItsModulesUntilItDisconnects() throws Exception {
        try (BpcServerStandIn server = Cluster.server("servers-a", NODE_1_WEBSOCKET, false, "m1", "m2")) {
            await("the modules of servers-a", 10, () -> serverUUIDs(NODE_1).contains("servers-a")
                    && String.valueOf(bodyIfOk("/_bpc/servers")).contains("\"m2\""));

            Map<String, Object> listed = ((List<Map<String, Object>>) Cluster.getJson(NODE_1, "/_bpc/servers").get("servers")).get(0);
            assertEquals("node-1", listed.get("nodeName"));
            assertEquals("servers-a", listed.get("serverUUID"));
            assertEquals(server.getBpcUrl(), listed.get("bpcUrl"));
            assertEquals(List.of(Map.of("id", "m1"), Map.of("id", "m2")), listed.get("loadedModules"));
        }
        await("servers-a to be gone", 10, () -> serverUUIDs(NODE_1).isEmpty());
    }

    @Test
    void masterServerIsChosenSetAndHandedOn() throws Exception {
        await("404 while no server is connected", 10, () -> bodyIfOk("/_bpc/servers/master") == null);

        try (BpcServerStandIn a = Cluster.server("master-a", NODE_1_WEBSOCKET, false);
             BpcServerStandIn b = Cluster.server("master-b", NODE_1_WEBSOCKET, false);
             BpcServerStandIn c = Cluster.server("master-c", NODE_1_WEBSOCKET, true)) {
            awaitMessage(a, m -> m.startsWith("SetAsMasterServer:::") && m.contains("\"master-a\""), 10);
            await("master-a as master", 10, () -> String.valueOf(bodyIfOk("/_bpc/servers/master")).contains("\"serverUUID\":\"master-a\""));
            await("all three servers", 10, () -> serverUUIDs(NODE_1).containsAll(List.of("master-a", "master-b", "master-c")));

            assertEquals(200, call("POST", NODE_1, "/_bpc/servers/master?serverUUID=master-b", null).status);
            awaitMessage(a, m -> m.startsWith("SetAsMasterServer:::") && m.contains("\"master-b\""), 10);
            awaitMessage(b, m -> m.startsWith("SetAsMasterServer:::") && m.contains("\"master-b\""), 10);
            await("master-b as master", 10, () -> String.valueOf(bodyIfOk("/_bpc/servers/master")).contains("\"serverUUID\":\"master-b\""));

            assertEquals(404, call("POST", NODE_1, "/_bpc/servers/master?serverUUID=unknown", null).status);
            assertEquals(400, call("POST", NODE_1, "/_bpc/servers/master?serverUUID=master-c", null).status);
            assertEquals(400, call("POST", NODE_1, "/_bpc/servers/master", null).status);

            Cluster.disconnect(b);
            awaitMessage(a, m -> m.startsWith("SetAsMasterServer:::") && m.contains("\"master-a\""), 10);
            await("master-a as master again", 10, () -> String.valueOf(bodyIfOk("/_bpc/servers/master")).contains("\"serverUUID\":\"master-a\""));
            Cluster.disconnect(c, a);
        }
        await("no master", 10, () -> bodyIfOk("/_bpc/servers/master") == null);
    }

    /** The body of a GET on node 1, or null when it does not answer 200. */
    private static String bodyIfOk(String path) {
        try {
            Cluster.Response response = call("GET", NODE_1, path, null);
            return response.status == 200 ? response.body : null;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
