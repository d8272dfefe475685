/*
 * Carries a payload for a named list of receivers. It is encoded as the marker, then the receiver
 * ids joined by "@@@", then ":::", then the payload. createFromMessage and getMessageToSend are
 * inverses over that layout.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.util.List;

public class BroadcastToWebsocketMessage implements WebsocketMessage {

    private static final String PREFIX = "[BROADCAST_TO]";

    private final List<String> receivers;
    private final String message;


    public BroadcastToWebsocketMessage(List<String> receivers, String message) {
        this.receivers = receivers;
        this.message = message;
    }
    /**
     * Stores the inner message's encoded text, so the receivers can rebuild it with
     * WebsocketMessageFactory.create.
     */
    public BroadcastToWebsocketMessage(List<String> receivers, WebsocketMessage websocketMessage) throws WebsocketMessageException {
        this.receivers = receivers;
        this.message = websocketMessage.getMessageToSend();
    }



    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }

    public static BroadcastToWebsocketMessage createFromMessage(String websocketMessage) {

        // Call only after canBeCreatedFromMessage returned true.
        String broadcastMessage = websocketMessage.substring(PREFIX.length());

        // Cuts at the first ":::", so receiver ids must not contain ":::", while the payload may.
        // Example: "[BROADCAST_TO]a@@@b:::x:::y" gives the id text "a@@@b", which is exploded on
        // "@@@".
        String serverUUIDs = broadcastMessage.substring(0, broadcastMessage.indexOf(":::"));
        List<String> receivers = StringUtil.explode(serverUUIDs, "@@@");

        // Skips past the id text plus the separator by length rather than searching again, so in
        // the example the payload stays "x:::y".
        String message = broadcastMessage.substring((serverUUIDs + ":::").length());

        return new BroadcastToWebsocketMessage(receivers, message);
    }



    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        // Rebuilds the same layout from the receiver list, so ids containing "@@@" would come back
        // split into several ids.
        return PREFIX + StringUtil.implode("@@@", this.receivers) + ":::" + this.message;
    }



    public List<String> getReceivers() {
        return receivers;
    }

    public String getMessage() {
        return message;
    }



    @Override
    public String toString() {
        return "BroadcastToWebsocketMessage{" +
                "receivers=" + receivers +
                ", message='" + message + '\'' +
                '}';
    }

}
