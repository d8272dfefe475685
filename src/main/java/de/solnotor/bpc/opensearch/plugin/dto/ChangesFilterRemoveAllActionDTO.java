package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Changes Filter Remove All Action class.
 * <br>
 * Action Example:
 * <pre>{@code
 * {
 * "serverUUID":"bpc-id"
 * }
 * }</pre>
 */
public class ChangesFilterRemoveAllActionDTO implements OpenSearchPluginDTO {

    private final String serverUUID;

    /**
     * Creates a new ChangesFilterRemoveAllAction object.
     *
     * @param serverUUID ID of the server that will no longer receive any event
     */
    public ChangesFilterRemoveAllActionDTO(String serverUUID) {
        // A null serverUUID throws NullPointerException.
        Objects.requireNonNull(serverUUID, "serverUUID cannot be null");
        this.serverUUID = serverUUID;
    }

    /**
     * Creates a new ChangesFilterRemoveAllAction object.
     *
     * @param actionMap action as map
     */
    public ChangesFilterRemoveAllActionDTO(Map<String, Object> actionMap) {
        // A map without serverUUID yields null and fails the check in the other constructor.
        this(
                MapUtil.getValueAsString(actionMap, "serverUUID", null)
        );
    }

    @Override
    public String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "serverUUID", serverUUID
        );
    }

    /**
     * Returns the ID of the server that will no longer receive any event.
     *
     * @return the ID of the server that will no longer receive any event
     */
    public String getServerUUID() {
        return serverUUID;
    }

    @Override
    public String toString() {
        return "ChangesFilterRemoveAllActionDTO{" +
                "serverUUID='" + serverUUID + '\'' +
                '}';
    }
}
