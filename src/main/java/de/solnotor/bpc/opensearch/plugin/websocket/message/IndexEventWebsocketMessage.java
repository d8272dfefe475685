package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

/**
 * Tells the BPC servers about an event of a whole index. Wire format is the prefix of the event
 * followed by a JSON object with "indexName".
 */
abstract class IndexEventWebsocketMessage implements WebsocketMessage {

    private final String prefix;

    private final String indexName;


    IndexEventWebsocketMessage(String prefix, String indexName) {
        this.prefix = prefix;
        this.indexName = indexName;
    }


    static boolean hasPrefix(String websocketMessage, String prefix) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(prefix);
    }


    /**
     * Reads the index name from a text with the given prefix; any failure is rethrown as
     * WebsocketMessageException with the raw message.
     */
    static String readIndexName(String websocketMessage, String prefix, Class<?> messageClass) throws WebsocketMessageException {
        try {
            return MapUtil.getValueAsString(JsonUtil.asMap(websocketMessage.substring(prefix.length())), "indexName", null);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '"
                            + messageClass.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            return prefix + JsonUtil.asJsonString(MapUtil.mapOf("indexName", indexName));
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "indexName='" + indexName + '\'' +
                '}';
    }
}
