/*
 * Handles POST /_bpc/replicationjobs/job/restart by converting the JSON body into a
 * ReplicationJobRestartActionDTO and handing it to the Manager singleton. The restart call
 * completes inside prepareRequest, before the channel consumer is returned. That consumer answers
 * "OK", or 400 with the exception message when the body is missing.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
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

public class RestRestartOfReplicationJobAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestRestartOfReplicationJobAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/job/restart")
        );
    }

    @Override
    public String getName() {
        return "restart_of_replication_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // Only RequestBodyMissingException from here is answered as 400; DTO or Manager
            // failures leave prepareRequest.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            ReplicationJobRestartActionDTO restartAction = new ReplicationJobRestartActionDTO(msgBodyMap);

            Manager.getInstance().onRestartOfReplicationJobAction(restartAction);

            // "OK" means onRestartOfReplicationJobAction returned without throwing, not that the
            // job restarted successfully.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
