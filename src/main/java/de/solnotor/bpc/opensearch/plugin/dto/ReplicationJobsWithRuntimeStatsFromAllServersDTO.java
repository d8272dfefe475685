/*
 * Gathers the replication job runtime statistics reported by several servers, with one entry per
 * server under a top-level entries list. Both reading and writing go through maps. The map
 * constructor turns each map element of entries into a per-server object. asMap rebuilds the same
 * shape from each entry's own asMap, and both asJsonString and asJson serialize that map. Entries
 * can also be appended one at a time with add.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ReplicationJobsWithRuntimeStatsFromAllServersDTO implements Iterable<ReplicationJobsWithRuntimeStatsFromServerDTO>, OpenSearchPluginDTO {

    private final List<ReplicationJobsWithRuntimeStatsFromServerDTO> replicationJobsWithRuntimeStatsFromServers = new ArrayList<>();

    public ReplicationJobsWithRuntimeStatsFromAllServersDTO() {
    }

    /**
     * A null map, a missing entries key or a value that is not a list all yield no entries. List
     * elements that are not maps are skipped.
     */
    public ReplicationJobsWithRuntimeStatsFromAllServersDTO(Map<String, Object> dataMap) {
        if (dataMap != null && dataMap.containsKey("entries")) {
            Object entriesObject = dataMap.get("entries");
            if (entriesObject instanceof List) {
                List entriesList = (List) entriesObject;
                for (Object entriesListObject : entriesList) {
                    if (entriesListObject instanceof Map) {
                        Map<String, Object> entriesListObjectAsMap = (Map<String, Object>) entriesListObject;
                        replicationJobsWithRuntimeStatsFromServers.add(new ReplicationJobsWithRuntimeStatsFromServerDTO(entriesListObjectAsMap));
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh list on every call. For example, two servers give an entries list holding two
     * maps, each with the keys serverUUID and replicationJobs.
     */
    public Map<String, Object> asMap() {
        List<Map<String, Object>> replicationJobs = new ArrayList<>();
        for (ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStatsFromServer : replicationJobsWithRuntimeStatsFromServers) {
            replicationJobs.add(replicationJobsWithRuntimeStatsFromServer.asMap());
        }
        return MapUtil.mapOf("entries", replicationJobs);
    }

    @Override
    public String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    /**
     * The builder's map call writes the whole map as one JSON object, so no separate start and end
     * calls are needed here.
     */
    public XContentBuilder asJson() throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        jsonBuilder.map(asMap());
        return jsonBuilder;
    }

    public void add(ReplicationJobsWithRuntimeStatsFromServerDTO fromServer) {
        replicationJobsWithRuntimeStatsFromServers.add(fromServer);
    }

    /**
     * Returns the internal list, so changes made through it alter this object.
     */
    public List<ReplicationJobsWithRuntimeStatsFromServerDTO> getReplicationJobsWithRuntimeStatsFromServers() {
        return replicationJobsWithRuntimeStatsFromServers;
    }

    @Override
    public Iterator<ReplicationJobsWithRuntimeStatsFromServerDTO> iterator() {
        return replicationJobsWithRuntimeStatsFromServers.iterator();
    }

    @Override
    public String toString() {
        return "ReplicationJobsWithRuntimeStatsFromAllServersDTO{" +
                "replicationJobsWithRuntimeStatsFromServers=" + replicationJobsWithRuntimeStatsFromServers +
                '}';
    }
}
