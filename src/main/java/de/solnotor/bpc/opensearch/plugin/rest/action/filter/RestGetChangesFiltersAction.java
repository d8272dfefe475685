/*
 * Handles GET /_bpc/filter by fetching the change filters from the Manager singleton, optionally
 * narrowed by the serverUUID query parameter. It converts them with ChangesFilterConverter and
 * returns them as JSON with status 200.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

import static org.opensearch.rest.RestRequest.Method.GET;

public class RestGetChangesFiltersAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetChangesFiltersAction.class,"os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(GET, "/_bpc/filter")
        );
    }

    @Override
    public String getName() {
        return "get_changes_filters_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request="+request+", nodeClient="+nodeClient);

        // Reading the parameter marks it as consumed, which BaseRestHandler requires before it
        // accepts a request carrying it; when the parameter is absent, null is passed on to
        // getAll.
        String serverUUID = request.param("serverUUID", null);
        LOG.debug("serverUUID="+serverUUID);

        FiltersDTO filters = ChangesFilterConverter.convertToFiltersDTO(Manager.getInstance().getChangesFilters().getAll(serverUUID));
        XContentBuilder jsonResponse = filters.asJson();

        return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, jsonResponse));
    }
}
