/*
 * Carries an index-operation DTO over a websocket as the text "IndexOperation:::" followed by the
 * DTO's JSON. getMessageToSend builds that text. A receiver tests incoming text with
 * canBeCreatedFromMessage and then rebuilds the message with createFromMessage, which strips the
 * prefix, parses the remainder into a map and passes the map to the DTO constructor.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.util.Map;

public class IndexOperationWebsocketMessage implements WebsocketMessage {

    /**
     * Tags this message type and is cut off before parsing. It is 17 characters long, so
     * "IndexOperation:::{...}" leaves "{...}" for the JSON parser.
     */
    private static final String PREFIX = "IndexOperation:::";

    private final IndexOperationDTO indexOperation;


    public IndexOperationWebsocketMessage(IndexOperationDTO indexOperation) {
        this.indexOperation = indexOperation;
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        // Only checks the leading marker, not whether the JSON after it is valid, so
        // createFromMessage can still fail on text this accepts.
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }


    public static IndexOperationWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {
        // The prefix strip sits inside the try here. That way a too-short or null input is also
        // reported as a WebsocketMessageException that carries the raw text.
        try {
            String indexOperationJson = websocketMessage.substring(PREFIX.length());

            Map<String, Object> indexOperationResultAsMap = JsonUtil.asMap(indexOperationJson);
            // The DTO constructor alone interprets the parsed map, so the keys it reads must match
            // those its asJsonString writes for a round trip to work.
            IndexOperationDTO indexOperation = new IndexOperationDTO(indexOperationResultAsMap);

            return new IndexOperationWebsocketMessage(indexOperation);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '"
                            + IndexOperationWebsocketMessage.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Serialization runs on every call rather than once, and any failure from the DTO is
            // wrapped in WebsocketMessageException.
            return PREFIX + indexOperation.asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    public IndexOperationDTO getIndexOperation() {
        return indexOperation;
    }


    @Override
    public String toString() {
        return "IndexOperationWebsocketMessage{" +
                "indexOperation=" + indexOperation +
                '}';
    }
}
