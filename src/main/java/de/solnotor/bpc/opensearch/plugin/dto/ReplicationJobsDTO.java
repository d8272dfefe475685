/*
 * Holds an ordered list of replication jobs and writes them as a JSON object whose only field is
 * the array entries. The map constructor reads that same shape. Jobs can also be collected one at
 * a time with add and walked with the iterator.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ReplicationJobsDTO implements Iterable<ReplicationJobDTO>, OpenSearchPluginDTO {

    private final List<ReplicationJobDTO> replicationJobs = new ArrayList<>();

    public ReplicationJobsDTO() {
    }

    /**
     * Anything other than a map with an entries list yields an empty collection. Elements of the
     * list that are not maps are skipped without failing.
     */
    public ReplicationJobsDTO(Map<String, Object> replicationJobsMap) {
        if (replicationJobsMap != null && replicationJobsMap.containsKey("entries")) {
            Object entries = replicationJobsMap.get("entries");
            if (entries instanceof List) {
                for (Object listEntry : (List) entries) {
                    if (listEntry instanceof Map) {
                        ReplicationJobDTO replicationJob = new ReplicationJobDTO((Map<String, Object>) listEntry);
                        replicationJobs.add(replicationJob);
                    }
                }
            }
        }
    }

    @Override
    public String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asJson());
    }

    /**
     * Returns the builder with the complete object already written, and asJsonString turns it into
     * text.
     */
    public XContentBuilder asJson() throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        addAsObject(jsonBuilder);
        return jsonBuilder;
    }

    /**
     * Writes into a builder owned by the caller, so this object can be nested in a larger
     * document. It opens and closes its own object, so the builder must be at a point where a
     * value may start.
     */
    public void addAsObject(XContentBuilder builder) throws IOException {
        builder.startObject();
        builder.startArray("entries");
        for (ReplicationJobDTO replicationJob : replicationJobs) {
            replicationJob.addAsObject(builder);
        }
        builder.endArray();
        builder.endObject();
    }

    /**
     * Returns the internal list, so adding to or removing from it changes this object.
     */
    public List<ReplicationJobDTO> getReplicationJobs() {
        return replicationJobs;
    }

    /**
     * Null jobs are ignored rather than stored.
     */
    public void add(ReplicationJobDTO replicationJob) {
        if (replicationJob != null) {
            replicationJobs.add(replicationJob);
        }
    }

    @Override
    public Iterator<ReplicationJobDTO> iterator() {
        return replicationJobs.iterator();
    }
}
