/*
 * Describes how replication jobs are spread over servers. It holds a distribution flag, a list of
 * servers with their job counts and a list of jobs with their server and state. Each of the three
 * types can be built from explicit values or from a map, and each writes itself into an
 * XContentBuilder. The outer object nests the servers and jobs arrays by calling the addAsObject
 * of each entry. The outer object copies its lists on the way in and on the way out, so callers
 * cannot change its contents through them.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ReplicationJobsDetailsDTO {

    private final boolean equallyDistributed;

    private final List<Server> servers;

    private final List<Job> jobs;

    /**
     * Null lists become empty lists. Non-null lists are copied, so later changes made by the
     * caller do not reach this object.
     */
    public ReplicationJobsDetailsDTO(
            boolean equallyDistributed,
            List<Server> servers,
            List<Job> jobs) {
        this.equallyDistributed = equallyDistributed;
        this.servers = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
        this.jobs = jobs == null ? new ArrayList<>() : new ArrayList<>(jobs);
    }

    /**
     * Missing keys fall back to false for the flag and to empty lists, since the create methods
     * treat a null list as empty.
     */
    public ReplicationJobsDetailsDTO(Map<String, Object> detailsMap) {
        this.equallyDistributed = MapUtil.getValueAsBoolean(detailsMap, "equallyDistributed", false);
        this.servers = createServers(MapUtil.getValueAsList(detailsMap, "servers", null));
        this.jobs = createJobs(MapUtil.getValueAsList(detailsMap, "jobs", null));
    }

    /**
     * Only map elements become servers and any other element is skipped. For example, a list
     * holding one map and one string yields one server.
     */
    private List<Server> createServers(List serversList) {
        List<Server> result = new ArrayList<>();
        if (serversList != null) {
            for (Object serverObject : serversList) {
                if (serverObject instanceof Map) {
                    result.add(new Server((Map<String, Object>) serverObject));
                }
            }
        }
        return result;
    }

    /**
     * Filters the same way as createServers: elements that are not maps are dropped.
     */
    private List<Job> createJobs(List jobsList) {
        List<Job> result = new ArrayList<>();
        if (jobsList != null) {
            for (Object jobObject : jobsList) {
                if (jobObject instanceof Map) {
                    result.add(new Job((Map<String, Object>) jobObject));
                }
            }
        }
        return result;
    }

    public XContentBuilder asJson() throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        addAsObject(jsonBuilder);
        return jsonBuilder;
    }

    /**
     * Writes one object with its fields in the fixed order equallyDistributed, servers, jobs. The
     * builder must be at a point where a value may start.
     */
    public void addAsObject(XContentBuilder builder) throws IOException {
        builder.startObject();
        builder.field("equallyDistributed", equallyDistributed);
        builder.startArray("servers");
        for (Server server : servers) {
            server.addAsObject(builder);
        }
        builder.endArray();
        builder.startArray("jobs");
        for (Job job : jobs) {
            job.addAsObject(builder);
        }
        builder.endArray();
        builder.endObject();
    }

    public boolean isEquallyDistributed() {
        return equallyDistributed;
    }

    /**
     * Returns a copy, so edits to the result leave this object unchanged.
     */
    public List<Server> getServers() {
        return new ArrayList<>(servers);
    }

    public List<Job> getJobs() {
        return new ArrayList<>(jobs);
    }

    @Override
    public String toString() {
        return "ReplicationJobsDetails{" +
                "equallyDistributed=" + equallyDistributed +
                ", servers=" + servers +
                ", jobs=" + jobs +
                '}';
    }

    /**
     * A server entry with its UUID, an availability flag and an integer job count. It writes the
     * same keys that its map constructor reads.
     */
    public static class Server {

        private final String serverUUID;

        private final boolean availableForReplication;

        private final int jobs;

        public Server(
                String serverUUID,
                boolean availableForReplication,
                int jobs) {
            this.serverUUID = serverUUID;
            this.availableForReplication = availableForReplication;
            this.jobs = jobs;
        }

        /**
         * Missing keys default to a null UUID, true for availability and zero jobs, so a server
         * without the flag counts as available.
         */
        public Server(Map<String, Object> serverMap) {
            this.serverUUID = MapUtil.getValueAsString(serverMap, "serverUUID", null);
            this.availableForReplication = MapUtil.getValueAsBoolean(serverMap, "availableForReplication", true);
            this.jobs = MapUtil.getValueAsInt(serverMap, "jobs", 0);
        }

        public void addAsObject(XContentBuilder builder) throws IOException {
            builder.startObject();
            builder.field("serverUUID", serverUUID);
            builder.field("availableForReplication", availableForReplication);
            builder.field("jobs", jobs);
            builder.endObject();
        }

        public String getServerUUID() {
            return serverUUID;
        }

        public boolean isAvailableForReplication() {
            return availableForReplication;
        }

        public int getJobs() {
            return jobs;
        }
    }

    /**
     * One job entry with an id, an enabled flag, an integer settings hash, the UUID of its server
     * and a state string. It writes the same five keys that its map constructor reads.
     */
    public static class Job {

        private final String id;

        private final boolean enabled;

        private final int settingsHash;

        private final String serverUUID;

        private final String state;

        public Job(
                String id,
                boolean enabled,
                int settingsHash,
                String serverUUID,
                String state
        ) {
            this.id = id;
            this.enabled = enabled;
            this.settingsHash = settingsHash;
            this.serverUUID = serverUUID;
            this.state = state;
        }

        /**
         * Missing keys default to null for the strings, true for enabled and -1 for the settings
         * hash.
         */
        public Job(Map<String, Object> jobMap) {
            this.id = MapUtil.getValueAsString(jobMap, "id", null);
            this.enabled = MapUtil.getValueAsBoolean(jobMap, "enabled", true);
            this.settingsHash = MapUtil.getValueAsInt(jobMap, "settingsHash", -1);
            this.serverUUID = MapUtil.getValueAsString(jobMap, "serverUUID", null);
            this.state = MapUtil.getValueAsString(jobMap, "state", null);
        }

        /**
         * Writes the fields in a fixed order. Null id, server or state values are passed to the
         * builder as they are.
         */
        public void addAsObject(XContentBuilder builder) throws IOException {
            builder.startObject();
            builder.field("id", id);
            builder.field("enabled", enabled);
            builder.field("settingsHash", settingsHash);
            builder.field("serverUUID", serverUUID);
            builder.field("state", state);
            builder.endObject();
        }

        public String getId() {
            return id;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getSettingsHash() {
            return settingsHash;
        }

        public String getServerUUID() {
            return serverUUID;
        }

        public String getState() {
            return state;
        }
    }


}
