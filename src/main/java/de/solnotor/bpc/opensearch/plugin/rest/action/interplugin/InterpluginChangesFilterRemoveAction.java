/*
 * Accepts a changes-filter removal message that another node posts here and hands it to the
 * Manager singleton. prepareRequest reads the mandatory fromNode query parameter, then the JSON
 * body, turns the body map into a ChangesFilterRemoveActionDTO and calls Manager before returning.
 * The plain "OK" reply is therefore sent only once that call has finished. A missing parameter or
 * body yields 400 with the exception's message instead.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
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
 * Holds no fields besides the static logger, so concurrent requests share no state here.
 */
public class InterpluginChangesFilterRemoveAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginChangesFilterRemoveAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/changesfilter/remove")
        );
    }

    @Override
    public String getName() {
        return "interplugin_changes_filter_remove_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

            try {

                // Read before the body, so when both are missing the 400 reply names the parameter
                // problem.
                String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
                Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
                ChangesFilterRemoveActionDTO removeActionDTO = new ChangesFilterRemoveActionDTO(msgBodyMap);
                // Runs synchronously; any exception other than the two caught below leaves
                // prepareRequest and no "OK" is sent.
                Manager.getInstance().processRemoveChangesFilterActionDTO(sendFromOpenSearchNode, removeActionDTO);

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
