/*
 * Handles DELETE /_bpc/filter/all by reading the mandatory JSON body into a
 * ChangesFilterRemoveAllActionDTO. It then asks the Manager singleton to remove every filter of
 * the server the body names. Removal happens during prepareRequest, and a missing body yields
 * status 400 with the exception message.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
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

public class RestRemoveAllChangesFilterAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestRemoveAllChangesFilterAction.class,"os-bpc-plugin");


    @Override
    public List<Route> routes() {
        // This path is separate from the DELETE /_bpc/filter route of
        // RestRemoveChangesFilterAction, so both handlers can use the same HTTP method without
        // clashing.
        return List.of(
                new Route(DELETE, "/_bpc/filter/all")
        );
    }

    @Override
    public String getName() {
        return "remove_all_changes_filter_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request="+request+", nodeClient="+nodeClient);

        try {
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);

            var changesFilterRemoveAllActionDTO = new ChangesFilterRemoveAllActionDTO(msgBodyMap);
            // No outcome is checked here: OK is sent whenever this call returns without throwing.
            Manager.getInstance().removeAllChangesFiltersOfServerUUID(changesFilterRemoveAllActionDTO, true);


            return channel ->
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));

        }catch (RequestBodyMissingException ex) {
            return channel ->
                    channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }

    }
}
