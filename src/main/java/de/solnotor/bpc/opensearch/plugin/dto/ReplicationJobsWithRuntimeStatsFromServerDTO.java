/*
 * Pairs a server UUID with the raw runtime statistics maps of that server's replication jobs. It
 * converts to and from a map with the keys serverUUID and replicationJobs.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.List;
import java.util.Map;

public class ReplicationJobsWithRuntimeStatsFromServerDTO {

    private final String serverUUID;

    private final List<Map<String, Object>> replicationJobs;

    /**
     * Both values are stored as given, including null, and the list is held by reference rather
     * than copied.
     */
    public ReplicationJobsWithRuntimeStatsFromServerDTO(
            String serverUUID,
            List<Map<String, Object>> replicationJobs) {
        this.serverUUID = serverUUID;
        this.replicationJobs = replicationJobs;
    }

    /**
     * A missing key becomes null in the delegated constructor.
     */
    public ReplicationJobsWithRuntimeStatsFromServerDTO(Map<String, Object> dataMap) {
        this(
                MapUtil.getValueAsString(dataMap, "serverUUID", null),
                MapUtil.getValueAsList(dataMap, "replicationJobs", null)
        );
    }

    public Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "serverUUID", serverUUID,
                "replicationJobs", replicationJobs
        );
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public List<Map<String, Object>> getReplicationJobs() {
        return replicationJobs;
    }
}
