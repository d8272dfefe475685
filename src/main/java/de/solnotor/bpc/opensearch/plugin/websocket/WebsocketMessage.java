package de.solnotor.bpc.opensearch.plugin.websocket;

/**
 * A message exchanged with the BPC servers over the websocket.
 */
public interface WebsocketMessage {

    /**
     * @return the text to send over the websocket
     * @throws WebsocketMessageException when the text cannot be built
     */
    String getMessageToSend() throws WebsocketMessageException;
}
