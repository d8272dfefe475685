/*
 * Carries a forced-start action for a replication job, together with its send time. It is sent as
 * the marker followed by JSON with the keys "action" and "sendedAt". The action DTO supplies its
 * own map for sending and is rebuilt from that map when parsing, so its asMap and map constructor
 * must match. Locally created messages are stamped with the current UTC instant, while parsed ones
 * keep the sender's stamp. Failures in either direction become WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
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

public class ForcedStartOfReplicationJobWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "ForcedStartOfReplicationJobMessage:::";

    /**
     * Holds the action DTO, whose asMap() forms the "action" JSON object.
     */
    private final ReplicationJobForcedStartActionDTO forcedStartAction;
    private final Instant sendedAtInUtc; //Save this has an UTC time!


    public ForcedStartOfReplicationJobWebsocketMessage(ReplicationJobForcedStartActionDTO forcedStartAction) {
        this.forcedStartAction = forcedStartAction;
        this.sendedAtInUtc = TimestampUtil.nowInUtc(); //Save this has an UTC time!
    }
    /**
     * A missing "action" key passes null to the DTO constructor. A missing "sendedAt" uses the
     * parse time instead of failing.
     */
    public ForcedStartOfReplicationJobWebsocketMessage(Map<String, Object> msgMap) {
        this.forcedStartAction = new ReplicationJobForcedStartActionDTO( MapUtil.getValueAsMap(msgMap, "action", null) );
        this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()); //Save this has an UTC time!
    }



    /**
     * The key names here must match those read by the map constructor, or fields are lost on the
     * round trip.
     */
    private Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "action", this.forcedStartAction.asMap(),
                "sendedAt", this.sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString( this.asMap() );
    }



    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    /**
     * Only the JSON parse and the construction sit inside the try, and their errors are rethrown
     * with the raw message attached.
     */
    public static ForcedStartOfReplicationJobWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {

        String jsonMsgContent = websocketMessage.substring(PREFIX.length());

        try {
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new ForcedStartOfReplicationJobWebsocketMessage(jsonMap);

        } catch (Exception ex) {

            throw new WebsocketMessageException("Failed to create the '"+ ForcedStartOfReplicationJobWebsocketMessage.class.getName() +"' instance for the given websocket message: " + websocketMessage, ex);
        }

    }



    @Override
    public String getMessageToSend() throws WebsocketMessageException {

        try {
            // The marker is prepended so that canBeCreatedFromMessage and the factory recognise
            // the text on the receiving side.
            return ( PREFIX + this.asJsonString() );

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }



    public ReplicationJobForcedStartActionDTO getForcedStartAction() {
        return forcedStartAction;
    }

    /**
     * Returns the stored Instant as is.
     */
    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }
    /**
     * CAUTION: The return LocalDateTime instance has no real local date/time object. You MUST refer to UTC! Cause the given timestamps are generated in UTC time zone.
     */
    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(this.sendedAtInUtc);
    }



    @Override
    public String toString() {
        return "ForcedStartOfReplicationJobWebsocketMessage{" +
                "forcedStartAction=" + forcedStartAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }

}
