/*
 * Runs two nodes and checks that they share connected servers, filters and broadcasts, and that
 * servers which leave are gone on both. The first test connects one server to each node, sets a
 * filter through node 2, indexes through node 1, relays a broadcast from node 2 to node 1, then
 * stops node 2. The second test starts from node 1 alone, lets three servers leave together, and
 * then checks that node 2 joining later lists none of them. Each test stops node 2 in its finally
 * block so the other starts from node 1 alone.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1_WEBSOCKET;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_2;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_2_WEBSOCKET;
import static de.solnotor.bpc.opensearch.plugin.Cluster.await;
import static de.solnotor.bpc.opensearch.plugin.Cluster.awaitMessage;
import static de.solnotor.bpc.opensearch.plugin.Cluster.bodyIfOk;
import static de.solnotor.bpc.opensearch.plugin.Cluster.call;
import static de.solnotor.bpc.opensearch.plugin.Cluster.serverUUIDs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.stubs.BpcServerStandIn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Connections, filters and broadcasts shared by the two nodes of a cluster.
 */
class TwoNodeClusterIT {

    @Test
    void nodesShareServersFiltersAndBroadcasts() throws Exception {
        Cluster.start(1);
        // Both nodes are started before any server connects.
        Cluster.start(2);
        try (BpcServerStandIn a = Cluster.server("cluster-a", NODE_1_WEBSOCKET, false);
             BpcServerStandIn b = Cluster.server("cluster-b", NODE_2_WEBSOCKET, false)) {
            Set<String> both = Set.of("cluster-a", "cluster-b");
            // HashSet comparison ignores order and duplicates in the listed UUIDs.
            await("both servers on node 1", 20, () -> new HashSet<>(serverUUIDs(NODE_1)).equals(both));
            await("both servers on node 2", 20, () -> new HashSet<>(serverUUIDs(NODE_2)).equals(both));

            // a filter set through node 2 applies to a document indexed through node 1
            long start = System.currentTimeMillis();
            // Setting the filter through node 2 must answer 200 within 5 seconds of wall clock.
            assertEquals(200, call("PUT", NODE_2, "/_bpc/filters?serverUUID=cluster-a&index=cluster-docs&sendIndexEventsOnlyForModifiedSources=false", null).status);
            assertTrue(System.currentTimeMillis() - start < 5000, "setting the filter took too long");
            // 201 because document 1 is new in this index.
            assertEquals(201, call("PUT", NODE_1, "/cluster-docs/_doc/1", "{\"n\":1}").status);
            awaitMessage(a, m -> m.startsWith("IndexOperation:::") && m.contains("\"index\":\"cluster-docs\""), 10);
            // The test expects both servers to receive the event, though the filter names only
            // cluster-a.
            awaitMessage(b, m -> m.startsWith("IndexOperation:::") && m.contains("\"index\":\"cluster-docs\""), 10);

            // The text after "[BROADCAST_TO]" names the receiver before ":::", and cluster-a must
            // get only the part after it.
            b.send("[BROADCAST_TO]cluster-a:::from node 2");
            awaitMessage(a, "from node 2"::equals, 10);

            // _cat/nodes on node 1 must list both node names.
            assertEquals(List.of("node-1", "node-2"), nodeNames());

            Cluster.stop(2);
            // Stopping node 2 ends b's connection, so node 1 must keep only cluster-a.
            await("cluster-b to leave node 1", 20, () -> serverUUIDs(NODE_1).equals(List.of("cluster-a")));
            Cluster.disconnect(a);
        } finally {
            // Stops node 2 and deletes the index whether or not the test passed.
            Cluster.stop(2);
            call("DELETE", NODE_1, "/cluster-docs", null);
        }
    }

    @Test
    void serversThatLeaveTogetherAreGoneOnTheMasterNodeAndOnANodeThatJoinsLater() throws Exception {
        Cluster.stop(2);
        Cluster.start(1);
        // The three servers are opened on node 1 before the try, and the finally block closes them
        // again if the test fails first.
        List<BpcServerStandIn> servers = List.of(Cluster.server("together-d", NODE_1_WEBSOCKET, false),
                Cluster.server("together-e", NODE_1_WEBSOCKET, false), Cluster.server("together-f", NODE_1_WEBSOCKET, false));
        try {
            await("the three servers and a master", 10, () -> serverUUIDs(NODE_1).size() == 3
                    && bodyIfOk(NODE_1, "/_bpc/servers/master") != null);
            // All three close at once, and node 1 must then list no server and no master.
            servers.forEach(BpcServerStandIn::close);
            await("no servers on node 1", 15, () -> serverUUIDs(NODE_1).isEmpty());
            await("no master server", 10, () -> bodyIfOk(NODE_1, "/_bpc/servers/master") == null);

            // node 2 takes the servers over from the connections setting when it joins
            Cluster.start(2);
            // Node 2, joining after the servers left, must not list them, and node 1 must still
            // list none.
            assertEquals(List.of(), serverUUIDs(NODE_2));
            assertEquals(List.of(), serverUUIDs(NODE_1));
        } finally {
            servers.forEach(BpcServerStandIn::close);
            Cluster.stop(2);
        }
    }

    private static List<String> nodeNames() throws Exception {
        // _cat/nodes with h=name gives one name per line; splitting on whitespace and sorting
        // makes the order independent of the node's answer.
        List<String> names = new ArrayList<>(List.of(call("GET", NODE_1, "/_cat/nodes?h=name", null).body.trim().split("\\s+")));
        names.sort(String::compareTo);
        return names;
    }
}
