/*
 * Drives the changes filters over HTTP on node 1 through two APIs that act on the same filters:
 * /_bpc/filter takes its arguments as a JSON body and /_bpc/filters takes them as query
 * parameters. Each test removes every filter it added. The body test ends by expecting no filters
 * at all on the node, so leftovers from any test would break it. The last test pins the 400
 * answers and their plain-text messages.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static de.solnotor.bpc.opensearch.plugin.Cluster.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The changes filters through the JSON body API (/_bpc/filter) and the query API (/_bpc/filters),
 * and the request errors they answer with.
 */
class FiltersIT {

    @BeforeAll
    static void startNode() throws Exception {
        Cluster.start(1);
    }

    @Test
    void jsonBodyApiAddsListsAndRemovesFilters() throws Exception {
        // Only this filter sets the flag. The next two leave it out, and the body API lists them
        // with false.
        assertEquals(200, call("PUT", NODE_1, "/_bpc/filter", "{\"serverUUID\":\"body-a\",\"index\":\"orders\",\"sendIndexEventsOnlyForModifiedSources\":true}").status);
        assertEquals(200, call("PUT", NODE_1, "/_bpc/filter", "{\"serverUUID\":\"body-a\",\"index\":\"invoices\"}").status);
        assertEquals(200, call("PUT", NODE_1, "/_bpc/filter", "{\"serverUUID\":\"body-b\",\"index\":\"customers\"}").status);

        // sorted makes the comparison independent of the order in which the node lists the
        // filters.
        assertEquals(filters(Map.of("index", "invoices", "sendIndexEventsOnlyForModifiedSources", false),
                        Map.of("index", "orders", "sendIndexEventsOnlyForModifiedSources", true)),
                sorted(Cluster.getJson(NODE_1, "/_bpc/filter?serverUUID=body-a")));
        // Without serverUUID the GET lists the filters of every server: two of body-a plus one of
        // body-b.
        assertEquals(3, ((List<?>) Cluster.getJson(NODE_1, "/_bpc/filter").get("filters")).size());

        // Only body-a has a filter on orders: removing body-b's is refused and body-a's stays.
        assertEquals(404, call("DELETE", NODE_1, "/_bpc/filter", "{\"serverUUID\":\"body-b\",\"index\":\"orders\"}").status);
        assertEquals(2, ((List<?>) Cluster.getJson(NODE_1, "/_bpc/filter?serverUUID=body-a").get("filters")).size());

        assertEquals(200, call("DELETE", NODE_1, "/_bpc/filter", "{\"serverUUID\":\"body-a\",\"index\":\"orders\"}").status);
        assertEquals(filters(Map.of("index", "invoices", "sendIndexEventsOnlyForModifiedSources", false)),
                Cluster.getJson(NODE_1, "/_bpc/filter?serverUUID=body-a"));

        // /_bpc/filter/all removes every filter of the server named in the body.
        assertEquals(200, call("DELETE", NODE_1, "/_bpc/filter/all", "{\"serverUUID\":\"body-a\"}").status);
        assertEquals(200, call("DELETE", NODE_1, "/_bpc/filter/all", "{\"serverUUID\":\"body-b\"}").status);
        assertEquals(filters(), Cluster.getJson(NODE_1, "/_bpc/filter"));
    }

    @Test
    void queryApiAddsListsAndRemovesFilters() throws Exception {
        // Unlike the body API, a filter added here without the flag is listed as true, as the
        // check below shows for orders.
        assertEquals(200, call("PUT", NODE_1, "/_bpc/filters?serverUUID=query-a&index=orders", null).status);
        assertEquals(200, call("PUT", NODE_1, "/_bpc/filters?serverUUID=query-a&index=invoices&sendIndexEventsOnlyForModifiedSources=false", null).status);
        assertEquals(200, call("PUT", NODE_1, "/_bpc/filters?serverUUID=query-b&index=orders", null).status);

        assertEquals(filters(Map.of("index", "invoices", "sendIndexEventsOnlyForModifiedSources", false),
                        Map.of("index", "orders", "sendIndexEventsOnlyForModifiedSources", true)),
                sorted(Cluster.getJson(NODE_1, "/_bpc/filters?serverUUID=query-a")));

        // query-c never added a filter on orders, so the delete answers 404.
        assertEquals(404, call("DELETE", NODE_1, "/_bpc/filters?serverUUID=query-c&index=orders", null).status);
        assertEquals(200, call("DELETE", NODE_1, "/_bpc/filters?serverUUID=query-b&index=orders", null).status);
        // query-a still uses the filter on orders
        assertEquals(2, ((List<?>) Cluster.getJson(NODE_1, "/_bpc/filters?serverUUID=query-a").get("filters")).size());

        // all=true takes the place of the index parameter and drops every filter of the server.
        assertEquals(200, call("DELETE", NODE_1, "/_bpc/filters?serverUUID=query-a&all=true", null).status);
        assertEquals(filters(), Cluster.getJson(NODE_1, "/_bpc/filters?serverUUID=query-a"));
    }

    @Test
    void missingParametersAndBodiesAreRefused() throws Exception {
        Cluster.Response noServer = call("PUT", NODE_1, "/_bpc/filters", null);
        assertEquals(400, noServer.status);
        // The error body is the plain message, not JSON.
        assertEquals("Request parameter 'serverUUID' is missing.", noServer.body);
        // An empty serverUUID is refused like a missing one.
        assertEquals(400, call("PUT", NODE_1, "/_bpc/filters?serverUUID=&index=orders", null).status);
        // A DELETE with neither index nor all=true is refused.
        assertEquals(400, call("DELETE", NODE_1, "/_bpc/filters?serverUUID=query-a", null).status);

        Cluster.Response missing = call("PUT", NODE_1, "/_bpc/filter", null);
        assertEquals(400, missing.status);
        assertEquals("The content in the request body is missing.", missing.body);
        Cluster.Response invalid = call("DELETE", NODE_1, "/_bpc/filter", "{not json");
        assertEquals(400, invalid.status);
        // Malformed JSON gets its own message, separate from the one for a missing body.
        assertEquals("The content in the request body is not a valid JSON.", invalid.body);
        assertEquals(400, call("DELETE", NODE_1, "/_bpc/filter/all", null).status);
    }

    @SafeVarargs
    private static Map<String, Object> filters(Map<String, Object>... filters) {
        return Map.of("filters", List.of(filters));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sorted(Map<String, Object> filters) {
        List<Map<String, Object>> list = new ArrayList<>((List<Map<String, Object>>) filters.get("filters"));
        // Orders the filters by index name, so that two lists with the same filters compare equal.
        list.sort((x, y) -> ((String) x.get("index")).compareTo((String) y.get("index")));
        return Map.of("filters", list);
    }
}
