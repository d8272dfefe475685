/*
 * Sends the list of modules a server has loaded as "ServerLoadedModules:::" followed by a JSON
 * array, not an object. asJsonString writes the DTO into an XContentBuilder through addAsArray.
 * createFromMessage parses the remainder with asListOfMaps and passes that list to the DTO
 * constructor. The message carries no timestamp, unlike the replication messages.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ServerLoadedModulesWebsocketMessage implements WebsocketMessage {

    /**
     * This prefix is 22 characters long and is stripped before the array is parsed.
     */
    private static final String PREFIX = "ServerLoadedModules:::";


    private final LoadedModulesDTO serverLoadedModules;


    public ServerLoadedModulesWebsocketMessage(LoadedModulesDTO serverLoadedModules) {
        this.serverLoadedModules = serverLoadedModules;
    }


    private String asJsonString() throws IOException {
        // The builder is handed to the DTO, which writes its entries as an array. JsonUtil then
        // reads the finished JSON text out of the builder.
        XContentBuilder builder = XContentFactory.jsonBuilder();
        serverLoadedModules.addAsArray(builder);
        return JsonUtil.asJsonString(builder);
    }


    public static boolean canBeCreatedFromMessage(String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
    }


    public static ServerLoadedModulesWebsocketMessage createFromMessage(String websocketMessage)
            throws WebsocketMessageException {
        // Because the strip is inside the try, even a null or too-short input comes back as a
        // WebsocketMessageException.
        try {
            String loadedModulesJsonString = websocketMessage.substring(PREFIX.length());

            // The remainder must be a JSON array whose elements are objects, matching what
            // addAsArray produces on the sending side.
            List<Map<String, Object>> loadedModulesAsList = JsonUtil.asListOfMaps(loadedModulesJsonString);

            LoadedModulesDTO serverLoadedModules = new LoadedModulesDTO(loadedModulesAsList);

            return new ServerLoadedModulesWebsocketMessage(serverLoadedModules);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '" +
                            ServerLoadedModulesWebsocketMessage.class.getName()
                            + "' instance for the given websocket message: "
                            + websocketMessage, ex);
        }
    }


    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Each call builds the array again from the current DTO.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the websocket message to be send.", ex);
        }
    }


    public LoadedModulesDTO getServerLoadedModules() {
        return serverLoadedModules;
    }


    @Override
    public String toString() {
        return "ServerLoadedModulesWebsocketMessage{" +
                "serverLoadedModules=" + serverLoadedModules +
                '}';
    }
}
