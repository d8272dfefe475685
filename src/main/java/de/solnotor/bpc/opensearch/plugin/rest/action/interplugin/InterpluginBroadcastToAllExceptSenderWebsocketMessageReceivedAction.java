/*
 * Receives, over POST, a broadcast-to-all-except-sender websocket message sent on by another node
 * and forwards it to the servers connected to this one. The fromNode, websocketId and serverUUID
 * query parameters are read first, then the body as a string. The body is checked with
 * canBeCreatedFromMessage before createFromMessage parses it, so only a valid message reaches the
 * Manager. Unlike the broadcast_to and broadcast_to_all handlers, this one also passes serverUUID
 * on to forwardWebsocketMessageToConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.utils.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.utils.RequestParamMissingException;
import de.solnotor.bpc.opensearch.plugin.utils.RequestUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

public class InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction.class, "os-bpc-plugin");

    public InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction() {
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/interplugin/websocketmessage/broadcast_to_all_except_sender")
        );
    }

    @Override
    public String getName() {
        return "interplugin_broadcast_to_all_except_sender_websocket_message_received_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            final String sendFromOpenSearchNode = RequestUtil.getMandatoryQueryParamAsString(request, "fromNode");
            // websocketId is required but is only logged here; reading it still makes a request
            // without it fail with 400.
            final String websocketId = RequestUtil.getMandatoryQueryParamAsString(request, "websocketId");
            final String serverUUID = RequestUtil.getMandatoryQueryParamAsString(request, "serverUUID");

            LOG.debug("sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", websocketId=" + websocketId + ", serverUUID=" + serverUUID);

            // The body is read after the parameters, so a request that lacks both a parameter and
            // a body reports the missing parameter.
            final String broadcastMessage = RequestUtil.getMandatoryBodyAsString(request);

            // Checking first keeps malformed bodies away from createFromMessage and turns them
            // into a 400 with a fixed text, while the full body goes to the error log.
            if(BroadcastToAllExceptSenderWebsocketMessage.canBeCreatedFromMessage(broadcastMessage)) {
                final BroadcastToAllExceptSenderWebsocketMessage broadcastToAllExceptSenderWebsocketMessage = BroadcastToAllExceptSenderWebsocketMessage.createFromMessage(broadcastMessage);

                // Forwarding happens before the consumer is returned, so an exception inside the
                // Manager leaves prepareRequest and never produces the OK reply.
                Manager.getInstance().forwardWebsocketMessageToConnectedServers(sendFromOpenSearchNode, broadcastToAllExceptSenderWebsocketMessage, serverUUID);

                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
            }
            else {
                LOG.error("Received the wrong 'broadcast_to_all_except_sender' data: " + broadcastMessage);
                return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, "The provided 'broadcast_to_all_except_sender' websocket message is invalid."));
            }
        } catch (RequestParamMissingException | RequestBodyMissingException ex) {
            // Both missing-input exceptions share this one 400 reply, which carries the
            // exception's own message.
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        }
    }
}
