/*
 * Handles DELETE /_bpc/filter by reading the mandatory JSON body into a
 * ChangesFilterRemoveActionDTO and asking the Manager singleton to remove that one filter. The
 * boolean returned by removeChangesFilter decides the reply: 200 "OK" when it is true and 404
 * "Filter not found" when it is false. A missing body yields 400 with the exception message.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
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

import static org.opensearch.rest.RestRequest.Method.DELETE;

public class RestRemoveChangesFilterAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestRemoveChangesFilterAction.class,"os-bpc-plugin");


    @Override
    public List<Route> routes() {
        return List.of(
                new Route(DELETE, "/_bpc/filter")
        );
    }

    @Override
    public String getName() {
        return "remove_changes_filter_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request="+request+", nodeClient="+nodeClient);

        try {
            // Throws RequestBodyMissingException for an absent body, which is caught below; other
            // exceptions propagate out of prepareRequest.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);

            var changesFilterRemoveActionDTO = new ChangesFilterRemoveActionDTO(msgBodyMap);
            // Removal runs before either consumer is returned, so a 404 reports that the Manager
            // found no matching filter, not that the request failed.
            if(Manager.getInstance().removeChangesFilter(changesFilterRemoveActionDTO, true))
                return channel ->
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
            else
                return channel ->
                        channel.sendResponse(new BytesRestResponse(RestStatus.NOT_FOUND, "Filter not found"));


        }catch (RequestBodyMissingException ex) {
            return channel ->
                    channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }

    }
}
