/*
 * Receives a forced-start request for a replication job from another node and hands it to the
 * Manager singleton. The fromNode query parameter and the JSON body are both required. The body
 * map is turned into a ReplicationJobForcedStartActionDTO, and
 * forcedStartOfReplicationJobOnConnectedServers is called with the sender's name before
 * prepareRequest returns. The 200 "OK" therefore follows that call, while a missing parameter or
 * body gives 400 with the exception message.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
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

public class InterpluginReplicationJobForcedStartAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(InterpluginReplicationJobForcedStartAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/replicationjobs/job/forced_start")
        );
    }

    @Override
    public String getName() {
        // Human-readable handler name used by OpenSearch to label this action, separate from the
        // route path.
        return "interplugin_replicationjobs_forced_start_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {

                // Checked before the body, so a request lacking both gets the parameter's error
                // message.
                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                ReplicationJobForcedStartActionDTO startAction = new ReplicationJobForcedStartActionDTO(msgBodyMap);
                // Runs synchronously; exceptions other than the two caught ones escape
                // prepareRequest and no "OK" is sent.
                Manager.getInstance().forcedStartOfReplicationJobOnConnectedServers(sendFromOpenSearchNode, startAction);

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
