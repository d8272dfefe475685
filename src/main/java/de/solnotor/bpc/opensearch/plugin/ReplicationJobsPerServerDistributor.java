package de.solnotor.bpc.opensearch.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

/**
 * Helper class to associate servers with replication jobs.
 */

class ReplicationJobsPerServerDistributor {

    private static final Logger LOG = Loggers.getLogger(ReplicationJobsPerServerDistributor.class, "os-bpc-plugin");

    /**
     * Only servers passed to the constructor are keys, so picks never go to any other server.
     */
    private final Map<String, Integer> numberOfJobsPerServer = new HashMap<>();

    /**
     * Constructor initializes the map of servers with their number of jobs (0 if no jobs are assigned).
     *
     * @param serverUUIDs             All installed / running servers within a plugin cluster.
     * @param currentReplicationJobs The replication jobs to be distributed.
     */
    public ReplicationJobsPerServerDistributor(Set<String> serverUUIDs, ReplicationJobs currentReplicationJobs) {
        // With null servers or jobs, the map stays empty. getNumberOfJobsOnServer then always
        // returns 0, and getNextServerUuidWithFewestNumberOfJobs returns null.
        if (serverUUIDs != null && currentReplicationJobs != null) {
            for (String serverUUID : serverUUIDs) {
                Set<ReplicationJob> replicationJobsByServerUUID = currentReplicationJobs.getReplicationJobsByServerUUID(serverUUID);
                numberOfJobsPerServer.put(serverUUID, replicationJobsByServerUUID.size());
            }
        }
    }

    /**
     * Determine the number of jobs on a server.
     *
     * @param serverUUID The server UUID to get the number of replication jobs which are assigned.
     * @return The number of replication jobs assigned to the server.
     */
    public int getNumberOfJobsOnServer(String serverUUID) {
        // A null or unknown server UUID counts as 0 jobs rather than failing.
        if (serverUUID != null && numberOfJobsPerServer.containsKey(serverUUID)) {
            return numberOfJobsPerServer.get(serverUUID);
        }

        return 0;
    }


    /**
     * Returns the server uuid with the least number of replication jobs and increases the number of jobs for this server
     * by 1.
     *
     * @return The server uuid with the least number of jobs assigned.
     */
    public String getNextServerUuidWithFewestNumberOfJobs() {
        LOG.debug("getNextServerUuidWithFewestNumberOfJobs");

        String serverUuidWithFewestNumberOfJobs = getServerUuidWithFewestNumberOfJobs(this.numberOfJobsPerServer);

        if (serverUuidWithFewestNumberOfJobs != null) {
            // The increment makes the next call see this planned job. For example, three servers
            // at 0 each receive one pick before any gets a second.
            this.numberOfJobsPerServer.put(serverUuidWithFewestNumberOfJobs, this.numberOfJobsPerServer.get(serverUuidWithFewestNumberOfJobs) + 1);
        }

        return serverUuidWithFewestNumberOfJobs;
    }

    /**
     * Calculates the server uuid with the least number of assigned replication jobs.
     *
     * @param numberOfJobsPerServerUUID Holds a server UUID and the number of assigned replication jobs.
     * @return The server uuid with the least numbers of assigned replication jobs.
     */
    private String getServerUuidWithFewestNumberOfJobs(Map<String, Integer> numberOfJobsPerServerUUID) {
        LOG.debug("getServerUuidWithFewestNumberOfJobs numberOfJobsPerServerUUID=" + numberOfJobsPerServerUUID);

        // Create an variable to hold the smallest number
        String serverUuidWithLowestValue = null;
        // The strict < keeps the first server met among equal counts, and that depends on HashMap
        // iteration order. With an empty map, null is returned.
        Integer lowestValue = Integer.MAX_VALUE;

        // Iterate through the map
        for (String serverUUID : numberOfJobsPerServerUUID.keySet()) {
            Integer numberOfJobs = numberOfJobsPerServerUUID.get(serverUUID);

            // Check if current number is less than our current smallest
            if (numberOfJobs < lowestValue) {
                // Assign lowestValue to be the current number
                serverUuidWithLowestValue = serverUUID;
                lowestValue = numberOfJobs;
            }
        }

        return serverUuidWithLowestValue;
    }


}
