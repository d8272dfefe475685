/*
 * Answers GET /_bpc/replicationjobs/stats with the replication jobs and their runtime stats, as
 * collected by the Manager from all servers and rendered as JSON. Both the fetch and the rendering
 * run while the request is being prepared. A failure in either is therefore handled before a
 * consumer is returned.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

public class RestGetReplicationJobsWithRuntimeStatsFromAllServersAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestGetReplicationJobsWithRuntimeStatsFromAllServersAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/replicationjobs/stats")
        );
    }

    @Override
    public String getName() {
        return "get_replication_jobs_with_runtime_stats_from_all_servers_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        // Any Exception is caught here, whether it comes from the Manager or from building the
        // JSON. It is logged and answered as a server error.
        try {
            ReplicationJobsWithRuntimeStatsFromAllServersDTO replicationJobsWithRuntimeStatsFromAllServers = Manager.getInstance().getReplicationJobsWithRuntimeStatsFromAllServers();
            // Rendering here rather than inside the returned lambda keeps serialization errors
            // inside the try block; moved into the lambda they would escape this catch.
            XContentBuilder jsonResponse = replicationJobsWithRuntimeStatsFromAllServers.asJson();

            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, jsonResponse));
        } catch (Exception ex) {
            LOG.error("Failed to get the replication job stats from all servers.", ex);
            // The consumer captures the caught exception and lets BytesRestResponse build the
            // error reply from it and the channel.
            return channel -> channel.sendResponse(new BytesRestResponse(channel, ex));
        }
    }
}
