/*
 * Receives notice from another node that a connection was removed and hands it to the Manager
 * singleton. The fromNode query parameter is read first, then the mandatory JSON body, which
 * becomes a BpcConnection. processRemovedConnection runs before prepareRequest returns, so the 200
 * "OK" follows the removal handling. A missing parameter or body short-circuits to 400 with the
 * exception message.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.Manager;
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

public class InterpluginConnectionRemovedAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(InterpluginConnectionRemovedAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/connection/removed")
        );
    }

    @Override
    public String getName() {
        return "interplugin_connection_removed_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        // Logged before any validation, so rejected requests also show up at debug level.
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {

                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                // Uses the same BpcConnection constructor as the added-or-updated route, so both
                // routes accept any body that constructor can read.
                BpcConnection connection = new BpcConnection(msgBodyMap);
                Manager.getInstance().processRemovedConnection(sendFromOpenSearchNode, connection);

                return channel -> {
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
                };

            } catch (RequestParamMissingException | RequestBodyMissingException ex) {
                // Only the two missing-input exceptions become 400; any other failure propagates
                // out to OpenSearch.
                return channel -> {
                    channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
                };
            }

        }
}
