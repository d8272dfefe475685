/*
 * Handles one client connection on the /_bpc websocket endpoint and passes what it receives to a
 * Manager. onOpen stores the session and registers this instance with the Manager singleton, and
 * onClose unregisters it by session id before dropping the session. onMessage tests the text
 * against each known message type in a fixed order, and the first type that accepts it is parsed
 * and handed to the matching process method on the manager field. Text that no type accepts is
 * wrapped as a broadcast to all. sendMessageAsync pushes outgoing text through the session's async
 * remote and only logs failed sends.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

/**
 * WebSocket class.
 */
@ServerEndpoint(value = "/_bpc")
public class WebSocket {

  private static final Logger LOG = Loggers.getLogger(WebSocket.class, "os-bpc-plugin");

  /**
   * Null before onOpen and after onClose; getId and onError both check for that.
   */
  private Session session;
  /**
   * Receives every dispatched message, so setManager must be called before messages arrive.
   * Otherwise each process call throws a NullPointerException, which the surrounding catch logs.
   */
  private Manager manager;

  /** Default constructor. */
  public WebSocket() {
    // default constructor
  }

  /**
   * Sets the {@link Manager}.
   *
   * @param manager A {@link Manager} object.
   */
  public void setManager(Manager manager) {
    LOG.debug("setManager: " + manager);
    this.manager = manager;
  }

  /**
   * Opens a new websocket session and registers the opened connection{@link Manager}.
   *
   * @param s Session.
   */
  @OnOpen
  public void onOpen(Session s) {
    LOG.info("onOpen " + s.getId());
    // Assigned before registration because the Manager gets this instance, and getId reads the
    // session.
    session = s;
    Manager.getInstance().registerWebSocket(this);
  }

  /**
   * Close the websocket session and unregisters the closed connection{@link Manager}.
   *
   * @param reason The CloseReason object.
   */
  @OnClose
  public void onClose(CloseReason reason) {
    LOG.info("onClose " + reason);
    // Runs before the session is cleared, because getId would return null afterwards and the wrong
    // key would reach unregisterWebSocket.
    Manager.getInstance().unregisterWebSocket(getId());
    session = null;
  }

  /**
   * Logs the Throwable to the error log.
   *
   * @param t Throwable.
   */
  @OnError
  public void onError(Throwable t) {
    // An error can be reported when no session is held, so the id is logged as null in that case.
    LOG.error("onError " + ((session == null) ? null : session.getId()), t);
  }

