package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

/**
 * Tells the BPC servers that an index has been deleted. Wire format is PREFIX followed by a JSON
 * object with "indexName".
 */
public class IndexDeletedWebsocketMessage extends IndexEventWebsocketMessage {

    private static final String PREFIX = "IndexDeleted:::";


    public IndexDeletedWebsocketMessage(String indexName) {
        super(PREFIX, indexName);
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return hasPrefix(websocketMessage, PREFIX);
    }


    public static IndexDeletedWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {
        return new IndexDeletedWebsocketMessage(readIndexName(websocketMessage, PREFIX, IndexDeletedWebsocketMessage.class));
    }
}
