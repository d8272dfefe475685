package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

/**
 * Tells the BPC servers that an index has been created. Wire format is PREFIX followed by a JSON
 * object with "indexName".
 */
public class IndexCreatedWebsocketMessage extends IndexEventWebsocketMessage {

    private static final String PREFIX = "IndexCreated:::";


    public IndexCreatedWebsocketMessage(String indexName) {
        super(PREFIX, indexName);
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return hasPrefix(websocketMessage, PREFIX);
    }


    public static IndexCreatedWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {
        return new IndexCreatedWebsocketMessage(readIndexName(websocketMessage, PREFIX, IndexCreatedWebsocketMessage.class));
    }
}
