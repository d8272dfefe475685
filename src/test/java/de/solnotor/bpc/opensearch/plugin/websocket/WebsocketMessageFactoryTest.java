/*
 * Checks WebsocketMessageFactory.create on the text form of each message type. The broadcast test
 * shows how the factory tells its similar prefixes apart and splits receivers from the message
 * body. The round-trip test builds one message of each typed kind, turns it into text with
 * getMessageToSend, reads it back, and requires the same class and the same text. The last test
 * covers text without a known prefix, text with a known prefix but broken JSON, and the empty
 * string.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.PlainTextWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The wire forms of the websocket messages, read back through the factory.
 */
class WebsocketMessageFactoryTest {

    @Test
    void broadcastPrefixesAreToldApart() throws Exception {
        // The three broadcast prefixes start alike, so each must be recognised without being
        // mistaken for another.
        assertEquals("x", ((BroadcastToAllWebsocketMessage) WebsocketMessageFactory.create("[BROADCAST_TO_ALL]x")).getMessage());
        assertEquals("y", ((BroadcastToAllExceptSenderWebsocketMessage) WebsocketMessageFactory.create("[BROADCAST_TO_ALL_EXCEPT_SENDER]y")).getMessage());

        // "@@@" separates receivers and the first ":::" ends the receiver list, so the later ":::"
        // stays in the message "a:::b".
        BroadcastToWebsocketMessage to = (BroadcastToWebsocketMessage) WebsocketMessageFactory.create("[BROADCAST_TO]u1@@@u2:::a:::b");
        assertEquals(List.of("u1", "u2"), to.getReceivers());
        assertEquals("a:::b", to.getMessage());
        // The wire form rebuilt from the parsed parts equals the input.
        assertEquals("[BROADCAST_TO]u1@@@u2:::a:::b", to.getMessageToSend());
    }

    @Test
    void typedMessagesSurviveTheirWireForm() throws Exception {
        // One message of each typed kind, each built with sample values.
        List<WebsocketMessage> messages = List.of(
                new IndexCreatedWebsocketMessage("orders"),
                new IndexDeletedWebsocketMessage("orders"),
                new SetAsMasterServerWebsocketMessage("A"),
                new ReplicationJobActionWebsocketMessage(ReplicationJobActionWebsocketMessage.ACTION_START_JOB, "j1", "A"),
                new ServerStateInfoWebsocketMessage(new ServerStateInfoDTO("A", "host", "10.0.0.1", "80", null, "bpc", "http://bpc", false, true, true)),
                new ServerLoadedModulesWebsocketMessage(new LoadedModulesDTO(List.of(Map.of("id", "m1", "version", "2")))),
                new WebsocketMessageForFrontendSession("session-1", "hello"));

        for (WebsocketMessage message : messages) {
            String wireForm = message.getMessageToSend();
            WebsocketMessage readBack = WebsocketMessageFactory.create(wireForm);
            // The factory must return the same class, and reading the text back must give the same
            // text.
            assertInstanceOf(message.getClass(), readBack, wireForm);
            assertEquals(wireForm, readBack.getMessageToSend());
        }
        // Fixes the exact text of one message: type, ":::" and the JSON body.
        assertEquals("IndexCreated:::{\"indexName\":\"orders\"}", messages.get(0).getMessageToSend());
        // The start action survives the round trip as a start action.
        assertTrue(((ReplicationJobActionWebsocketMessage) WebsocketMessageFactory.create(messages.get(3).getMessageToSend())).isStartJobAction());
    }

    @Test
    void unknownTextIsPlainAndBrokenJsonIsDropped() throws Exception {
        // Text without a known prefix becomes a plain text message that keeps the text as it is.
        assertEquals("hello", ((PlainTextWebsocketMessage) WebsocketMessageFactory.create("hello")).getMessageToSend());
        // A known prefix followed by unparseable JSON yields null, as does the empty string.
        assertNull(WebsocketMessageFactory.create("ServerStateInfo:::{broken"));
        assertNull(WebsocketMessageFactory.create(""));
    }
}
