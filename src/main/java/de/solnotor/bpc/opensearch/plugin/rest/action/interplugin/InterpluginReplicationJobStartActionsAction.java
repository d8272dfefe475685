/*
 * Accepts a POST on a fixed interplugin path with a mandatory fromNode query parameter and a JSON
 * body. prepareRequest reads both, wraps the body map in ReplicationJobActions and passes it, with
 * the sender name, to the Manager singleton's startReplicationJobsOnConnectedServers. All of this
 * runs before the response consumer is returned. A missing parameter or body gives 400 with the
 * exception message; otherwise the reply is 200 "OK".
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.ReplicationJobActions;
import de.solnotor.bpc.opensearch.plugin.utils.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.utils.RequestParamMissingException;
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

public class InterpluginReplicationJobStartActionsAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginReplicationJobStartActionsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        // Only POST is routed here, so other methods on this path never reach prepareRequest.
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/interplugin/replicationjobs/start_actions")
        );
    }

    @Override
    public String getName() {
        // Name OpenSearch uses for this handler, for example in node usage statistics.
        return "interplugin_replicationjobs_start_actions_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // The parameter is checked before the body, so when both are absent the 400 text comes
            // from the parameter check.
            String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            ReplicationJobActions startActions = new ReplicationJobActions(msgBodyMap);
            // The Manager call runs before the lambda is returned, so any exception it throws
            // other than the two caught below escapes prepareRequest.
            Manager.getInstance().startReplicationJobsOnConnectedServers(sendFromOpenSearchNode, startActions);
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestParamMissingException | RequestBodyMissingException ex){
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
