package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Changes Filter Remove Action class.
 * <br>
 * Action Example:
 * <pre>{@code
 * {
 * "serverUUID":"bpc-id",
 * "index":"index-name"
 * }
 * }</pre>
 */
public class ChangesFilterRemoveActionDTO implements OpenSearchPluginDTO {

    private final String serverUUID;
    private final String index;

    /**
     * Creates a new ChangesFilterRemoveActionDTO object.
     *
     * @param serverUUID ID of the server reporting modified documents for the specified indices
     * @param index      indices for which changes should no longer be reported
     */
    public ChangesFilterRemoveActionDTO(String serverUUID, String index) {
        // A null server id or index throws NullPointerException; empty strings pass.
        Objects.requireNonNull(serverUUID, "serverUUID cannot be null");
        Objects.requireNonNull(index, "index cannot be null");
        this.serverUUID = serverUUID;
        this.index = index;
    }

    /**
     * Creates a new ChangesFilterRemoveActionDTO object.
     *
     * @param actionMap action as map
     */
    public ChangesFilterRemoveActionDTO(Map<String, Object> actionMap) {
        // A map without serverUUID or index yields null and fails the checks above. Unlike the add
        // action, this action has no send flag.
        this(
                MapUtil.getValueAsString(actionMap, "serverUUID", null),
                MapUtil.getValueAsString(actionMap, "index", null)
        );
    }

    @Override
    public String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public Map<String, Object> asMap() {
        // The keys match those read by the map constructor, so the map round-trips.
        return MapUtil.mapOf(
                "serverUUID", serverUUID,
                "index", index
        );
    }

    /**
     * Returns the ID of the server reporting modified documents for the specified indices.
     *
     * @return the ID of the server reporting modified documents for the specified indices
     */
    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * Returns the index for which changes should no longer be reported.
     *
     * @return the index for which changes should no longer be reported
     */
    public String getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ChangesFilterRemoveActionDTO{" +
                "serverUUID='" + serverUUID + '\'' +
                ", index='" + index + '\'' +
                '}';
    }
}
