/*
 * Wraps a payload meant for every receiver, encoded as "[BROADCAST_TO_ALL]" followed directly by
 * the payload. Only a raw-string constructor exists, so wrapping another message means passing its
 * getMessageToSend() text.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

public class BroadcastToAllWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "[BROADCAST_TO_ALL]";

    private final String message;


    public BroadcastToAllWebsocketMessage(String message) {
        this.message = message;
    }



    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    /**
     * Call only after canBeCreatedFromMessage returned true. The bare marker "[BROADCAST_TO_ALL]"
     * yields an empty payload, not null.
     */
    public static BroadcastToAllWebsocketMessage createFromMessage(String websocketMessage) {

        String message = websocketMessage.substring(PREFIX.length());

        return new BroadcastToAllWebsocketMessage(message);
    }



    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        // Exact inverse of createFromMessage, so the payload survives a round trip unchanged.
        return PREFIX + this.message;
    }



    public String getMessage() {
        return message;
    }



    @Override
    public String toString() {
        return "BroadcastToAllWebsocketMessage{" +
                "message='" + message + '\'' +
                '}';
    }

}
