/*
 * Handles POST /_bpc/replicationjobs/job/refresh_lookupjoins, the per-job counterpart of the
 * all-jobs refresh route. It builds a ReplicationJobRefreshLookupJoinsActionDTO from the mandatory
 * JSON body and passes it to the Manager singleton during prepareRequest. The returned consumer
 * then sends "OK", or 400 when the body is missing.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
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

public class RestRefreshLookupJoinsOfReplicationJobAction extends BaseRestHandler {
    private static final Logger LOG = Loggers.getLogger(RestRefreshLookupJoinsOfReplicationJobAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/job/refresh_lookupjoins")
        );
    }

    @Override
    public String getName() {
        return "refresh_lookupjoins_of_replication_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // A missing body raises RequestBodyMissingException and ends up as a 400 below; any
            // other exception from here on is not caught in this method.
            Map<String, Object> msgBodyMap = RequestUtil.getMandatoryJsonBodyAsMap(request);
            ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction = new ReplicationJobRefreshLookupJoinsActionDTO(msgBodyMap);

            Manager.getInstance().onRefreshLookupJoinsOfReplicationJobAction(refreshLookupJoinsAction);

            // Reached only when the Manager call returned normally; the text says nothing about
            // the refresh result itself.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch (RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
