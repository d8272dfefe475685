/*
 * Carries a request to refresh the lookup joins of all replication jobs, together with a
 * timestamp, as "RefreshLookupJoinsOfAllReplicationJobsMessage:::" plus a JSON object. The object
 * has an "action" key holding the DTO's map and a "sendedAt" key. The DTO constructor stamps the
 * current UTC time when a message is built for sending. createFromMessage feeds the parsed JSON to
 * the map constructor, which reads the same two keys back. asMap and that constructor must
 * therefore keep identical key names, or received messages lose their action or timestamp.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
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

public class RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage implements WebsocketMessage {

    /**
     * This prefix is 48 characters long. It differs from the single-job prefix right after "Of",
     * so startsWith never mistakes one message type for the other.
     */
    private static final String PREFIX = "RefreshLookupJoinsOfAllReplicationJobsMessage:::";


    private final ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction;

    /**
     * Set once per instance. On the sending side it records construction time, not the moment
     * getMessageToSend runs, so sending the same instance twice repeats the value.
     */
    private final Instant sendedAtInUtc;


    public RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(
            ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {

        this.refreshLookupJoinsAction = refreshLookupJoinsAction;

        this.sendedAtInUtc = TimestampUtil.nowInUtc();
    }


    public RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(Map<String, Object> msgMap) {

        // When "action" is absent, null is passed to the DTO constructor; what happens then
        // depends on that DTO.
        this.refreshLookupJoinsAction = new ReplicationJobsRefreshLookupJoinsActionDTO(
                MapUtil.getValueAsMap(msgMap, "action", null));

        // The nowInUtc fallback is evaluated even when "sendedAt" is present. When the key is
        // missing, the receiver's current time replaces the sender's.
        this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc());
    }


    private Map<String, Object> asMap() {
        // Produces the object whose keys the map constructor reads back, nesting the action DTO as
        // its own map.
        return MapUtil.mapOf(
                "action", refreshLookupJoinsAction.asMap(),
                "sendedAt", sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }


    public static RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {

        // The strip runs before the try, so only JSON parsing and construction errors are wrapped.
        // Callers must check canBeCreatedFromMessage first; for valid input it removes 48
        // characters.
        String jsonMsgContent = websocketMessage.substring(PREFIX.length());

        try {
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '"
                            + RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Builds the JSON on every call, so the text always reflects the stored action and
            // timestamp. Failures surface as WebsocketMessageException.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    public ReplicationJobsRefreshLookupJoinsActionDTO getRefreshLookupJoinsAction() {
        return refreshLookupJoinsAction;
    }


    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }


    public LocalDateTime getSendedAtInLocalDateTime() {
        // Derived from the stored UTC instant by TimestampUtil on each call; nothing extra is
        // stored.
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }


    @Override
    public String toString() {
        return "RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage{" +
                "refreshLookupJoinsAction=" + refreshLookupJoinsAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
