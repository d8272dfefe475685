package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Changes Filter Add Action DTO class.
 * <br>
 * Action Example:
 * <pre>{@code
 * {
 * "serverUUID":"bpc-id",
 * "index":"index-name",
 * "sendIndexEventsOnlyForModifiedSources":true
 * }
 * }</pre>
 */
public class ChangesFilterAddActionDTO implements OpenSearchPluginDTO {

    /**
     * All fields are final; serverUUID and index are never null once construction succeeds.
     */
    private final String serverUUID;
    private final String index;
    private final boolean sendIndexEventsOnlyForModifiedSources;

    /**
     * Creates a new ChangesFilterAddActionDTO object.
     *
     * @param serverUUID                             ID of the server to be informed
     * @param index                                  indices for which changes should be reported to a server
     * @param sendIndexEventsOnlyForModifiedSources  whether index events are sent only for modified sources
     */
    public ChangesFilterAddActionDTO(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources) {
        // A null server id or index throws NullPointerException with the given message; empty
        // strings are accepted.
        Objects.requireNonNull(serverUUID, "serverUUID cannot be null");
        Objects.requireNonNull(index, "index cannot be null");
        this.serverUUID = serverUUID;
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
    }

    /**
     * Creates a new ChangesFilterAddActionDTO object.
     *
     * @param actionMap action as map
     */
    public ChangesFilterAddActionDTO(Map<String, Object> actionMap) {
        // An absent serverUUID or index falls back to null and so fails the checks in the main
        // constructor; an absent flag defaults to false.
        this(
                MapUtil.getValueAsString(actionMap, "serverUUID", null),
                MapUtil.getValueAsString(actionMap, "index", null),
                MapUtil.getValueAsBoolean(actionMap, "sendIndexEventsOnlyForModifiedSources", false)
        );
    }

    @Override
    public String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public Map<String, Object> asMap() {
        // Uses the same keys the map constructor reads, so this map rebuilds a DTO with equal
        // values.
        return MapUtil.mapOf(
                "serverUUID", serverUUID,
                "index", index,
                "sendIndexEventsOnlyForModifiedSources", sendIndexEventsOnlyForModifiedSources
        );
    }

    /**
     * Returns the ID of the server to be informed.
     *
     * @return the ID of the server to be informed
     */
    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * Returns the index for which changes should be reported to a server.
     *
     * @return the index for which changes should be reported to a server
     */
    public String getIndex() {
        return index;
    }

    /**
     * Returns the flag indicating whether index events are sent only for modified sources.
     *
     * @return the flag indicating whether index events are sent only for modified sources
     */
    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    @Override
    public String toString() {
        return "ChangesFilterAddActionDTO{" +
                "serverUUID='" + serverUUID + '\'' +
                ", index='" + index + '\'' +
                ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources +
                '}';
    }
}
