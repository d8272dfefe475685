/*
 * Turns raw websocket text into a typed message object. It asks each known message class, in a
 * fixed order, whether the text starts with that class's marker, and builds the first class that
 * matches. Each message class offers a static check and a static parse, and the factory only
 * decides which pair to call. Text that no class claims becomes a plain-text message. Null or
 * empty input, and any WebsocketMessageException thrown while parsing, come back as null, so
 * callers must check the result before using it.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ForcedStartOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.PlainTextWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RestartOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

public class WebsocketMessageFactory {

    /**
     * Tagged with the plugin name; here it only records parse failures.
     */
    private static final Logger LOG = Loggers.getLogger(WebsocketMessageFactory.class, "os-bpc-plugin");

    /**
     * Example: "[BROADCAST_TO_ALL]hi" gives a BroadcastToAllWebsocketMessage with payload "hi",
     * "hello" falls through to a plain-text message, and "" returns null.
     */
    public static WebsocketMessage create(String msg) {

        // Empty input is rejected before any class is asked, so no class is ever checked against
        // empty text.
        if (StringUtil.isNullOrEmpty(msg)) {
            return null;
        }

        // One try covers every parse call, so a WebsocketMessageException from any class ends in a
        // logged null instead of reaching the caller.
        try {

            // The first match wins, so a new class whose marker is a prefix of another marker must
            // be tested after it. The closing bracket keeps the shown markers apart:
            // "[BROADCAST_TO_ALL]x" fails the "[BROADCAST_TO]" test because its 14th character is
            // "_" rather than "]".
            if (BroadcastToAllExceptSenderWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BroadcastToAllExceptSenderWebsocketMessage.createFromMessage(msg);

            } else if (BroadcastToAllWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BroadcastToAllWebsocketMessage.createFromMessage(msg);

            } else if (BroadcastToWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BroadcastToWebsocketMessage.createFromMessage(msg);

            } else if (BroadcastWebsocketMessage.canBeCreatedFromMessage(msg)) {
                // This marker is "BroadcastMessage:::" with a JSON body, not a bracketed tag, so
                // it cannot collide with the three bracketed broadcast forms above.
                return BroadcastWebsocketMessage.createFromMessage(msg);

            } else if (ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.createFromMessage(msg);

            } else if (ForcedStartOfReplicationJobWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ForcedStartOfReplicationJobWebsocketMessage.createFromMessage(msg);

            } else if (IndexCreatedWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return IndexCreatedWebsocketMessage.createFromMessage(msg);

            } else if (IndexDeletedWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return IndexDeletedWebsocketMessage.createFromMessage(msg);

            } else if (IndexOperationWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return IndexOperationWebsocketMessage.createFromMessage(msg);

            } else if (RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.createFromMessage(msg);

            } else if (RefreshLookupJoinsOfReplicationJobWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return RefreshLookupJoinsOfReplicationJobWebsocketMessage.createFromMessage(msg);

            } else if (ReplicationJobActionWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobActionWebsocketMessage.createFromMessage(msg);

            } else if (RestartOfReplicationJobWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return RestartOfReplicationJobWebsocketMessage.createFromMessage(msg);

            } else if (ServerLoadedModulesWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ServerLoadedModulesWebsocketMessage.createFromMessage(msg);

            } else if (ServerStateInfoWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ServerStateInfoWebsocketMessage.createFromMessage(msg);

            } else if (SetAsMasterServerWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return SetAsMasterServerWebsocketMessage.createFromMessage(msg);

            } else if (WebsocketMessageForFrontendSession.canBeCreatedFromMessage(msg)) {
                return WebsocketMessageForFrontendSession.createFromMessage(msg);

            } else {
                //No other message entity class can be used, return plain text websocket message as fallback
                return new PlainTextWebsocketMessage(msg);
            }


        } catch (WebsocketMessageException ex) {

            // The cause is logged with the stack trace and then dropped, so the caller sees the
            // same null as for empty input.
            LOG.error("Failed to create a WebsocketMessage instance.", ex);
            return null;
        }

    }

}