  /**
   * Parses the websocket message to a websocket message object and calls the corresponding method
   * in {@link Manager}.
   *
   * @param message The message of the websocket.
   */
  @OnMessage
  public void onMessage(String message) {
    LOG.debug("onMessage " + message);
    // Whitespace-only text such as "   " trims to length 0 and is dropped without a reply or a log
    // entry beyond debug.
    if (message == null || message.trim().length() <= 0) {
      return;
    }
    // Read once and reused by every branch; it is null only if no session is held.
    String websocketId = getId();

    // ServerStateInfo
    if (ServerStateInfoWebsocketMessage.canBeCreatedFromMessage(message)) {
      try {
        ServerStateInfoWebsocketMessage serverStateInfoWebsocketMessage =
            ServerStateInfoWebsocketMessage.createFromMessage(message);
        manager.processReceivedServerStateInfoWebsocketMessage(
            websocketId, serverStateInfoWebsocketMessage);
      } catch (Exception ex) {
        LOG.error(
            "Failed to process a received '"
                + ServerStateInfoWebsocketMessage.class.getSimpleName()
                + "' websocket message.",
            ex);
      }
      return;
    }
    // ServerLoadedModules
    if (ServerLoadedModulesWebsocketMessage.canBeCreatedFromMessage(message)) {
      try {
        ServerLoadedModulesWebsocketMessage serverLoadedModulesWebsocketMessage =
            ServerLoadedModulesWebsocketMessage.createFromMessage(message);
        manager.processReceivedServerLoadedModulesWebsocketMessage(
            websocketId, serverLoadedModulesWebsocketMessage);
      } catch (Exception ex) {
        LOG.error(
            "Failed to process a received '"
                + ServerLoadedModulesWebsocketMessage.class.getSimpleName()
                + "' websocket message.",
            ex);
      }
      return;
    }
    // BroadcastToAll
    if (BroadcastToAllWebsocketMessage.canBeCreatedFromMessage(message)) {
      try {
        BroadcastToAllWebsocketMessage broadcastToAllWebsocketMessage =
            BroadcastToAllWebsocketMessage.createFromMessage(message);
        // The broadcast variants also need the sender's server UUID, which is looked up in the
        // singleton's connection registry by this websocket's id. The state-info and
        // loaded-modules branches do not use it.
        String serverUUID =
            Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);
        manager.processReceivedBroadcastToAllWebsocketMessage(
            websocketId, serverUUID, broadcastToAllWebsocketMessage);
      } catch (Exception ex) {
        LOG.error(
            "Failed to process a received '"
                + BroadcastToAllWebsocketMessage.class.getSimpleName()
                + "' websocket message.",
            ex);
      }
      return;
    }
    // BroadcastToAllExceptSender
    if (BroadcastToAllExceptSenderWebsocketMessage.canBeCreatedFromMessage(message)) {
      try {
        BroadcastToAllExceptSenderWebsocketMessage broadcastToAllExceptSenderWebsocketMessage =
            BroadcastToAllExceptSenderWebsocketMessage.createFromMessage(message);
        String serverUUID =
            Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);
        manager.processReceivedBroadcastToAllExceptSenderWebsocketMessage(
            websocketId, serverUUID, broadcastToAllExceptSenderWebsocketMessage);
      } catch (Exception ex) {
        LOG.error(
            "Failed to process a received '"
                + BroadcastToAllExceptSenderWebsocketMessage.class.getSimpleName()
                + "' websocket message.",
            ex);
      }
      return;
    }
    // BroadcastTo
    if (BroadcastToWebsocketMessage.canBeCreatedFromMessage(message)) {
      try {
        BroadcastToWebsocketMessage broadcastToWebsocketMessage =
            BroadcastToWebsocketMessage.createFromMessage(message);
        String serverUUID =
            Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);
        manager.processReceivedBroadcastToWebsocketMessage(
            websocketId, serverUUID, broadcastToWebsocketMessage);
      } catch (Exception ex) {
        LOG.error(
            "Failed to process a received '"
                + BroadcastToWebsocketMessage.class.getSimpleName()
                + "' websocket message.",
            ex);
      }
      return;
    }

    // any other message is treated as BroadcastToAll
    try {
      BroadcastToAllWebsocketMessage broadcastToAllWebsocketMessage =
          new BroadcastToAllWebsocketMessage(message);
      String serverUUID =
          Manager.getInstance().getConnections().getServerUUIDForWebsocketId(websocketId);
      manager.processReceivedBroadcastToAllWebsocketMessage(
          websocketId, serverUUID, broadcastToAllWebsocketMessage);
    } catch (Exception ex) {
      LOG.error(
          "Failed to process a received kind of '"
              + BroadcastToAllWebsocketMessage.class.getSimpleName()
              + "' websocket message.",
          ex);
    }
  }

  /**
   * Gets the id of the websocket session.
   *
   * @return The id of the websocket session.
   */
  public String getId() {
    // Returns null when no session is held, for example after onClose.
    return (session == null) ? null : session.getId();
  }

  /**
   * Sends an asynchronous websocket message.
   *
   * @param websocketMessage WebsocketMessage object.
   * @throws WebsocketMessageException Exception when building the message to send fails.
   */
  public void sendMessageAsync(WebsocketMessage websocketMessage) throws WebsocketMessageException {
    // A null message or empty outgoing text sends nothing and reports nothing to the caller.
    if (websocketMessage == null) {
      return;
    }
    String message = websocketMessage.getMessageToSend();
    if (StringUtil.isNullOrEmpty(message)) {
      return;
    }
    // Requires an open session, because the session field is null before onOpen and after onClose.
    // The call returns before delivery, so the outcome is only known in the handler below.
    session
        .getAsyncRemote()
        .sendText(
            message,
            new SendHandler() {
              @Override
              public void onResult(SendResult result) {
                // A null result is treated as success. A failed send is only logged because the
                // caller has already returned.
                if (result != null && !result.isOK()) {
                  Throwable t = result.getException();
                  LOG.error("sendMessageAsync failed.", t);
                }
              }
            });
  }
}
