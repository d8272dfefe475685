/*
 * Receives an index operation posted by another node and passes it to the Manager singleton's
 * sendIndexOperationToConnectedServers. prepareRequest demands the fromNode query parameter and a
 * JSON body and converts the body map to an IndexOperationDTO. It then makes that call with the
 * sender's name, and the call finishes before the 200 "OK" reply is produced. Missing input is
 * rejected with 400 and the exception's message, and Manager is not called.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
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
 * Holds only the static logger, so requests handled in parallel share no mutable state here.
 */
public class InterpluginIndexOperationAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(InterpluginIndexOperationAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/index_operation")
        );
    }

    @Override
    public String getName() {
        return "interplugin_index_operation_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {
                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                IndexOperationDTO indexOperation = new IndexOperationDTO(msgBodyMap);
                // If this throws anything other than the two caught exceptions, no reply is built
                // here and the error reaches OpenSearch.
                Manager.getInstance().sendIndexOperationToConnectedServers(sendFromOpenSearchNode, indexOperation);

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
