/*
 * A typed event made of a sender, a send time in UTC epoch milliseconds, a type name and a data
 * map. It is sent as "BroadcastMessage:::" followed by a JSON object holding those four fields.
 * Parsing turns the JSON into a map and reads each field with a default. Formatting builds the
 * same map again and serializes it through OpenSearch XContent. Unlike the bracketed messages,
 * both directions wrap any failure in WebsocketMessageException, which the factory logs and turns
 * into null.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class BroadcastWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "BroadcastMessage:::";

    private final String sender;
    /**
     * Milliseconds since the epoch in UTC; 0 when the key is missing from parsed JSON.
     */
    private final long sendedAtUtcMilli;
    private final String type;
    private final Map<String, Object> data;


    public BroadcastWebsocketMessage(String sender, long sendedAtUtcMilli, String type, Map<String, Object> data) {
        this.sender = sender;
        this.sendedAtUtcMilli = sendedAtUtcMilli;
        this.type = type;
        this.data = data;
    }
    public BroadcastWebsocketMessage(String sender, LocalDateTime sendedAt, String type, Map<String, Object> data) {
        this.sender = sender;
        // The LocalDateTime is read as UTC wall time: 1970-01-01T00:00:01 becomes 1000.
        this.sendedAtUtcMilli = sendedAt.toInstant(ZoneOffset.UTC).toEpochMilli();
        this.type = type;
        this.data = data;
    }
    /**
     * The key names must match those written by asMap. A missing key leaves sender, type or data
     * null, and the time 0.
     */
    public BroadcastWebsocketMessage(Map<String, Object> dataMap) {
        this.sender = MapUtil.getValueAsString(dataMap, "sender", null);
        this.sendedAtUtcMilli = MapUtil.getValueAsLong(dataMap, "sendedAtUtcMilli", 0L);
        this.type = MapUtil.getValueAsString(dataMap, "type", null);
        this.data = MapUtil.getValueAsMap(dataMap, "data", null);
    }



    /**
     * Single source of the JSON key names. Renaming one here without changing the map constructor
     * breaks the round trip.
     */
    private Map<String, Object> asMap() {
        return MapUtil.mapOf(
            "sender", this.sender,
            "sendedAtUtcMilli", this.sendedAtUtcMilli,
            "type", this.type,
            "data", this.data
        );
    }

    /**
     * Goes through an XContent builder, so the nested data map is written as a JSON object rather
     * than a string.
     */
    private String asJsonString() throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        jsonBuilder.map( this.asMap() );
        return JsonUtil.asJsonString(jsonBuilder);
    }



    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static BroadcastWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {

        // Catching Exception means malformed JSON, as well as any runtime error from substring or
        // the map reads, surfaces as WebsocketMessageException.
        try {

            String jsonMsgContent = websocketMessage.substring(PREFIX.length());

            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new BroadcastWebsocketMessage(jsonMap);

        } catch (Exception ex) {

            throw new WebsocketMessageException("Failed to create the '"+ BroadcastWebsocketMessage.class.getName() +"' instance for the given websocket message: " + websocketMessage, ex);
        }

    }



    @Override
    public String getMessageToSend() throws WebsocketMessageException {

        try {
            // Produces the marker plus JSON that createFromMessage reads back into equal field
            // values.
            return (PREFIX + this.asJsonString());

        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }



    public String getSender() {
        return sender;
    }

    public long getSendedAtUtcMilli() {
        return sendedAtUtcMilli;
    }

    public String getType() {
        return type;
    }
    /**
     * Uses Objects.equals, so isType(null) is true when the parsed JSON had no "type" key.
     */
    public boolean isType(String type) {
        return Objects.equals(this.type, type);
    }

    public Map<String, Object> getData() {
        return data;
    }



    @Override
    public String toString() {
        return "BroadcastWebsocketMessage{" +
                "sender='" + sender + '\'' +
                ", sendedAtUtcMilli=" + sendedAtUtcMilli +
                ", type='" + type + '\'' +
                ", data=" + data +
                '}';
    }

}
