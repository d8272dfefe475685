/*
 * Carries a message for one frontend session of a BPC server in both directions.
 * canBeCreatedFromMessage tests a received text for PREFIX, createFromMessage reads
 * frontendSessionId and message from the JSON after it, and getMessageToSend builds the same form
 * again. createFromMessage does not check the prefix itself; it only cuts off as many characters
 * as PREFIX has, so it relies on canBeCreatedFromMessage having been true for the same text.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.util.Map;

/**
 * A message meant for one frontend session of a BPC server. Wire format is PREFIX followed by a
 * JSON object with "frontendSessionId" and "message".
 */
public class WebsocketMessageForFrontendSession implements WebsocketMessage {

    private static final String PREFIX = "MessageForFrontendSession:::";

    private final String frontendSessionId;
    private final String message;


    public WebsocketMessageForFrontendSession(String frontendSessionId, String message) {
        this.frontendSessionId = frontendSessionId;
        this.message = message;
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        // A null or empty text never matches, so startsWith is never reached with null.
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }


    public static WebsocketMessageForFrontendSession createFromMessage(String websocketMessage)
            throws WebsocketMessageException {
        try {
            // The prefix is removed by length only. A null text, or one shorter than PREFIX, makes
            // this line throw, and the catch below turns that into WebsocketMessageException with
            // the raw text.
            Map<String, Object> jsonMap = JsonUtil.asMap(websocketMessage.substring(PREFIX.length()));
            // A key that the JSON lacks gives a null field rather than an error.
            return new WebsocketMessageForFrontendSession(
                    MapUtil.getValueAsString(jsonMap, "frontendSessionId", null),
                    MapUtil.getValueAsString(jsonMap, "message", null));
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '"
                            + WebsocketMessageForFrontendSession.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Any failure while building the JSON is rethrown as WebsocketMessageException, so
            // callers only have the one checked exception to handle.
            return PREFIX + JsonUtil.asJsonString(MapUtil.mapOf("frontendSessionId", frontendSessionId, "message", message));
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    @Override
    public String toString() {
        return "WebsocketMessageForFrontendSession{" +
                "frontendSessionId='" + frontendSessionId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
