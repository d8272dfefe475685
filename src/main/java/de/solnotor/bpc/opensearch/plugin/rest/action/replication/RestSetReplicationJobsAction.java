/*
 * Handles POST /_bpc/replicationjobs, which receives a whole set of replication jobs and passes it
 * to the Manager singleton for processing. The body goes through three steps in a fixed order:
 * map, ReplicationJobsDTO, then ReplicationJobs, because the ReplicationJobs constructor takes the
 * DTO. All of this runs inside prepareRequest. The returned consumer then answers "OK", or 400
 * when the body is missing.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.ReplicationJobs;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.utils.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.utils.RequestUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

public class RestSetReplicationJobsAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestSetReplicationJobsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs")
        );
    }

    @Override
    public String getName() {
        return "set_replication_jobs_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            ReplicationJobsDTO replicationJobsDTO = new ReplicationJobsDTO(msgBodyMap);
            // Converts the parsed DTO into the ReplicationJobs domain object that the Manager
            // works with.
            ReplicationJobs replicationJobs = new ReplicationJobs(replicationJobsDTO);

            // Exceptions thrown during DTO or ReplicationJobs construction, or by
            // processReceivedReplicationJobs, are not caught here and leave prepareRequest.
            Manager.getInstance().processReceivedReplicationJobs(replicationJobs);

            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
