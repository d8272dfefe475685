/*
 * Accepts a POST with a mandatory fromNode query parameter and a JSON body, which becomes a
 * ReplicationJobsClearLookupJoinCachesActionDTO. prepareRequest hands the DTO and sender name to
 * the Manager singleton's clearLookupJoinCachesOfReplicationJobsOnConnectedServers and then
 * returns a consumer that replies 200 "OK". Parameter and body are read in that order. If either
 * is missing, the Manager is not called and the reply is 400 with the exception message.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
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

public class InterpluginReplicationJobsClearLookupJoinCachesAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginReplicationJobsClearLookupJoinCachesAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        // Only POST is registered for this path.
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/interplugin/replicationjobs/clear_lookupjoin_caches")
        );
    }

    @Override
    public String getName() {
        // Identifier OpenSearch reports for this handler, for example in node usage statistics.
        return "interplugin_replicationjobs_clear_lookupjoin_caches_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            // Only the two missing-input exceptions are caught, so a failure while building the
            // DTO from the map propagates out of prepareRequest.
            ReplicationJobsClearLookupJoinCachesActionDTO actionDTO = new ReplicationJobsClearLookupJoinCachesActionDTO(msgBodyMap);
            Manager.getInstance().clearLookupJoinCachesOfReplicationJobsOnConnectedServers(sendFromOpenSearchNode, actionDTO);
            // This is reached only after the Manager call has returned normally, so "OK" means the
            // call did not throw.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestParamMissingException | RequestBodyMissingException ex){
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
