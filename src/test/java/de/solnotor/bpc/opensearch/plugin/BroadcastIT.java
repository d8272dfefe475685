package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1_WEBSOCKET;
import static de.solnotor.bpc.opensearch.plugin.Cluster.await;
import static de.solnotor.bpc.opensearch.plugin.Cluster.awaitMessage;
import static de.solnotor.bpc.opensearch.plugin.Cluster.serverUUIDs;

import de.solnotor.bpc.stubs.BpcServerStandIn;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Broadcasts that one server sends to the others.
 */
class BroadcastIT {

    @BeforeAll
    static void startNode() throws Exception {
        Cluster.start(1);
    }

    @Test
    void broadcastsReachTheirReceivers() throws Exception {
        try (BpcServerStandIn a = Cluster.server("broadcast-a", NODE_1_WEBSOCKET, false);
             BpcServerStandIn b = Cluster.server("broadcast-b", NODE_1_WEBSOCKET, false)) {
            // Nothing is sent until node 1 lists both UUIDs, so that neither server can miss a
            // broadcast by not being registered yet.
            await("both servers", 10, () -> serverUUIDs(NODE_1).containsAll(List.of("broadcast-a", "broadcast-b")));

            a.send("[BROADCAST_TO_ALL]to-all");
            awaitMessage(a, "to-all"::equals, 10);
            awaitMessage(b, "to-all"::equals, 10);

            a.send("[BROADCAST_TO_ALL_EXCEPT_SENDER]except-a");
            awaitMessage(b, "except-a"::equals, 10);

            // The part before ':::' is the UUID of the receiving server, and only the part after
            // it arrives.
            a.send("[BROADCAST_TO]broadcast-b:::only-b");
            awaitMessage(b, "only-b"::equals, 10);

            a.send("plain text");
            awaitMessage(b, "plain text"::equals, 10);
            // a receives its plain text, but neither the text meant for all but a nor the one for b
            awaitMessage(a, m -> {
                if (m.equals("except-a") || m.equals("only-b")) {
                    throw new AssertionError("broadcast-a received " + m);
                }
                return m.equals("plain text");
            }, 10);
            // Waits until both servers are gone from node 1 and from the connections setting, so
            // that Cluster.start in later test classes finds no servers left behind.
            Cluster.disconnect(a, b);
        }
    }
}
