/*
 * Receives a request from another node to refresh the lookup joins of a replication job and
 * forwards it to the Manager singleton. prepareRequest reads the mandatory fromNode query
 * parameter and JSON body and builds a ReplicationJobRefreshLookupJoinsActionDTO from the body
 * map. It then calls refreshLookupJoinsOfReplicationJobOnConnectedServers with the sender's name,
 * and the 200 "OK" is produced only after that returns. A missing parameter or body is answered
 * with 400 and the exception's text.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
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
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

public class InterpluginReplicationJobRefreshLookupJoinsAction extends BaseRestHandler {

    /**
     * Registered under the "os-bpc-plugin" logger name shared with the other interplugin handlers.
     */
    private static final Logger LOG = Loggers.getLogger(InterpluginReplicationJobRefreshLookupJoinsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        // Only POST is registered for this path.
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/replicationjobs/job/refresh_lookupjoins")
        );
    }

    @Override
    public String getName() {
        return "interplugin_replicationjob_refresh_lookupjoins_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {

                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                // The DTO constructor, not this handler, decides which body keys are required.
                ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction = new ReplicationJobRefreshLookupJoinsActionDTO(msgBodyMap);
                Manager.getInstance().refreshLookupJoinsOfReplicationJobOnConnectedServers(sendFromOpenSearchNode, refreshLookupJoinsAction);

                return channel -> {
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
                };

            } catch (RequestParamMissingException | RequestBodyMissingException ex) {
                // Failures other than missing input are not caught here and propagate to
                // OpenSearch.
                return channel -> {
                    channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
                };
            }

        }
}
