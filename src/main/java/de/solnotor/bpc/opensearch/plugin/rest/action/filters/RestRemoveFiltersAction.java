/*
 * Handles DELETE on /_bpc/filters, which removes either one changes filter named by serverUUID and
 * index or, with all=true, every filter of a serverUUID. Each Manager call runs inside
 * prepareRequest, and the returned consumer only writes the status. A single removal whose Manager
 * call returns false is answered with 404. The remove-all branch answers 200 whenever its call
 * returns normally, because that call reports no result. Missing mandatory parameters give 400.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filters;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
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

public class RestRemoveFiltersAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestRemoveFiltersAction.class, "os-bpc-plugin");

    public RestRemoveFiltersAction() {
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.DELETE, "/_bpc/filters")
        );
    }

    @Override
    public String getName() {
        return "remove_filters_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            final String serverUUID = RequestUtil.getMandatoryQueryParamAsString(request, "serverUUID");
            // When the parameter is absent this is false, so a plain DELETE targets a single
            // filter and needs index.
            final boolean removeAll = request.paramAsBoolean("all", Boolean.FALSE);
            // index is required only when all is not set. With all=true it stays null, and any
            // index given in the request is read and ignored.
            final String index = removeAll ? null : RequestUtil.getMandatoryQueryParamAsString(request, "index");
            if (removeAll) {
                // Reading the parameter marks it as consumed, because BaseRestHandler rejects a
                // request that carries parameters the handler never read.
                request.param("index");
            }

            LOG.debug("serverUUID=" + serverUUID + ", all=" + removeAll + ", index=" + index);

            if(removeAll) {
                Manager.getInstance().removeAllChangesFiltersOfServerUUID(new ChangesFilterRemoveAllActionDTO(serverUUID), true);

                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
            }
            else {
                // The boolean result is the only thing that separates the 200 reply from the 404
                // reply for a single filter.
                boolean wasRemoved = Manager.getInstance().removeChangesFilter(new ChangesFilterRemoveActionDTO(serverUUID, index), true);
                if(wasRemoved) {
                    return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
                }
                else {
                    return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.NOT_FOUND, "Filter not found"));
                }
            }
        } catch (RequestParamMissingException ex) {
            // Only serverUUID, and index when all is false, can raise this. For example,
            // ?serverUUID=x&all=true with no index succeeds, while ?serverUUID=x alone fails on
            // the index check.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
