/*
 * Carries a clear-lookup-join-caches action for replication jobs, together with its send time. It
 * is sent as the marker followed by JSON with the keys "action" and "sendedAt". The action travels
 * as the map its DTO produces and is rebuilt by the DTO's map constructor, so those two must
 * agree. New messages are stamped with the current UTC instant, while parsed ones take the stamp
 * from the JSON. Parse and format errors are wrapped in WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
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

public class ClearLookupJoinCachesOfReplicationJobsWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "ClearLookupJoinCachesOfReplicationJobsMessage:::";

    /**
     * Built either by the caller or from the "action" sub-map; asMap() on it supplies the JSON
     * form.
     */
    private final ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction;
    private final Instant sendedAtInUtc; //Save this has an UTC time!


    public ClearLookupJoinCachesOfReplicationJobsWebsocketMessage(ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction) {
        this.clearLookupJoinCachesAction = clearLookupJoinCachesAction;
        this.sendedAtInUtc = TimestampUtil.nowInUtc(); //Save this has an UTC time!
    }
    /**
     * A missing "action" key hands null to the DTO's map constructor.
     */
    public ClearLookupJoinCachesOfReplicationJobsWebsocketMessage(Map<String, Object> msgMap) {

        this.clearLookupJoinCachesAction = new ReplicationJobsClearLookupJoinCachesActionDTO( MapUtil.getValueAsMap(msgMap, "action", null) );

        //Save this has an UTC time!
        this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc());
    }



    /**
     * The Instant goes into the map as an object. For a round trip, MapUtil.getValueAsInstant must
     * accept whatever form JsonUtil writes it in.
     */
    private Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "action", this.clearLookupJoinCachesAction.asMap(),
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
     * Call only after canBeCreatedFromMessage returned true; the marker is stripped before the
     * JSON is parsed.
     */
    public static ClearLookupJoinCachesOfReplicationJobsWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {

        String jsonMsgContent = websocketMessage.substring(PREFIX.length());

        try {
            // Any failure in parsing or in the DTO constructor is caught below and rethrown with
            // the full raw message text for diagnosis.
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new ClearLookupJoinCachesOfReplicationJobsWebsocketMessage(jsonMap);

        } catch (Exception ex) {

            throw new WebsocketMessageException("Failed to create the '"+ ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.class.getName() +"' instance for the given websocket message: " + websocketMessage, ex);
        }

    }



    @Override
    public String getMessageToSend() throws WebsocketMessageException {

        try {
            // Inverse of createFromMessage: the marker followed by the JSON of the action map and
            // the stamp.
            return ( PREFIX + this.asJsonString() );

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }



    public ReplicationJobsClearLookupJoinCachesActionDTO getClearLookupJoinCachesAction() {
        return clearLookupJoinCachesAction;
    }

    /**
     * The stamp as taken at construction or from the JSON, not the time of receipt.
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
        return "ClearLookupJoinCachesOfReplicationJobsWebsocketMessage{" +
                "clearLookupJoinCachesAction=" + clearLookupJoinCachesAction +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }

}
