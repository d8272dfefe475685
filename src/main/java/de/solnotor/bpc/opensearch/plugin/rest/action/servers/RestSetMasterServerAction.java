/*
 * Handles POST /_bpc/servers/master?serverUUID=... by making the named connected server the master
 * server. prepareRequest reads the mandatory query parameter through RequestUtil and fetches that
 * server's state info from the Manager's connections. It then applies checks in order: an unknown
 * server gives NOT_FOUND, maintenance mode gives BAD_REQUEST, and a server that is already master
 * gives OK without writing. Only when all checks pass does it call writeMasterServerInfoSetting. A
 * missing or empty parameter becomes a BAD_REQUEST carrying the exception message.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.servers;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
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

import static org.opensearch.rest.RestRequest.Method.POST;
import static org.opensearch.rest.RestStatus.BAD_REQUEST;
import static org.opensearch.rest.RestStatus.NOT_FOUND;
import static org.opensearch.rest.RestStatus.OK;

public class RestSetMasterServerAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestSetMasterServerAction.class, "os-bpc-plugin");


    @Override
    public List<Route> routes() {
        return List.of(
                new Route(POST, "/_bpc/servers/master")
        );
    }

    @Override
    public String getName() {
        return "set_master_server_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            // Get the server UUID
            String serverUUID = RequestUtil.getMandatoryQueryParamAsString(request, "serverUUID");
            LOG.debug("serverUUID=" + serverUUID);

            // Get the server state info if server is connected
            Manager manager = Manager.getInstance();
            ServerStateInfoDTO serverStateInfo =  manager.getConnections().getServerStateInfoByServerUUID(serverUUID);
            if(serverStateInfo == null){
                return channel -> channel.sendResponse(new BytesRestResponse(NOT_FOUND, "Did not found a server with the UUID '" + serverUUID + "'."));
            }

            // The maintenance check comes before the master check. So a master that is in
            // maintenance gets BAD_REQUEST, not the "already the master server" answer.
            if(serverStateInfo.isMaintenanceModeEnabled()){
                return channel -> channel.sendResponse(new BytesRestResponse(BAD_REQUEST, "The server with the UUID '" + serverUUID + "' is in maintenance and cannot be set as master server."));
            }

            // Returning here skips a second settings write. The status is still OK, so repeating
            // the call gives the client the same success.
            if(serverStateInfo.isMasterServer()){
                return channel -> channel.sendResponse(new BytesRestResponse(OK, "The server with the UUID '" + serverUUID + "' is already the master server."));
            }

            // Set the master server
            manager.writeMasterServerInfoSetting(serverUUID);

            return channel -> channel.sendResponse(new BytesRestResponse(OK, "OK"));

        }catch (RequestParamMissingException ex){
            // The message is built by RequestParamMissingException and names the parameter, for
            // example "Request parameter 'serverUUID' is missing."
            return channel -> channel.sendResponse(new BytesRestResponse(BAD_REQUEST, ex.getMessage()));
        }

    }

}
