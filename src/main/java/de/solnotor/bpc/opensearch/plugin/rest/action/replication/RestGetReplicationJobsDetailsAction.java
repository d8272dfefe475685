/*
 * Answers GET /_bpc/replicationjobs/details with a JSON snapshot of how the current replication
 * jobs are spread over the known servers. It reads the connections and the current job set from
 * the Manager singleton and computes the set of server UUIDs available for replication once. That
 * same set feeds both the orchestrator's equal-distribution check and the per-server job counts,
 * so the flag and the counts in one response rest on the same set. The JSON is built before the
 * consumer is returned, so only sending happens on the channel.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.BpcConnections;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.ReplicationJob;
import de.solnotor.bpc.opensearch.plugin.ReplicationJobs;
import de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestrator;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO.Job;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO.Server;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

public class RestGetReplicationJobsDetailsAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestGetReplicationJobsDetailsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/replicationjobs/details")
        );
    }

    @Override
    public String getName() {
        return "get_replication_jobs_details_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        BpcConnections bpcConnections = Manager.getInstance().getConnections();
        Set<String> serverUUIDs = bpcConnections.getServerUUIDsOfServersAvailableForReplication();
        ReplicationJobs currentJobs = Manager.getInstance().getCurrentReplicationJobs();
        ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(currentJobs);

        // Argument order is the distribution flag, then the server list, then the job list.
        ReplicationJobsDetailsDTO replicationJobsDetails = new ReplicationJobsDetailsDTO(
                orchestrator.areJobsEquallyDistributed(serverUUIDs),
                createServers(bpcConnections, serverUUIDs, currentJobs),
                createJobs(currentJobs)
        );

        XContentBuilder jsonResponse = replicationJobsDetails.asJson();

        return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, jsonResponse));
    }

    /**
     * Builds one entry per connection that has server state info; a connection whose state info is
     * still null is left out of the list entirely, not listed with defaults.
     */
    private static List<Server> createServers(BpcConnections bpcConnections, Set<String> serverUUIDs, ReplicationJobs currentJobs) {

        List<Server> servers = new ArrayList<>();

        for (BpcConnection bpcConnection : bpcConnections.getAll()) {
            ServerStateInfoDTO serverStateInfo = bpcConnection.getServerStateInfo();
            if (serverStateInfo != null) {
                String serverUUID = serverStateInfo.getServerUUID();

                // The job count is looked up only for UUIDs in the available set; any other server
                // gets 0. Example: with serverUUIDs {A} and connections for A and B, A gets the
                // size of its job list and B gets 0, even if some jobs carry B's UUID.
                servers.add(new Server(
                        serverUUID,
                        serverStateInfo.isAvailableForReplication(),
                        serverUUIDs.contains(serverUUID) ? currentJobs.getReplicationJobsByServerUUID(serverUUID).size() : 0
                ));
            }
        }

        return servers;
    }

    private static List<Job> createJobs(ReplicationJobs currentJobs) {
        List<Job> jobs = new ArrayList<>();

        // Adds one Job entry per job, in the iteration order of ReplicationJobs, with its state
        // written as the enum constant's name.
        for (ReplicationJob job : currentJobs) {
            jobs.add(new Job(
                    job.getId(),
                    job.isEnabled(),
                    job.getSettingsHash(),
                    job.getServerUUID(),
                    job.getState().name()
            ));
        }

        return jobs;
    }
}
