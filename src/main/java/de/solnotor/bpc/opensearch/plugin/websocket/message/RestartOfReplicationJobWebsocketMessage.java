/*
 * Carries a restart request for a replication job as "RestartOfReplicationJobMessage:::" plus a
 * JSON object with "action" (the restart DTO's map) and "sendedAt". Building it from a DTO stamps
 * the current UTC time; getMessageToSend then serializes both fields. On receipt,
 * canBeCreatedFromMessage checks the prefix, and createFromMessage parses the rest and passes the
 * map to the map constructor. That constructor reads the same keys asMap writes, which keeps the
 * round trip intact.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;

public class RestartOfReplicationJobWebsocketMessage implements WebsocketMessage {

    /**
     * This prefix is 33 characters long and is removed before JSON parsing.
     */
    private static final String PREFIX = "RestartOfReplicationJobMessage:::";


    private final ReplicationJobRestartActionDTO restartAction;

    /**
     * Assigned once per instance, so repeated sends of one message carry the same time.
     */
    private final Instant sendedAtInUtc;


    public RestartOfReplicationJobWebsocketMessage(ReplicationJobRestartActionDTO restartAction) {

        this.restartAction = restartAction;

        this.sendedAtInUtc = TimestampUtil.nowInUtc();
    }


    public RestartOfReplicationJobWebsocketMessage(Map<String, Object> msgMap) {

        // If "action" is missing, the DTO constructor receives null.
        this.restartAction = new ReplicationJobRestartActionDTO(
                MapUtil.getValueAsMap(msgMap, "action", null));

        // The fallback time is taken now, so a message without "sendedAt" appears to have been
        // sent when it was received.
        this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc());
    }


    private Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "action", restartAction.asMap(),
                "sendedAt", sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }


    public static RestartOfReplicationJobWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {

        // This strip is outside the try, so it is not wrapped in WebsocketMessageException. Only
        // text accepted by canBeCreatedFromMessage should reach it.
        String jsonMsgContent = websocketMessage.substring(PREFIX.length());

        try {
            // The remainder must be a JSON object. A failure here or in the constructors is
            // rethrown with the full raw text attached.
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new RestartOfReplicationJobWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '"
                            + RestartOfReplicationJobWebsocketMessage.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Serializes anew on each call; IO errors from JsonUtil are wrapped.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    public ReplicationJobRestartActionDTO getRestartAction() {
        return restartAction;
    }


    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }


    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }


    @Override
    public String toString() {
        return "RestartOfReplicationJobWebsocketMessage{" +
                "restartAction=" + restartAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
