/*
 * Unit tests of ChangesFilters, which expect one shared filter per index, tagged with the server
 * UUIDs that added it. Through add, remove, removeAll, getFilter and a JSON round trip, they fix
 * which calls report a change and which filter remains.
 */
package de.solnotor.bpc.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The changes filters of the servers.
 */
class ChangesFiltersTest {

    @Test
    void addingReportsOnlyNewServersAndKeepsTheFirstFlag() {
        ChangesFilters filters = new ChangesFilters();

        assertTrue(filters.add("A", "orders", true));
        // A second add by A for orders returns false and keeps the first flag, true, as the
        // getFilter check below asserts.
        assertFalse(filters.add("A", "orders", false));
        // B joining an existing filter counts as new, while a null server UUID is refused.
        assertTrue(filters.add("B", "orders", false));
        assertFalse(filters.add(null, "orders", false));

        assertTrue(filters.getFilter("orders", null).isSendIndexEventsOnlyForModifiedSources());
        assertEquals(1, filters.getAll("B").size());
        // A server without filters gets an empty list rather than null.
        assertEquals(0, filters.getAll("C").size());
    }

    @Test
    void removingAServersFilterThatItNeverHadIsRefused() {
        ChangesFilters filters = new ChangesFilters();
        filters.add("A", "orders", false);

        // A UUID that never added the filter cannot remove it, and A's filter stays in place.
        assertFalse(filters.remove("B", "orders"));
        assertFalse(filters.removeAll("B"));
        assertEquals(1, filters.getAll("A").size());

        assertTrue(filters.remove("A", "orders"));
        assertNull(filters.getFilter("orders", null));
        assertFalse(filters.remove("A", "orders"));
    }

    @Test
    void aFilterStaysWhileAnotherServerStillUsesIt() {
        ChangesFilters filters = new ChangesFilters();
        filters.add("A", "orders", false);
        filters.add("A", "invoices", false);
        filters.add("B", "orders", false);

        // invoices, which only A used, disappears, but orders stays because B still uses it.
        assertTrue(filters.removeAll("A"));

        assertEquals(List.of(), filters.getAll("A"));
        assertEquals("orders", filters.getFilter("orders", null).getIndex());
        assertNull(filters.getFilter("invoices", null));
    }

    @Test
    void anIndexIsFoundThroughItsOwnFilterBeforeItsAliases() {
        ChangesFilters filters = new ChangesFilters();
        filters.add("A", "orders-alias", false);

        // With no filter on the index itself, getFilter falls back to a filter on one of the given
        // aliases; when no alias matches, it gives null.
        assertEquals("orders-alias", filters.getFilter("orders-2024", Set.of("other", "orders-alias")).getIndex());
        assertNull(filters.getFilter("orders-2024", Set.of("other")));

        filters.add("A", "orders-2024", true);
        // Once the index has a filter of its own, that filter wins over the alias filter.
        assertEquals("orders-2024", filters.getFilter("orders-2024", Set.of("orders-alias")).getIndex());
    }

    @Test
    void theSettingFormRebuildsTheSameFilters() throws Exception {
        ChangesFilters filters = new ChangesFilters();
        filters.add("A", "orders", true);
        filters.add("B", "orders", true);
        filters.add("B", "invoices", false);

        ChangesFilters copy = new ChangesFilters();
        // asJsonString is parsed back into a map, and createChangesFilters followed by
        // processChangesFilters rebuilds the filters on an empty instance, which then counts as
        // initialized.
        copy.processChangesFilters(copy.createChangesFilters(JsonUtil.asMap(filters.asJsonString())));

        assertTrue(copy.isInitialized());
        // getAll(null) counts the filters of every server.
        assertEquals(filters.getAll(null).size(), copy.getAll(null).size());
        assertEquals(2, copy.getAll("B").size());
        assertTrue(copy.getFilter("orders", null).belongsToServerUUID("A"));
        assertFalse(copy.getFilter("invoices", null).isSendIndexEventsOnlyForModifiedSources());
    }
}
