/*
 * Handles POST /_bpc/replicationjobs/refresh_lookupjoins, which refreshes lookup joins for all
 * replication jobs. The JSON body becomes a ReplicationJobsRefreshLookupJoinsActionDTO, which goes
 * to the Manager singleton, all inside prepareRequest. The returned consumer only reports the
 * result. A body is mandatory even though this variant targets every job.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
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

public class RestRefreshLookupJoinsOfAllReplicationJobsAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestRefreshLookupJoinsOfAllReplicationJobsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/refresh_lookupjoins")
        );
    }

    @Override
    public String getName() {
        return "refresh_lookupjoins_of_all_replication_jobs_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // Only RequestBodyMissingException is mapped to a 400 with its message; exceptions
            // from the DTO constructor or the Manager propagate out of prepareRequest.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction = new ReplicationJobsRefreshLookupJoinsActionDTO(msgBodyMap);

            Manager.getInstance().onRefreshLookupJoinsOfAllReplicationJobsAction(refreshLookupJoinsAction);

            // Sent after onRefreshLookupJoinsOfAllReplicationJobsAction has returned; it confirms
            // only that the call did not throw.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
