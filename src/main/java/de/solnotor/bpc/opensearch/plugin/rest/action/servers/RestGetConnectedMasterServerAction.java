/*
 * Answers GET /_bpc/servers/master with the JSON of the connection that belongs to the current
 * master server. prepareRequest reads the master server info from the Manager singleton and looks
 * up a connection by that server's UUID. It wraps the connection in a ConnectedServerDTO whose
 * asJson output becomes the response body. All lookups and JSON building happen while the request
 * is prepared; the returned consumer only sends the finished response.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.servers;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.MasterServerInfo;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;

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
import static org.opensearch.rest.RestStatus.NOT_FOUND;
import static org.opensearch.rest.RestStatus.OK;

public class RestGetConnectedMasterServerAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetConnectedMasterServerAction.class, "os-bpc-plugin");


    @Override
    public List<Route> routes() {
        return List.of(
                new Route(GET, "/_bpc/servers/master")
        );
    }

    @Override
    public String getName() {
        return "get_master_server_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        MasterServerInfo masterServerInfo = Manager.getInstance().getMasterServerInfo();
        // There are two separate NOT_FOUND cases: no master is recorded at all, or a master UUID
        // is recorded but no connection matches it.
        if(masterServerInfo==null){
            return channel -> channel.sendResponse(new BytesRestResponse(NOT_FOUND, "No master server found"));
        }

        BpcConnection connection = Manager.getInstance().getConnections().getConnectionByServerUUID(masterServerInfo.getServerUUID());
        if(connection==null){
            return channel -> channel.sendResponse(new BytesRestResponse(NOT_FOUND, "Failed to get the master server connection with the UUID: " + masterServerInfo.getServerUUID()));
        }

        ConnectedServerDTO connectedMasterServer = new ConnectedServerDTO(connection);
        // The JSON is built here, before the lambda is created, so the channel consumer captures a
        // finished builder.
        XContentBuilder jsonResponse = connectedMasterServer.asJson();

        return channel -> channel.sendResponse(new BytesRestResponse(OK, jsonResponse));
    }
}
