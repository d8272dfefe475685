/*
 * Checks equals and hashCode of the job actions and server DTOs when their map lacks keys, and
 * checks that loaded modules compare equal whatever their order.
 */
package de.solnotor.bpc.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Equality of the job actions and server DTOs, also when a map left out a key.
 */
class EqualityTest {

    @Test
    void jobActionsWithoutJobIdOrServerAreComparedWithoutFailing() {
        // An action built from an empty map has neither job ID nor server, and it must compare as
        // unequal rather than throw.
        assertNotEquals(new ReplicationJobStartAction(Map.of()), new ReplicationJobStartAction("j1", "A"));
        assertNotEquals(new ReplicationJobStopAction(Map.of("replicationJobId", "j1")), new ReplicationJobStopAction("j1", "A"));
        // A missing server key is expected to compare like a null server.
        assertEquals(new ReplicationJobStopAction(Map.of("replicationJobId", "j1")), new ReplicationJobStopAction("j1", null));
    }

    @Test
    void aServerThatSentNoStateInfoYetCanBeHashedAndCompared() {
        ConnectedServerDTO withoutStateInfo = new ConnectedServerDTO(Map.of("nodeName", "node-1"));
        ConnectedServerDTO withStateInfo = new ConnectedServerDTO(Map.of("nodeName", "node-1", "serverUUID", "A"));

        // A set size of 2 shows that a DTO without serverUUID can be hashed and differs from one
        // that has it.
        assertEquals(2, new HashSet<>(List.of(withoutStateInfo, withStateInfo)).size());
    }

    @Test
    void theSameModulesInAnotherOrderAreEqualAndHashAlike() {
        LoadedModulesDTO m1m2 = new LoadedModulesDTO(List.of(Map.of("id", "m1"), Map.of("id", "m2")));
        LoadedModulesDTO m2m1 = new LoadedModulesDTO(List.of(Map.of("id", "m2"), Map.of("id", "m1")));

        // Equal objects that also share one set entry show that equality and hash ignore the order
        // of the modules.
        assertEquals(m1m2, m2m1);
        assertEquals(1, new HashSet<>(List.of(m1m2, m2m1)).size());
    }
}
