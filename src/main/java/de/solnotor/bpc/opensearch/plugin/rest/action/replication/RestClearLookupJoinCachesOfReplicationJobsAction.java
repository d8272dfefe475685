/*
 * Handles POST /_bpc/replicationjobs/clear_lookupjoin_caches by turning the JSON body into a
 * ReplicationJobsClearLookupJoinCachesActionDTO and passing it to the Manager singleton. The
 * Manager call runs while the request is being prepared, so it is finished before any reply
 * exists. The returned channel consumer only sends that reply: plain "OK" after the call returns,
 * or 400 with the exception message when the body is missing.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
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

public class RestClearLookupJoinCachesOfReplicationJobsAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestClearLookupJoinCachesOfReplicationJobsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/clear_lookupjoin_caches")
        );
    }

    @Override
    public String getName() {
        return "clear_lookup_join_caches_of_replication_jobs_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // RequestBodyMissingException is the only exception this method answers as 400;
            // anything thrown by the DTO constructor or the Manager call leaves prepareRequest
            // unhandled here.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesOfReplicationJobsAction = new ReplicationJobsClearLookupJoinCachesActionDTO(msgBodyMap);

            Manager.getInstance().onClearLookupJoinCachesOfReplicationJobsAction(clearLookupJoinCachesOfReplicationJobsAction);

            // "OK" only says the Manager call returned without throwing, not that any cache was
            // actually cleared.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
