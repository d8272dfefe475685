/*
 * Requests a forced start of one replication job, recording the job id, the UUID of the server
 * where the request began and, optionally, the user who issued it. It converts to a map and a JSON
 * string under the same keys the map constructor reads. Both constructors go through the same
 * checks, so every instance has a non-empty job id and server UUID.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobForcedStartActionDTO
    implements OpenSearchPluginDTO {

    private final String replicationJobId;
    private final String initiatedOnServerUUID;
    private final String initiatedByUser;

    /**
     * Empty strings are rejected like nulls, and both raise NullPointerException. initiatedByUser
     * is not checked, so null stands for a request not tied to a user.
     */
    public ReplicationJobForcedStartActionDTO(String replicationJobId, String initiatedOnServerUUID, String initiatedByUser) {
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
     * Reads all three keys as strings with null defaults, so a missing required key fails in the
     * main constructor's checks.
     */
    public ReplicationJobForcedStartActionDTO(Map<String, Object> actionMap) {
        this(
            MapUtil.getValueAsString(actionMap, "replicationJobId", null),
            MapUtil.getValueAsString(actionMap, "initiatedOnServerUUID", null),
            MapUtil.getValueAsString(actionMap, "initiatedByUser", null)
        );
    }

    @Override
    public String asJsonString()
        throws IOException {
        // Serializes the map form, so JSON and map output always carry the same keys.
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
     * An empty user name counts the same as null: "" gives false, "x" gives true.
     */
    public boolean isInitiatedByUser() {
        return !StringUtil.isNullOrEmpty(initiatedByUser);
    }

    public String getInitiatedByUser() {
        return initiatedByUser;
    }

    @Override
    public String toString() {
        return "ReplicationJobForcedStartActionDTO{" +
            "replicationJobId='" + replicationJobId + '\'' +
            ", initiatedOnServerUUID='" + initiatedOnServerUUID + '\'' +
            ", initiatedByUser='" + initiatedByUser + '\'' +
            '}';
    }
}
