/*
 * Carries a server's state info as "ServerStateInfo:::" followed by the DTO's map rendered as
 * JSON. Sending goes through the DTO's asMap and then JsonUtil. Receiving goes the other way:
 * strip the prefix, parse the rest into a map and build the DTO from it. The DTO's asMap and its
 * map constructor must therefore use the same keys for round trips.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.util.Map;

public class ServerStateInfoWebsocketMessage implements WebsocketMessage {

    /**
     * This prefix is 18 characters long, so "ServerStateInfo:::{...}" leaves "{...}" for parsing.
     */
    private static final String PREFIX = "ServerStateInfo:::";


    private final ServerStateInfoDTO serverStateInfo;


    public ServerStateInfoWebsocketMessage(ServerStateInfoDTO serverStateInfo) {
        this.serverStateInfo = serverStateInfo;
    }


    private String asJsonString() throws IOException {
        // Converts the DTO to a map and then to JSON text; no XContentBuilder is involved here.
        return JsonUtil.asJsonString(serverStateInfo.asMap());
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }


    public static ServerStateInfoWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {
        // The strip is inside the try, so every failure, including a null or short input, is
        // reported as a WebsocketMessageException carrying the raw text.
        try {
            String serverStateInfoJsonString = websocketMessage.substring(PREFIX.length());
            Map<String, Object> serverStateInfoMap = JsonUtil.asMap(serverStateInfoJsonString);

            ServerStateInfoDTO serverStateInfo = new ServerStateInfoDTO(serverStateInfoMap);

            return new ServerStateInfoWebsocketMessage(serverStateInfo);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '"
                            + ServerStateInfoWebsocketMessage.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // This is the exact form that canBeCreatedFromMessage and createFromMessage accept on
            // the receiving side.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    public ServerStateInfoDTO getServerStateInfo() {
        return serverStateInfo;
    }


    @Override
    public String toString() {
        return "ServerStateInfoWebsocketMessage{" +
                "serverStateInfo=" + serverStateInfo +
                '}';
    }
}
