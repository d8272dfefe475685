/*
 * Handles PUT /_bpc/filter by turning the mandatory JSON body into a ChangesFilterAddActionDTO and
 * handing it to the Manager singleton. The filter is added while the request is being prepared,
 * and the returned consumer only reports the outcome.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.utils.RequestBodyMissingException;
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

import static org.opensearch.rest.RestRequest.Method.PUT;

public class RestAddChangesFilterAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestAddChangesFilterAction.class,"os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(PUT, "/_bpc/filter")
        );
    }

    @Override
    public String getName() {
        return "add_changes_filter_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request="+request+", nodeClient="+nodeClient);


        try {
            // Throws RequestBodyMissingException when the body is absent, which the catch below
            // maps to status 400 carrying the exception's message.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);

            var changesFilterAddActionDTO = new ChangesFilterAddActionDTO(msgBodyMap);
            // Runs before the response consumer is returned, so the filter is already registered
            // by the time OK is sent. Exceptions other than the missing-body case propagate out of
            // prepareRequest.
            Manager.getInstance().addChangesFilter(changesFilterAddActionDTO, true);


            return channel ->
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));

        }catch (RequestBodyMissingException ex) {
            return channel ->
                    channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }

    }
}
