/*
 * Holds a text that goes over the websocket exactly as given, with no prefix or JSON around it, so
 * getMessageToSend never throws.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * A text without any prefix, sent unchanged.
 */
public class PlainTextWebsocketMessage implements WebsocketMessage {

    private final String message;


    public PlainTextWebsocketMessage(String message) {
        this.message = message;
    }


    @Override
    public String getMessageToSend() {
        // A null message is returned as null.
        return message;
    }


    @Override
    public String toString() {
        return "PlainTextWebsocketMessage{" +
                "message='" + message + '\'' +
                '}';
    }
}
