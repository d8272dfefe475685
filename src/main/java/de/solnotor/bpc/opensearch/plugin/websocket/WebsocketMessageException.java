package de.solnotor.bpc.opensearch.plugin.websocket;

/**
 * Thrown when a websocket message cannot be built from a received text or into a text to send.
 */
public class WebsocketMessageException extends Exception {

    public WebsocketMessageException(String message) {
        super(message);
    }

    public WebsocketMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
