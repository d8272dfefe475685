/*
 * Wraps a payload meant for every receiver except the one it came from. It is encoded as the
 * bracketed marker followed directly by the payload. Parsing strips the marker and formatting adds
 * it back, so createFromMessage(getMessageToSend()) yields an equal payload.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

public class BroadcastToAllExceptSenderWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "[BROADCAST_TO_ALL_EXCEPT_SENDER]";

    private final String message;


    public BroadcastToAllExceptSenderWebsocketMessage(String message) {
        this.message = message;
    }
    /**
     * Stores the inner message's encoded text as the payload, so the inner message can later be
     * rebuilt by passing getMessage() to WebsocketMessageFactory.create. Any encoding failure of
     * the inner message propagates from here.
     */
    public BroadcastToAllExceptSenderWebsocketMessage(WebsocketMessage websocketMessageToBroadcast) throws WebsocketMessageException {
        this.message = websocketMessageToBroadcast.getMessageToSend();
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    /**
     * Call only after canBeCreatedFromMessage returned true. Example:
     * "[BROADCAST_TO_ALL_EXCEPT_SENDER]hello" yields the payload "hello".
     */
    public static BroadcastToAllExceptSenderWebsocketMessage createFromMessage(String websocketMessage) {

        String message = websocketMessage.substring(PREFIX.length());

        return new BroadcastToAllExceptSenderWebsocketMessage(message);
    }



    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        return PREFIX + this.message;
    }



    public String getMessage() {
        return message;
    }



    @Override
    public String toString() {
        return "BroadcastToAllExceptSenderWebsocketMessage{" +
                "message='" + message + '\'' +
                '}';
    }

}
