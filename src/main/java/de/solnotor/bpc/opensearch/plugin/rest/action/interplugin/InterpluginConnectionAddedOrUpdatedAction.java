/*
 * Receives notice from another node that a connection was added or updated and passes it to the
 * Manager singleton. prepareRequest requires the fromNode query parameter and a JSON body, builds
 * a BpcConnection from the body map and calls processAddedOrUpdatedConnection with the sender's
 * name before answering 200 "OK". If either input is missing, it answers 400 with the exception
 * text and Manager is never called.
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

public class InterpluginConnectionAddedOrUpdatedAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginConnectionAddedOrUpdatedAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        // Only POST is registered, so other methods on this path are not routed to this handler.
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/connection/added_or_updated")
        );
    }

    @Override
    public String getName() {
        return "interplugin_connection_added_or_updated_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {
                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                BpcConnection connection = new BpcConnection(msgBodyMap);
                // Adding and updating share this one route; the handler makes no distinction
                // between them and leaves that to Manager.
                Manager.getInstance().processAddedOrUpdatedConnection(sendFromOpenSearchNode, connection);

                // The consumer only sends the acknowledgement; OpenSearch invokes it after
                // prepareRequest has returned.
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
