/*
 * Answers GET /_bpc/servers with a JSON description of the connections returned by the Manager's
 * getAll. prepareRequest wraps that result in a ConnectedServersDTO and renders it with asJson.
 * Only then does it return the consumer that sends the OK response.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.servers;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;

import static org.opensearch.rest.RestRequest.Method.GET;
import static org.opensearch.rest.RestStatus.OK;

public class RestGetConnectedServersAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetConnectedServersAction.class, "os-bpc-plugin");


    @Override
    public List<Route> routes() {
        return List.of(
                new Route(GET, "/_bpc/servers")
        );
    }

    @Override
    public String getName() {
        return "get_connected_servers_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        // There is no special case for an empty or absent set of connections. Whatever getAll
        // returns goes to the DTO, and the status is always OK.
        ConnectedServersDTO connectedServers = new ConnectedServersDTO(Manager.getInstance().getConnections().getAll());
        XContentBuilder jsonResponse = connectedServers.asJson();

        return channel -> channel.sendResponse(new BytesRestResponse(OK, jsonResponse));
    }
}
