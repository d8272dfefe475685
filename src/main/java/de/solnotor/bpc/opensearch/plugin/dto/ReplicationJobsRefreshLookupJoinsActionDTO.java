/*
 * Carries a request to refresh the lookup joins of replication jobs. It holds the UUID of the
 * server that initiated the request and an optional user. Values come from the constructor or from
 * a map with the keys initiatedOnServerUUID and initiatedByUser. asMap yields that same map, which
 * asJsonString serializes.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobsRefreshLookupJoinsActionDTO implements OpenSearchPluginDTO {

    private final String initiatedOnServerUUID;

    private final String initiatedByUser;

    /**
     * The server UUID must be non-null and non-empty; an empty string also throws a
     * NullPointerException. The user may be left null.
     */
    public ReplicationJobsRefreshLookupJoinsActionDTO(
            String initiatedOnServerUUID,
            String initiatedByUser) {
        if (StringUtil.isNullOrEmpty(initiatedOnServerUUID)) {
            throw new NullPointerException("The 'initiatedOnServerUUID' cannot be null or empty");
        }
        this.initiatedOnServerUUID = initiatedOnServerUUID;
        this.initiatedByUser = initiatedByUser;
    }

    /**
     * A missing key becomes null. The delegated constructor rejects null for the server UUID but
     * accepts it for the user.
     */
    public ReplicationJobsRefreshLookupJoinsActionDTO(Map<String, Object> actionMap) {
        this(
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
                "initiatedOnServerUUID", initiatedOnServerUUID,
                "initiatedByUser", initiatedByUser
        );
    }

    public String getInitiatedOnServerUUID() {
        return initiatedOnServerUUID;
    }

    /**
     * An empty user string counts as no user, the same as null.
     */
    public boolean isInitiatedByUser() {
        return !StringUtil.isNullOrEmpty(initiatedByUser);
    }

    public String getInitiatedByUser() {
        return initiatedByUser;
    }

    @Override
    public String toString() {
        return "ReplicationJobsRefreshLookupJoinsActionDTO{" +
                "initiatedOnServerUUID='" + initiatedOnServerUUID + '\'' +
                ", initiatedByUser='" + initiatedByUser + '\'' +
                '}';
    }

}
