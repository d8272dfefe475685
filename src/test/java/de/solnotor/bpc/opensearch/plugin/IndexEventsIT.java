/*
 * Checks, on one running node, that index creation and deletion and document writes reach a server
 * connected through Cluster.server as websocket text messages. Each test opens its server in
 * try-with-resources so it disconnects at the end, drives the node over REST with call, and waits
 * for the matching text with awaitMessage. Document events are read by operation, which strips the
 * "IndexOperation:::" prefix and parses the rest as JSON. Filters put under /_bpc/filters decide
 * which indices send document events, and their sendIndexEventsOnlyForModifiedSources flag decides
 * whether a write that leaves the source unchanged still sends one.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1_WEBSOCKET;
import static de.solnotor.bpc.opensearch.plugin.Cluster.assertNoMessage;
import static de.solnotor.bpc.opensearch.plugin.Cluster.awaitMessage;
import static de.solnotor.bpc.opensearch.plugin.Cluster.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.stubs.BpcServerStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Index and document events that reach the connected servers.
 */
class IndexEventsIT {

    /**
     * Appended to an index name, this targets document id 1; refresh=true makes OpenSearch refresh
     * the shard before the write call returns.
     */
    private static final String DOC = "/_doc/1?refresh=true";

    @BeforeAll
    static void startNode() throws Exception {
        // The node is started once for the whole class, so every test uses its own server UUID and
        // index names to keep their messages and data apart.
        Cluster.start(1);
    }

    @Test
    void creatingAndDeletingAnIndexIsSentToTheServers() throws Exception {
        try (BpcServerStandIn server = Cluster.server("events-index", NODE_1_WEBSOCKET, false)) {
            assertEquals(200, call("PUT", NODE_1, "/events-created", null).status);
            // The expected text is the message type, ":::" and the JSON body, compared with
            // equals, so any extra field or other key order fails the test; the last argument is
            // the wait in seconds.
            awaitMessage(server, "IndexCreated:::{\"indexName\":\"events-created\"}"::equals, 10);

            assertEquals(200, call("DELETE", NODE_1, "/events-created", null).status);
            awaitMessage(server, "IndexDeleted:::{\"indexName\":\"events-created\"}"::equals, 10);
        }
    }

    @Test
    void documentChangesInFilteredIndicesAreSentToTheServers() throws Exception {
        try (BpcServerStandIn server = Cluster.server("events-docs", NODE_1_WEBSOCKET, false)) {
            // Two filters for the same server: one names the plain index, the other names the
            // alias that the next call attaches to events-aliased.
            call("PUT", NODE_1, "/_bpc/filters?serverUUID=events-docs&index=events-docs&sendIndexEventsOnlyForModifiedSources=false", null);
            call("PUT", NODE_1, "/_bpc/filters?serverUUID=events-docs&index=events-alias&sendIndexEventsOnlyForModifiedSources=false", null);
            // The index is created with events-alias as its alias, so writes to events-aliased
            // match only through the alias filter.
            call("PUT", NODE_1, "/events-aliased", "{\"aliases\":{\"events-alias\":{}}}");

            call("PUT", NODE_1, "/events-docs" + DOC, "{\"name\":\"first\"}");
            Map<String, Object> indexed = operation(server);
            assertEquals("events-docs", indexed.get("index"));
            assertEquals("1", indexed.get("id"));
            assertEquals("INDEX", indexed.get("operation"));
            // The expected 1 is an Integer, so this passes only if JsonUtil returns the JSON
            // number as an Integer and not as a Long.
            assertEquals(1, indexed.get("version"));
            assertEquals(Map.of("name", "first"), indexed.get("source"));

            // A create of an existing document fails and changes nothing, so the next event is the delete.
            assertEquals(409, call("PUT", NODE_1, "/events-docs/_create/1?refresh=true", "{\"name\":\"again\"}").status);
            // The delete must be the next operation message after the failed create; a stray event
            // for the rejected create would be read here and fail the DELETE check.
            call("DELETE", NODE_1, "/events-docs" + DOC, null);
            Map<String, Object> deleted = operation(server);
            assertEquals("DELETE", deleted.get("operation"));
            assertEquals("1", deleted.get("id"));

            call("PUT", NODE_1, "/events-aliased" + DOC, "{\"name\":\"aliased\"}");
            Map<String, Object> aliased = operation(server);
            // The event names the concrete index, and aliasesOfIndex lists the alias through which
            // the filter matched.
            assertEquals("events-aliased", aliased.get("index"));
            assertEquals(List.of("events-alias"), aliased.get("aliasesOfIndex"));

            // No filter names events-unfiltered or an alias of it, so this write must not produce
            // a document event.
            call("PUT", NODE_1, "/events-unfiltered" + DOC, "{\"name\":\"unfiltered\"}");
            // Waits 3 seconds for a message with the IndexOperation prefix; messages of other
            // types in that window do not count.
            assertNoMessage(server, m -> m.startsWith("IndexOperation:::"), 3);
        } finally {
            // The finally block deletes all three indices in one comma-separated call, so a failed
            // assertion does not leave them on the shared node.
            call("DELETE", NODE_1, "/events-docs,events-aliased,events-unfiltered", null);
        }
    }

    @Test
    void onlyModifiedSourcesAreSentWhenTheFilterAsksForThat() throws Exception {
        try (BpcServerStandIn server = Cluster.server("events-modified", NODE_1_WEBSOCKET, false)) {
            // This filter sets the flag to true, so a write whose source equals the stored one is
            // expected to send nothing.
            call("PUT", NODE_1, "/_bpc/filters?serverUUID=events-modified&index=events-modified&sendIndexEventsOnlyForModifiedSources=true", null);

            call("PUT", NODE_1, "/events-modified" + DOC, "{\"name\":\"first\",\"n\":1}");
            assertEquals(Map.of("name", "first", "n", 1), operation(server).get("source"));

            // Same fields and values as before, only in another key order: no event, so the source
            // comparison ignores key order.
            call("PUT", NODE_1, "/events-modified" + DOC, "{\"n\":1,\"name\":\"first\"}");
            assertNoMessage(server, m -> m.startsWith("IndexOperation:::"), 3);

            // Changing the name value makes the source differ again, so an event with the new
            // source is sent.
            call("PUT", NODE_1, "/events-modified" + DOC, "{\"name\":\"second\",\"n\":1}");
            assertEquals(Map.of("name", "second", "n", 1), operation(server).get("source"));
        } finally {
            call("DELETE", NODE_1, "/events-modified", null);
        }
    }

    /**
     * Waits up to 10 seconds for the next message with the prefix and returns its JSON body as a
     * map.
     */
    private static Map<String, Object> operation(BpcServerStandIn server) throws Exception {
        String prefix = "IndexOperation:::";
        return JsonUtil.asMap(awaitMessage(server, m -> m.startsWith(prefix), 10).substring(prefix.length()));
    }
}
