/*
 * Receives, over POST, a changes-filter add action sent on by another node and hands it to the
 * Manager together with the fromNode value. The JSON body is read into a map, turned into a
 * ChangesFilterAddActionDTO and processed before the consumer is returned, so the reply is OK only
 * after processing has finished.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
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

public class InterpluginChangesFilterAddAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginChangesFilterAddAction.class, "os-bpc-plugin");

    public InterpluginChangesFilterAddAction() {
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/interplugin/changesfilter/add")
        );
    }

    @Override
    public String getName() {
        return "interplugin_changes_filter_add_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // Unlike the broadcast relays, this handler reads fromNode as its only query
            // parameter.
            final String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");

            // The body must be present and is read as a JSON map; a missing body gets 400 through
            // the catch below.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);

            // The DTO constructor interprets the map's keys. Any exception from it or from
            // processAddChangesFilterActionDTO, other than the two caught types, propagates out of
            // prepareRequest.
            ChangesFilterAddActionDTO addActionDTO = new ChangesFilterAddActionDTO(msgBodyMap);
            Manager.getInstance().processAddChangesFilterActionDTO(sendFromOpenSearchNode, addActionDTO);

            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestParamMissingException | RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
