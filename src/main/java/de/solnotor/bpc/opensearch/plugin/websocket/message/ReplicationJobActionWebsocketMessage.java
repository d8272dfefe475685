/*
 * Carries a start or stop command for one replication job as "ReplicationMessage:::" plus a JSON
 * object with "action", "jobId", "serverUUID" and "sendedAt". The fields are plain strings rather
 * than a DTO, and the JSON is assembled through an OpenSearch XContentBuilder. Receivers test the
 * text with canBeCreatedFromMessage, rebuild the message with createFromMessage, then branch on
 * isStopJobAction or isStartJobAction and read getJobId and getServerUUID.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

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

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ReplicationJobActionWebsocketMessage implements WebsocketMessage {

    /**
     * This prefix is 21 characters long, so "ReplicationMessage:::{...}" leaves "{...}" for
     * parsing.
     */
    private static final String PREFIX = "ReplicationMessage:::";

    /**
     * These are the only values the two is-checks recognise. The constructor accepts any string,
     * and for any other value both checks return false.
     */
    public static final String ACTION_STOP_JOB = "StopJob";
    public static final String ACTION_START_JOB = "StartJob";


    private final String action;

    private final String jobId;

    private final String serverUUID;

    /**
     * Set once: at construction for outgoing messages, or from "sendedAt" for received ones.
     */
    private final Instant sendedAtInUtc;


    /**
     * No validation is done here: action, jobId and serverUUID are stored exactly as given, null
     * included.
     */
    public ReplicationJobActionWebsocketMessage(String action, String jobId, String serverUUID) {
        this.action = action;
        this.jobId = jobId;
        this.serverUUID = serverUUID;

        this.sendedAtInUtc = TimestampUtil.nowInUtc();
    }


    public ReplicationJobActionWebsocketMessage(Map<String, Object> msgMap) {

        // Any missing key leaves its field null. The is-checks then return false, and the getters
        // return null.
        this.action = MapUtil.getValueAsString(msgMap, "action", null);
        this.jobId = MapUtil.getValueAsString(msgMap, "jobId", null);
        this.serverUUID = MapUtil.getValueAsString(msgMap, "serverUUID", null);

        // The nowInUtc fallback is evaluated on every call and is used only when "sendedAt" is
        // absent, which replaces the sender's time with the receiver's.
        this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc());
    }


    private Map<String, Object> asMap() {
        // The key names here must match those read by the map constructor, or a received message
        // loses the corresponding field.
        return MapUtil.mapOf(
                "action", action,
                "jobId", jobId,
                "serverUUID", serverUUID,
                "sendedAt", sendedAtInUtc
        );
    }

    private String asJsonString() throws IOException {
        // The map is written into a JSON XContentBuilder, and JsonUtil turns the builder into
        // text, unlike the sibling messages that pass the map to JsonUtil directly.
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        jsonBuilder.map(asMap());
        return JsonUtil.asJsonString(jsonBuilder);
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }


    public static ReplicationJobActionWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {

        // Stripping runs before the try, so only parse and construction errors are wrapped.
        // Callers must check canBeCreatedFromMessage first.
        String jsonMsgContent = websocketMessage.substring(PREFIX.length());

        try {
            Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);

            return new ReplicationJobActionWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '" +
                            ReplicationJobActionWebsocketMessage.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    public boolean isStopJobAction() {
        // Calling equals on the constant means a null action yields false instead of throwing.
        return ReplicationJobActionWebsocketMessage.ACTION_STOP_JOB.equals(action);
    }

    public boolean isStartJobAction() {
        return ReplicationJobActionWebsocketMessage.ACTION_START_JOB.equals(action);
    }


    public String getJobId() {
        return jobId;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        // Recomputed from the stored UTC instant on each call.
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }


    @Override
    public String toString() {
        return "ReplicationJobActionWebsocketMessage{" +
                "action='" + action + '\'' +
                ", jobId='" + jobId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
