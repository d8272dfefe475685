/*
 * Handles GET on /_bpc/filters by listing changes filters as JSON. prepareRequest asks the
 * Manager's changes-filter store for every entry matching an optional serverUUID, converts the
 * result with ChangesFilterConverter into a FiltersDTO and serialises it before the consumer is
 * returned, so the consumer only writes a builder that is already finished.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filters;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.ChangesFilterConverter;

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

public class RestGetFiltersAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetFiltersAction.class, "os-bpc-plugin");

    public RestGetFiltersAction() {
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/filters")
        );
    }

    @Override
    public String getName() {
        return "get_filters_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        // Optional: this is null when the parameter is absent, and that null goes unchanged to
        // getAll. Unlike the add and remove handlers, a missing serverUUID gets no 400 here.
        final String serverUUID = request.param("serverUUID", null);
        LOG.debug("serverUUID=" + serverUUID);

        FiltersDTO filters = ChangesFilterConverter.convertToFiltersDTO(Manager.getInstance().getChangesFilters().getAll(serverUUID));
        XContentBuilder jsonResponse = filters.asJson();

        return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, jsonResponse));
    }
}
