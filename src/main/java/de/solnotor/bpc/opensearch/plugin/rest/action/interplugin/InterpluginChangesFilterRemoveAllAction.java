/*
 * Accepts a remove-all changes-filter message posted by another node and forwards it to the
 * Manager singleton, together with the sending node's name from fromNode. Both the query parameter
 * and the JSON body are mandatory. The body map becomes a ChangesFilterRemoveAllActionDTO, and
 * Manager processes it inside prepareRequest, so the 200 "OK" confirms completed processing rather
 * than mere receipt. Missing input is answered with 400.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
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

public class InterpluginChangesFilterRemoveAllAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginChangesFilterRemoveAllAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/changesfilter/removeall")
        );
    }

    @Override
    public String getName() {
        // Human-readable handler name that OpenSearch uses to label this action, for example in
        // node usage statistics.
        return "interplugin_changes_filter_remove_all_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {

                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                // Which body keys are needed is decided by the DTO constructor, not by this
                // handler.
                ChangesFilterRemoveAllActionDTO removeAllActionDTO = new ChangesFilterRemoveAllActionDTO(msgBodyMap);
                Manager.getInstance().processRemoveAllChangesFilterActionDTO(sendFromOpenSearchNode, removeAllActionDTO);

                return channel -> {
                        channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
                };

            } catch (RequestParamMissingException | RequestBodyMissingException ex) {
                // The reply text is the exception's own message, so RequestUtil decides what the
                // caller sees.
                return channel -> {
                    channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
                };
            }

        }


}
