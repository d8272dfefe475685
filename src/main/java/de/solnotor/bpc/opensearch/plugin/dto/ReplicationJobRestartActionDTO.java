/*
 * Carries a request to restart one replication job. It names the job, the server where the request
 * was initiated and, optionally, the user who started it. It can be built from explicit values or
 * from a map with string keys. asMap writes the same three keys that the map constructor reads,
 * and asJsonString serializes that map, so a map produced by asMap rebuilds an equal request.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobRestartActionDTO implements OpenSearchPluginDTO {

    private final String replicationJobId;

    private final String initiatedOnServerUUID;

    private final String initiatedByUser;

    /**
     * The job id and the server UUID must both be non-null and non-empty. An empty string fails
     * just like null, with a NullPointerException. The user may be null or empty.
     */
    public ReplicationJobRestartActionDTO(
            String replicationJobId,
            String initiatedOnServerUUID,
            String initiatedByUser) {
        if (StringUtil.isNullOrEmpty(replicationJobId)) {
            throw new NullPointerException("The 'replicationJobId' cannot be null or empty");
        }
        if (StringUtil.isNullOrEmpty(initiatedOnServerUUID)) {
            throw new NullPointerException("The 'initiatedOnServerUUID' cannot be null or empty");
        }
        this.replicationJobId = replicationJobId;
        this.initiatedOnServerUUID = initiatedOnServerUUID;
        this.initiatedByUser = initiatedByUser;
    }

    /**
     * Reads the three values by key, with null as the default, and passes them to the checking
     * constructor. A map that lacks either required key therefore fails there.
     */
    public ReplicationJobRestartActionDTO(Map<String, Object> actionMap) {
        this(
                MapUtil.getValueAsString(actionMap, "replicationJobId", null),
                MapUtil.getValueAsString(actionMap, "initiatedOnServerUUID", null),
                MapUtil.getValueAsString(actionMap, "initiatedByUser", null)
        );
    }

    @Override
    public String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    public Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "replicationJobId", replicationJobId,
                "initiatedOnServerUUID", initiatedOnServerUUID,
                "initiatedByUser", initiatedByUser
        );
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    public String getInitiatedOnServerUUID() {
        return initiatedOnServerUUID;
    }

    /**
     * True only for a non-null, non-empty user, so an empty string counts as no user.
     */
    public boolean isInitiatedByUser() {
        return !StringUtil.isNullOrEmpty(initiatedByUser);
    }

    public String getInitiatedByUser() {
        return initiatedByUser;
    }

    @Override
    public String toString() {
        return "ReplicationJobRestartActionDTO{" +
                "replicationJobId='" + replicationJobId + '\'' +
                ", initiatedOnServerUUID='" + initiatedOnServerUUID + '\'' +
                ", initiatedByUser='" + initiatedByUser + '\'' +
                '}';
    }

}
