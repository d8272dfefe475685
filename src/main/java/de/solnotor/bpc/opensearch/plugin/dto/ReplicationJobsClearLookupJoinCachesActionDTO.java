/*
 * Carries a request to clear the lookup join caches of replication jobs. It records the server
 * where the request was initiated and, optionally, the user who started it. It converts between
 * this object and a map with the keys initiatedOnServerUUID and initiatedByUser, and asJsonString
 * serializes that same map.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobsClearLookupJoinCachesActionDTO implements OpenSearchPluginDTO {

    private final String initiatedOnServerUUID;

    private final String initiatedByUser;

    /**
     * The server UUID is required, and an empty string is rejected like null, with a
     * NullPointerException. The user is optional.
     */
    public ReplicationJobsClearLookupJoinCachesActionDTO(
            String initiatedOnServerUUID,
            String initiatedByUser) {
        if (StringUtil.isNullOrEmpty(initiatedOnServerUUID)) {
            throw new NullPointerException("The 'initiatedOnServerUUID' cannot be null or empty");
        }
        this.initiatedOnServerUUID = initiatedOnServerUUID;
        this.initiatedByUser = initiatedByUser;
    }

    /**
     * A missing key yields null. The delegated constructor rejects null for the server UUID but
     * keeps it for the user.
     */
    public ReplicationJobsClearLookupJoinCachesActionDTO(Map<String, Object> actionMap) {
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
     * An empty user string is treated the same as no user.
     */
    public boolean isInitiatedByUser() {
        return !StringUtil.isNullOrEmpty(initiatedByUser);
    }

    public String getInitiatedByUser() {
        return initiatedByUser;
    }

    @Override
    public String toString() {
        return "ReplicationJobsClearLookupJoinCachesActionDTO{" +
                "initiatedOnServerUUID='" + initiatedOnServerUUID + '\'' +
                ", initiatedByUser='" + initiatedByUser + '\'' +
                '}';
    }
}
