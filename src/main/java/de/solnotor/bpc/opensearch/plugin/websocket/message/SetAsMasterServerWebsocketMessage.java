/*
 * Encodes and decodes a websocket message carrying a server UUID and a send timestamp, as a fixed
 * text prefix followed by a JSON object. Sending builds the message from a UUID and the current
 * UTC time, turns it into a map, then into JSON, and prepends the prefix. Receiving should call
 * canBeCreatedFromMessage first; createFromMessage then strips the prefix, parses the JSON into a
 * map and reads the fields back through the map constructor.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class SetAsMasterServerWebsocketMessage implements WebsocketMessage {

  /**
   * Marks the message type; canBeCreatedFromMessage matches on it and createFromMessage removes
   * exactly its 20 characters.
   */
  private static final String PREFIX = "SetAsMasterServer:::";

  private final String serverUUID;

  private final Instant sendedAtInUtc;

  public SetAsMasterServerWebsocketMessage(String serverUUID) {
    this.serverUUID = serverUUID;
    this.sendedAtInUtc = TimestampUtil.nowInUtc();
  }

  public SetAsMasterServerWebsocketMessage(Map<String, Object> msgMap) {
    // An absent serverUUID becomes null, while the current UTC time is passed as the default for
    // sendedAt.
    this.serverUUID = MapUtil.getValueAsString(msgMap, "serverUUID", null);
    this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc());
  }

  private Map<String, Object> asMap() {
    // Uses the same keys the map constructor reads, so a sent message can be parsed back into an
    // equal UUID.
    return MapUtil.mapOf(
        "serverUUID", serverUUID, "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc));
  }

  private String asJsonString() throws IOException {
    XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
    jsonBuilder.map(asMap());
    return JsonUtil.asJsonString(jsonBuilder);
  }

  /**
   * Null or empty text gives false; the JSON after the prefix is not checked here, so
   * createFromMessage can still fail.
   */
  public static boolean canBeCreatedFromMessage(String websocketMessage) {
    return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
  }

  public static SetAsMasterServerWebsocketMessage createFromMessage(String websocketMessage)
      throws WebsocketMessageException {
    try {
      // For "SetAsMasterServer:::{...}" this leaves "{...}".
      String jsonMsgContent = websocketMessage.substring(PREFIX.length());
      Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
      return new SetAsMasterServerWebsocketMessage(jsonMap);
    } catch (Exception ex) {
      throw new WebsocketMessageException(
          "Failed to create the '"
              + SetAsMasterServerWebsocketMessage.class.getName()
              + "' instance for the given websocket message: "
              + websocketMessage,
          ex);
    }
  }

  @Override
  public String getMessageToSend() throws WebsocketMessageException {
    try {
      return PREFIX + asJsonString();
    } catch (Exception ex) {
      throw new WebsocketMessageException(
          "Failed to create the websocket message to be send.", ex);
    }
  }

  public String getServerUUID() {
    return serverUUID;
  }

  public Instant getSendedAtInUtc() {
    return sendedAtInUtc;
  }

  public LocalDateTime getSendedAtInLocalDateTime() {
    return TimestampUtil.asLocalDateTime(sendedAtInUtc);
  }

  @Override
  public String toString() {
    return "SetAsMasterWebsocketMessage{"
        + "serverUUID='"
        + serverUUID
        + '\''
        + ", sendedAtInUtc="
        + sendedAtInUtc
        + '}';
  }
}
