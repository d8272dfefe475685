/*
 * Keeps the set of BPC connections known to this node, and every method that reads or changes that
 * set holds one static lock. Entries arrive either from a live websocket through addConnection, or
 * from a serialized list. createBpcConnections turns a map with an entries array into connections.
 * processBpcConnectionsSetting then swaps in that set, carrying over live sockets whose ids match.
 * Lookups work by websocket id, by node name, or by the server UUID inside each entry's server
 * state. The send methods push a message to the live sockets of the selected servers, and each
 * change to the set stamps lastUpdated.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class BpcConnections {
  private static final Logger LOG = Loggers.getLogger(BpcConnections.class, "os-bpc-plugin");

  /**
   * Value of lastUpdated until the first change; after that it holds epoch milliseconds from
   * System.currentTimeMillis.
   */
  public static final long LAST_UPDATED_NOT_INITIALIZED = -1L;

  private final Set<BpcConnection> connections;

  /**
   * Volatile so getLastUpdated can read it without the lock; it is only written while the lock is
   * held.
   */
  private volatile long lastUpdated;

  /**
   * Static, so all BpcConnections instances share this one lock and block each other.
   */
  private static final Object CONNECTIONS_LOCK = new Object();

  public BpcConnections() {
    this.connections = new HashSet<>();
    this.lastUpdated = LAST_UPDATED_NOT_INITIALIZED;
  }

  /**
   * Every caller of this method already holds CONNECTIONS_LOCK.
   */
  private void _keepNowAsLastUpdated() {
    lastUpdated = System.currentTimeMillis();
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public String asJsonString() throws IOException {
    LOG.debug("asJsonString");
    synchronized (CONNECTIONS_LOCK) {
      XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
      jsonBuilder.startObject();
      jsonBuilder.startArray("entries");
      // Each connection adds its own object to the shared builder, giving
      // {"entries":[{...},{...}]}, which is the shape createBpcConnections reads back.
      for (BpcConnection connection: connections) {
        connection.addAsObject(jsonBuilder);
      }
      jsonBuilder.endArray();
      jsonBuilder.endObject();
      return JsonUtil.asJsonString(jsonBuilder);
    }
  }

  /**
   * Parses without touching the stored set, so no lock is taken. It returns null when the map is
   * null or entries is missing or not a list, and an empty set for an empty list. Items that are
   * not maps are skipped, and items equal by node name and websocket id collapse into one.
   */
  public Set<BpcConnection> createBpcConnections(Map<String, Object> connectionsMap) {
    LOG.debug("createBpcConnections connectionsMap=" + connectionsMap);
    Set<BpcConnection> result = null;
    if (connectionsMap != null) {
      Object entries = connectionsMap.get("entries");
      if (entries instanceof List) {
        result = new HashSet<>();
        for (Object listEntry: (List<?>) entries) {
          if (listEntry instanceof Map) {
            BpcConnection connection = new BpcConnection((Map<String, Object>) listEntry);
            result.add(connection);
          }
        }
      }
    }
    return result;
  }

  public boolean hasEntries() {
    synchronized (CONNECTIONS_LOCK) {
      return !connections.isEmpty();
    }
  }

  public Set<BpcConnection> getAll() {
    synchronized (CONNECTIONS_LOCK) {
      // The set is copied so callers can iterate it without the lock; the BpcConnection objects
      // inside are the same instances, not copies.
      return new HashSet<>(connections);
    }
  }

  public BpcConnection addConnection(String nodeName, WebSocket webSocket) {
    LOG.debug("addConnection nodeName=" + nodeName + ", webSocket=" + webSocket);
    synchronized (CONNECTIONS_LOCK) {
      // If an equal entry (same node and websocket id) is already stored, HashSet.add keeps the
      // old one, and this new object is returned without being stored.
      BpcConnection connection = new BpcConnection(nodeName, webSocket);
      connections.add(connection);
      _keepNowAsLastUpdated();
      return connection;
    }
  }

  public void addOrUpdateConnection(BpcConnection connection) {
    LOG.debug("addOrUpdateConnection connection=" + connection);
    if (connection == null) {
      return;
    }

    synchronized (CONNECTIONS_LOCK) {
      // The existing entry is found by websocket id alone, regardless of node name.
      BpcConnection existingConnection = _getConnectionByWebsocketId(connection.getWebsocketId());
      // A connection rebuilt from a map has no socket of its own, so it takes over the live socket
      // of the entry it replaces.
      if (existingConnection != null && connection.getWebSocket() == null) {
        WebSocket existingWebSocket = existingConnection.getWebSocket();
        if (existingWebSocket != null) {
          connection.setWebSocket(existingWebSocket);
        }
      }

      if (existingConnection != null) {
        // The old entry is removed first; otherwise HashSet.add would keep the equal stored
        // element and discard the new one with its newer state.
        connections.remove(existingConnection);
      }

      connections.add(connection);
      _keepNowAsLastUpdated();
    }
  }

  public boolean removeConnection(BpcConnection connection) {
    LOG.debug("removeConnection connection=" + connection);
    if (connection == null) {
      return false;
    }

    synchronized (CONNECTIONS_LOCK) {
      // The stored entry is looked up by websocket id, so the argument only needs the matching id
      // to remove it.
      BpcConnection existingConnection = _getConnectionByWebsocketId(connection.getWebsocketId());
      if (existingConnection != null) {
        boolean removed = connections.remove(existingConnection);
        if (removed) {
          _keepNowAsLastUpdated();
        }
        return removed;
      }
      return false;
    }
  }

  /**
   * Replaces the whole set with the given one: an empty set clears it, and null leaves it
   * unchanged.
   */
  public void processBpcConnectionsSetting(Set<BpcConnection> bpcConnections) {
    LOG.debug("processBpcConnectionsSetting bpcConnections=...");
    if (bpcConnections == null) {
      return;
    }

    synchronized (CONNECTIONS_LOCK) {
      // Live sockets are indexed by their own id before the set is cleared, since clearing would
      // otherwise lose them.
      Map<String, WebSocket> currentWebsocketConnections = new HashMap<>();
      for (BpcConnection connection: connections) {
        WebSocket webSocket = connection.getWebSocket();
        if (webSocket != null) {
          currentWebsocketConnections.put(webSocket.getId(), webSocket);
        }
      }

      for (BpcConnection connection: bpcConnections) {
        // Example: if the stored entry for id A has a live socket and the incoming set also lists
        // A, the incoming entry receives that socket. Incoming objects are modified in place and
        // stored directly.
        if (currentWebsocketConnections.containsKey(connection.getWebsocketId())) {
          connection.setWebSocket(currentWebsocketConnections.get(connection.getWebsocketId()));
        }
      }

      connections.clear();
      // Stored entries whose id is missing from the new set are dropped, together with their
      // sockets.
      connections.addAll(bpcConnections);
      _keepNowAsLastUpdated();
    }
  }

  public List<BpcConnection> getConnectionsByOpenSearchNodeNames(Set<String> nodeNames) {
    LOG.debug("getConnectionsByOpenSearchNodeNames nodeNames=" + nodeNames);
    synchronized (CONNECTIONS_LOCK) {
      List<BpcConnection> result = new ArrayList<>();
      // Null or empty input yields an empty list, never null.
      if (nodeNames == null || nodeNames.isEmpty()) {
        return result;
      }

      for (BpcConnection connection: connections) {
        if (nodeNames.contains(connection.getConnectedNode())) {
          result.add(connection);
        }
      }
      return result;
    }
  }

  public BpcConnection getConnectionByWebsocketId(String websocketId) {
    LOG.debug("getConnectionByWebsocketId websocketId=" + websocketId);
    synchronized (CONNECTIONS_LOCK) {
      return _getConnectionByWebsocketId(websocketId);
    }
  }

  /**
   * Returns the BpcConnection instance for the given websocketId if available,
   * otherwise returns null.
   */
  private BpcConnection _getConnectionByWebsocketId(String websocketId) {
    LOG.debug("_getConnectionByWebsocketId websocketId=" + websocketId);
    // A null or empty id matches nothing.
    if (!StringUtil.isNullOrEmpty(websocketId)) {
      for (BpcConnection connection: connections) {
        if (connection.getWebsocketId().equals(websocketId)) {
          return connection;
        }
      }
    }
    return null;
  }

  public BpcConnection getConnectionByServerUUID(String serverUUID) {
    LOG.debug("getConnectionByServerUUID serverUUID=" + serverUUID);
    synchronized (CONNECTIONS_LOCK) {
      return _getConnectionByServerUUID(serverUUID);
    }
  }

  private BpcConnection _getConnectionByServerUUID(String serverUUID) {
    LOG.debug("_getConnectionByServerUUID serverUUID=" + serverUUID);
    // Only entries that already have server state can match; a null or empty UUID matches nothing.
    if (!StringUtil.isNullOrEmpty(serverUUID)) {
      for (BpcConnection connection: connections) {
        ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
        if (serverStateInfo != null && serverStateInfo.getServerUUID().equals(serverUUID)) {
          return connection;
        }
      }
    }
    return null;
  }

  /**
   * Returns null when the id is unknown or the entry has no server state yet.
   */
  public String getServerUUIDForWebsocketId(String websocketId) {
    LOG.debug("getServerUUIDForWebsocketId websocketId=" + websocketId);
    synchronized (CONNECTIONS_LOCK) {
      BpcConnection connection = _getConnectionByWebsocketId(websocketId);
      if (connection != null) {
        ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
        if (serverStateInfo != null) {
          return serverStateInfo.getServerUUID();
        }
      }
      return null;
    }
  }

  public ServerStateInfoDTO getServerStateInfoByServerUUID(String serverUUID) {
    LOG.debug("getServerStateInfoByServerUUID serverUUID=" + serverUUID);
    synchronized (CONNECTIONS_LOCK) {
      BpcConnection connection = _getConnectionByServerUUID(serverUUID);
      if (connection != null) {
        return connection.getServerStateInfo();
      }

      return null;
    }
  }

  /**
   * Entries without server state are skipped, and each call returns a fresh set.
   */
  public Set<String> getServerUUIDsOfServersAvailableForReplication() {
    LOG.debug("getServerUUIDsOfServersAvailableForReplication");
    synchronized (CONNECTIONS_LOCK) {
      Set<String> serverUUIDs = new HashSet<>();
      for (BpcConnection connection: connections) {
        ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
        if (serverStateInfo != null && serverStateInfo.isAvailableForReplication()) {
          serverUUIDs.add(serverStateInfo.getServerUUID());
        }
      }

      return serverUUIDs;
    }
  }

  /**
   * Tries to send passed WebsocketMessage instance to all opened websocket connections
   * excluding the ones of the specified BPC servers.
   */
  public void sendWebsocketMessage(WebsocketMessage websocketMessage, List<String> serverUUIDsToIgnore) {
    LOG.debug("sendWebsocketMessage websocketMessage=" + websocketMessage + ", serverUUIDsToIgnore="+serverUUIDsToIgnore);
    if (websocketMessage == null) {
      return;
    }

    synchronized (CONNECTIONS_LOCK) {
      for (BpcConnection connection: connections) {
        ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
        // With a null ignore list every entry is sent to. Entries without server state cannot be
        // matched against the list, so they are also sent to.
        if (serverUUIDsToIgnore != null && serverStateInfo != null && serverUUIDsToIgnore.contains(serverStateInfo.getServerUUID())) {
          continue;
        }

        WebSocket webSocket = connection.getWebSocket();
        if (webSocket != null) {
          try {
            // A failed send is logged and does not stop delivery to the remaining sockets; the
            // lock stays held for the whole loop.
            webSocket.sendMessageAsync(websocketMessage);
          } catch(Exception e) {
            LOG.error("Failed to send websocket message: " + websocketMessage, e);
          }
        }
      }
    }
  }

  /**
   * Tries to send passed WebsocketMessage instance to all opened websocket connections of
   * the specified BPC servers.
   */
  public void sendWebsocketMessageToServerUUIDs(WebsocketMessage websocketMessage, List<String> serverUUIDs) {
    LOG.debug("sendWebsocketMessageToServerUUIDs websocketMessage=" + websocketMessage + ", serverUUIDs="+serverUUIDs);
    if (websocketMessage == null || serverUUIDs == null) {
      return;
    }

    synchronized (CONNECTIONS_LOCK) {
      for (BpcConnection connection: connections) {
        ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
        // Unlike sendWebsocketMessage, entries without server state are skipped here because they
        // have no UUID to match.
        if (serverStateInfo == null || !serverUUIDs.contains(serverStateInfo.getServerUUID())) {
          continue;
        }

        WebSocket webSocket = connection.getWebSocket();
        if (webSocket != null) {
          try {
            webSocket.sendMessageAsync(websocketMessage);
          } catch(Exception e) {
            LOG.error("Failed to send websocket message: " + websocketMessage, e);
          }
        }
      }
    }
  }

  /**
   * Tries to send passed WebsocketMessage instance to all opened websocket connections of
   * the specified BPC server.
   */
  public void sendWebsocketMessageToServerUUID(WebsocketMessage websocketMessage, String serverUUID) {
    LOG.debug("sendWebsocketMessageToServerUUID websocketMessage=" + websocketMessage + ", serverUUID="+serverUUID);
    if (websocketMessage == null || StringUtil.isNullOrEmpty(serverUUID)) {
      return;
    }

    // After rejecting an empty UUID, delegates with a one-element list.
    sendWebsocketMessageToServerUUIDs(websocketMessage, Collections.singletonList(serverUUID));
  }
}
