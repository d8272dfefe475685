/*
 * Receives a restart request for a replication job from another node and passes it to the Manager
 * singleton. The fromNode query parameter and the JSON body are mandatory. The body becomes a
 * ReplicationJobRestartActionDTO, and restartOfReplicationJobOnConnectedServers runs with the
 * sender's name before prepareRequest returns, so the 200 "OK" follows the restart handling.
 * Missing input yields 400 with the exception's message, and Manager is not called.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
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

/**
 * Keeps no fields besides the static logger, so concurrent requests share no state here.
 */
public class InterpluginReplicationJobRestartAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(InterpluginReplicationJobRestartAction.class, "os-bpc-plugin");

        @Override
        public List<Route> routes() {
            return List.of(
                    new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/replicationjobs/job/restart")
            );
        }

        @Override
        public String getName() {
            return "interplugin_replicationjobs_restart_action";
        }

        @Override
        protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
            // Logged before validation, so rejected requests also appear at debug level.
            LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {

                // Read first; if both the parameter and the body are missing, the 400 reply
                // describes the parameter.
                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                ReplicationJobRestartActionDTO restartAction = new ReplicationJobRestartActionDTO(msgBodyMap);
                Manager.getInstance().restartOfReplicationJobOnConnectedServers(sendFromOpenSearchNode, restartAction);

                // OpenSearch runs this consumer after prepareRequest returns; it only writes the
                // acknowledgement.
                return channel -> {
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
                };

            } catch (RequestParamMissingException | RequestBodyMissingException ex) {
                return channel -> {
                    channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
                };
            }

        }
}
