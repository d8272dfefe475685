/*
 * Checks how one node lists connected servers and picks, changes and hands on the master server.
 * Both tests wait at the end until the node lists no server or no master, so whichever runs second
 * starts with an empty node. Servers join through Cluster.server; the fourth argument set to true
 * marks the server that must never become master, and SetAsMasterServer messages show who each
 * server was told is master.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1_WEBSOCKET;
import static de.solnotor.bpc.opensearch.plugin.Cluster.await;
import static de.solnotor.bpc.opensearch.plugin.Cluster.awaitMessage;
import static de.solnotor.bpc.opensearch.plugin.Cluster.bodyIfOk;
import static de.solnotor.bpc.opensearch.plugin.Cluster.call;
import static de.solnotor.bpc.opensearch.plugin.Cluster.serverUUIDs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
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
            // Waits for the server and its modules, since the modules may be listed after the UUID
            // first appears.
            await("the modules of servers-a", 10, () -> serverUUIDs(NODE_1).contains("servers-a")
                    && String.valueOf(bodyIfOk(NODE_1, "/_bpc/servers")).contains("\"m2\""));

            // get(0) assumes servers-a is the only connected server, which holds because the other
            // test waits for the node to be empty at its end.
            Map<String, Object> listed = ((List<Map<String, Object>>) Cluster.getJson(NODE_1, "/_bpc/servers").get("servers")).get(0);
            assertEquals("node-1", listed.get("nodeName"));
            assertEquals("servers-a", listed.get("serverUUID"));
            assertEquals(server.getBpcUrl(), listed.get("bpcUrl"));
            // Each loaded module is listed only with its id.
            assertEquals(List.of(Map.of("id", "m1"), Map.of("id", "m2")), listed.get("loadedModules"));
        }
        // Closing the server at the end of the try must remove it from the node's list.
        await("servers-a to be gone", 10, () -> serverUUIDs(NODE_1).isEmpty());
    }

    @Test
    void masterServerIsChosenSetAndHandedOn() throws Exception {
        // bodyIfOk gives null for a non-OK answer, so this waits until the node answers 404 for
        // the master.
        await("404 while no server is connected", 10, () -> bodyIfOk(NODE_1, "/_bpc/servers/master") == null);

        try (BpcServerStandIn a = Cluster.server("master-a", NODE_1_WEBSOCKET, false);
             BpcServerStandIn b = Cluster.server("master-b", NODE_1_WEBSOCKET, false);
             BpcServerStandIn c = Cluster.server("master-c", NODE_1_WEBSOCKET, true)) {
            // Either fit server may be chosen, the one in maintenance never.
            await("all three servers and a master", 10, () -> masterServerUUID() != null
                    && serverUUIDs(NODE_1).containsAll(List.of("master-a", "master-b", "master-c")));
            String chosen = masterServerUUID();
            // The master must be a or b; c, opened with the flag set to true, is never chosen.
            assertTrue(List.of("master-a", "master-b").contains(chosen), chosen);
            BpcServerStandIn first = chosen.equals("master-a") ? a : b;
            BpcServerStandIn other = first == a ? b : a;
            // The chosen server must be told it is master.
            awaitMessage(first, m -> m.startsWith("SetAsMasterServer:::") && m.contains("\"" + chosen + "\""), 10);

            String handedTo = other.getServerUUID();
            // Hands the master role to the other fit server; every server, c included, must then
            // be told the new master.
            assertEquals(200, call("POST", NODE_1, "/_bpc/servers/master?serverUUID=" + handedTo, null).status);
            for (BpcServerStandIn server : List.of(a, b, c)) {
                awaitMessage(server, m -> m.startsWith("SetAsMasterServer:::") && m.contains("\"" + handedTo + "\""), 10);
            }
            await(handedTo + " as master", 10, () -> handedTo.equals(masterServerUUID()));

            // Unknown UUID gives 404, the server that may not be master gives 400, and a missing
            // serverUUID gives 400.
            assertEquals(404, call("POST", NODE_1, "/_bpc/servers/master?serverUUID=unknown", null).status);
            assertEquals(400, call("POST", NODE_1, "/_bpc/servers/master?serverUUID=master-c", null).status);
            assertEquals(400, call("POST", NODE_1, "/_bpc/servers/master", null).status);

            // With the current master gone, the first server is the only fit one left and must
            // become master again.
            Cluster.disconnect(other);
            awaitMessage(first, m -> m.startsWith("SetAsMasterServer:::") && m.contains("\"" + chosen + "\""), 10);
            await(chosen + " as master again", 10, () -> chosen.equals(masterServerUUID()));
            // Disconnects the rest; afterwards the node must have no master.
            Cluster.disconnect(c, first);
        }
        await("no master", 10, () -> bodyIfOk(NODE_1, "/_bpc/servers/master") == null);
    }

    /** The UUID of the master server on node 1, or null while there is none. */
    private static String masterServerUUID() {
        // Turns any exception into an unchecked one, so the method can be used in plain
        // expressions and in the await conditions.
        try {
            String body = bodyIfOk(NODE_1, "/_bpc/servers/master");
            return body == null ? null : (String) JsonUtil.asMap(body).get("serverUUID");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
