/*
 * Holds what is known about one BPC connection to an OpenSearch node: the node name, the websocket
 * id, an optional live WebSocket, and the last reported server state and loaded modules. An
 * instance is built from a node name plus either an id or a live socket, or it is rebuilt from a
 * map. asMap and asJsonString write the same fields back out, but never the live socket. The two
 * setters for server data refresh the modification time only when the value actually changes.
 * Equality and hashing rest on node name and websocket id alone.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class BpcConnection implements OpenSearchPluginDTO {
  private static final Logger LOG = Loggers.getLogger(BpcConnection.class, "os-bpc-plugin");

  private String connectedNode;
  private String websocketId;

  private WebSocket webSocket;

  private ServerStateInfoDTO serverStateInfo;
  private LoadedModulesDTO serverLoadedModules;

  /**
   * Set at construction, or read from modifiedAt in a map, and refreshed only by a setter that
   * changes server data.
   */
  private Instant modifiedAtInUtc;

  private BpcConnection() {}

  public BpcConnection(String connectedNode, String websocketId) {
    this.connectedNode = connectedNode;
    this.websocketId = websocketId;
    this.webSocket = null;

    this.serverStateInfo = null;
    this.serverLoadedModules = null;

    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
  }

  public BpcConnection(String connectedNode, WebSocket webSocket) {
    this.connectedNode = connectedNode;
    // The id is read from the socket, so a null webSocket throws here.
    this.websocketId = webSocket.getId();
    this.webSocket = webSocket;

    this.serverStateInfo = null;
    this.serverLoadedModules = null;

    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
  }

  public BpcConnection(Map<String, Object> map) {
    this.connectedNode = MapUtil.getValueAsString(map, "connectedNode", null);
    this.websocketId = MapUtil.getValueAsString(map, "websocketId", null);
    // A map carries no live socket; BpcConnections.processBpcConnectionsSetting can attach one
    // later by matching websocket ids.
    this.webSocket = null;

    // A nested value that is absent or of the wrong type becomes null instead of failing; for
    // example, a serverStateInfo given as a string is dropped.
    this.serverStateInfo = map.get("serverStateInfo") instanceof Map ? new ServerStateInfoDTO((Map<String, Object>)map.get("serverStateInfo")) : null;
    this.serverLoadedModules = map.get("serverLoadedModules") instanceof List ? new LoadedModulesDTO((List<Map<String, Object>>)map.get("serverLoadedModules")) : null;

    // The current time is passed as the fallback value for modifiedAt.
    this.modifiedAtInUtc =  MapUtil.getValueAsInstant(map, "modifiedAt", TimestampUtil.nowInUtc());
  }

  /**
   * The live webSocket is left out, so a round trip through the map constructor always yields a
   * null socket. modifiedAt is written as an ISO instant string under the key the map constructor
   * reads.
   */
  public Map<String, Object> asMap() {
    return MapUtil.mapOf(
      "connectedNode", this.connectedNode,
      "websocketId", this.websocketId,
      "serverStateInfo", this.serverStateInfo == null ?  null : this.serverStateInfo.asMap(),
      "serverLoadedModules", this.serverLoadedModules == null ?  null : this.serverLoadedModules.asList(),
      "modifiedAt", TimestampUtil.formatAsIsoInstantString(this.modifiedAtInUtc)
    );
  }

  @Override
  public String asJsonString() throws IOException {
    XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
    addAsObject(jsonBuilder);
    return JsonUtil.asJsonString(jsonBuilder);
  }

  /**
   * Writes into a builder the caller owns, so BpcConnections can place several connections in one
   * JSON array.
   */
  public void addAsObject(XContentBuilder builder) throws IOException {
    builder.map(asMap());
  }

  public String getConnectedNode() {
    return connectedNode;
  }

  public String getWebsocketId() {
    return websocketId;
  }

  public WebSocket getWebSocket() {
    return webSocket;
  }

  public void setWebSocket(WebSocket webSocket) {
    this.webSocket = webSocket;
  }

  public ServerStateInfoDTO getServerStateInfo() {
    return serverStateInfo;
  }

  /**
   * Returns true only when the stored value changes, and only then refreshes modifiedAtInUtc.
   * Examples: null to null gives false, an equal DTO gives false, and a different DTO, or a value
   * replaced by null, gives true.
   */
  public boolean setServerStateInfo(ServerStateInfoDTO serverStateInfo) {
    if (this.serverStateInfo == null && serverStateInfo == null) {
      return false;
    }
    if (this.serverStateInfo != null && serverStateInfo != null && this.serverStateInfo.equals(serverStateInfo)) {
      return false;
    }
    this.serverStateInfo = serverStateInfo;
    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
    return true;
  }

  public LoadedModulesDTO getServerLoadedModules() {
    return serverLoadedModules;
  }

  /**
   * Uses the same change detection as setServerStateInfo, based on LoadedModulesDTO equality.
   */
  public boolean setServerLoadedModules(LoadedModulesDTO serverLoadedModules) {
    if (this.serverLoadedModules == null && serverLoadedModules == null) {
      return false;
    }
    if (this.serverLoadedModules != null && serverLoadedModules != null && this.serverLoadedModules.equals(serverLoadedModules)) {
      return false;
    }
    this.serverLoadedModules = serverLoadedModules;
    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
    return true;
  }

  public Instant getModifiedAtInUtc() {
    return modifiedAtInUtc;
  }

  public LocalDateTime getModifiedAtInLocalDateTime() {
    return TimestampUtil.asLocalDateTime(modifiedAtInUtc);
  }

  /**
   * Only connectedNode and websocketId count, so two entries for the same socket with different
   * server state are equal; HashSet operations in BpcConnections depend on this.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BpcConnection that = (BpcConnection) o;
    return Objects.equals(connectedNode, that.connectedNode) && Objects.equals(websocketId, that.websocketId);
  }

  /**
   * Must use the same two fields as equals, because instances are stored in HashSets.
   */
  @Override
  public int hashCode() {
    return Objects.hash(connectedNode, websocketId);
  }

  @Override
  public String toString() {
    return "BpcConnection{" +
      "connectedNode=" + connectedNode +
      ", websocketId=" + websocketId +
      ", webSocket=" + webSocket +
      ", serverStateInfo=" + serverStateInfo +
      ", serverLoadedModules=" + serverLoadedModules +
      ", modifiedAtInUtc=" + modifiedAtInUtc +
      '}';
  }
}
