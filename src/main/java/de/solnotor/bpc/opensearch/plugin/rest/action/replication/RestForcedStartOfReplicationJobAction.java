/*
 * Handles POST /_bpc/replicationjobs/job/forced_start by building a
 * ReplicationJobForcedStartActionDTO from the JSON body and handing it to the Manager singleton.
 * Parsing and the Manager call both happen inside prepareRequest, before the channel consumer is
 * returned. The consumer then answers "OK", or 400 with the exception message when the body is
 * missing.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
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

public class RestForcedStartOfReplicationJobAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestForcedStartOfReplicationJobAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/job/forced_start")
        );
    }

    @Override
    public String getName() {
        return "forced_start_of_replication_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // Only a RequestBodyMissingException from here becomes a 400; failures in the DTO
            // constructor or the Manager propagate out of prepareRequest.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            ReplicationJobForcedStartActionDTO forcedStartAction = new ReplicationJobForcedStartActionDTO(msgBodyMap);

            Manager.getInstance().onForcedStartOfReplicationJobAction(forcedStartAction);

            // Sent only after onForcedStartOfReplicationJobAction has returned; it reports that
            // the call did not throw, not how the job itself ran.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
