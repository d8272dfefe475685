/*
 * Carries a request to refresh the lookup joins of one replication job as
 * "RefreshLookupJoinsOfReplicationJobMessage:::" plus JSON holding "action" and "sendedAt". A
 * sender builds it from the action DTO, which stamps the current UTC time, and calls
 * getMessageToSend. A receiver checks the prefix with canBeCreatedFromMessage, and
 * createFromMessage then parses the JSON and hands the map to the map constructor. The keys
 * written by asMap and read by that constructor must stay in step for the round trip.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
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

public class RefreshLookupJoinsOfReplicationJobWebsocketMessage implements WebsocketMessage {

    /**
     * This prefix is 44 characters long and is distinct from the all-jobs prefix, which has "All"
     * after "Of".
     */
    private static final String PREFIX = "RefreshLookupJoinsOfReplicationJobMessage:::";


    private final ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction;

    /**
     * Fixed at construction, so it marks when the message was built, or for received messages the
     * value read from "sendedAt".
     */
    private final Instant sendedAtInUtc;


    public RefreshLookupJoinsOfReplicationJobWebsocketMessage(
            ReplicationJobRefreshLookupJoinsActionDTO restartAction) {

        // The action DTO is stored as given, without a copy or a null check.
        this.refreshLookupJoinsAction = restartAction;

        this.sendedAtInUtc = TimestampUtil.nowInUtc();
    }


    public RefreshLookupJoinsOfReplicationJobWebsocketMessage(Map<String, Object> msgMap) {

        // A missing "action" key hands null to the DTO constructor; the DTO decides how to treat
        // it.
        this.refreshLookupJoinsAction = new ReplicationJobRefreshLookupJoinsActionDTO(
                MapUtil.getValueAsMap(msgMap, "action", null));

        // The fallback is computed on every call. If "sendedAt" is absent, the local receive time
        // stands in for the send time.
        this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc());
    }


    private Map<String, Object> asMap() {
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


    public static RefreshLookupJoinsOfReplicationJobWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {

        // Stripping happens before the try, so a null or too-short input is not wrapped. Check
        // canBeCreatedFromMessage first, after which 44 characters are removed.
        String jsonMsgContent = websocketMessage.substring(PREFIX.length());

        try {
            // Everything after the prefix must be a JSON object; a parse failure or a DTO
            // construction failure becomes a WebsocketMessageException that includes the raw text.
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new RefreshLookupJoinsOfReplicationJobWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '"
                            + RefreshLookupJoinsOfReplicationJobWebsocketMessage.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // The result is exactly what canBeCreatedFromMessage and createFromMessage expect on
            // the receiving side.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    public ReplicationJobRefreshLookupJoinsActionDTO getRefreshLookupJoinsAction() {
        return refreshLookupJoinsAction;
    }


    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }


    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }


    @Override
    public String toString() {
        return "RefreshLookupJoinsOfReplicationJobWebsocketMessage{" +
                "refreshLookupJoinsAction=" + refreshLookupJoinsAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
