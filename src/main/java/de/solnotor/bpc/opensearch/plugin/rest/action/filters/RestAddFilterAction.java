/*
 * Handles PUT on /_bpc/filters by adding a changes filter for one server UUID and index.
 * prepareRequest reads the query parameters, builds a ChangesFilterAddActionDTO and passes it to
 * the Manager from getInstance before it returns the response consumer, so the filter is added
 * before the channel writes anything. A missing mandatory parameter is answered with 400 and the
 * exception's message.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filters;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.utils.RequestParamMissingException;
import de.solnotor.bpc.opensearch.plugin.utils.RequestUtil;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

public class RestAddFilterAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestAddFilterAction.class, "os-bpc-plugin");

    public RestAddFilterAction() {
    }

    @Override
    public List<Route> routes() {
        // Shares the /_bpc/filters path with the GET and DELETE handlers, so the HTTP method alone
        // decides which of them runs.
        return List.of(
                new Route(RestRequest.Method.PUT, "/_bpc/filters")
        );
    }

    @Override
    public String getName() {
        return "add_filter_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            final String serverUUID = RequestUtil.getMandatoryQueryParamAsString(request, "serverUUID");
            final String index = RequestUtil.getMandatoryQueryParamAsString(request, "index");
            // Optional flag: when the parameter is absent it is true, so only an explicit false
            // turns it off.
            final boolean sendIndexEventsOnlyForModifiedSources = request.paramAsBoolean("sendIndexEventsOnlyForModifiedSources", Boolean.TRUE);

            LOG.debug("serverUUID=" + serverUUID + ", index=" + index + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources);

            Manager.getInstance().addChangesFilter(new ChangesFilterAddActionDTO(serverUUID, index, sendIndexEventsOnlyForModifiedSources), true);

            // The reply is a plain "OK" with no details of the stored filter.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestParamMissingException ex) {
            // serverUUID is checked before index, so when both are missing the message comes from
            // the serverUUID check.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
