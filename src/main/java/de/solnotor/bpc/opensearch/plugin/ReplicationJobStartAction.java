/*
 * An immutable "start" action that names a replication job and a server. It is created from plain
 * values or from a map entry. asMap writes the same three keys the map constructor reads, and the
 * type is always the fixed ACTION_TYPE, whatever the source map says.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;
import java.util.Objects;

public class ReplicationJobStartAction implements ReplicationJobAction {

  private final String type;
  private final String replicationJobId;
  private final String serverUUID;

  /**
   * ReplicationJobActions compares each entry's "type" against this value to choose this class.
   */
  public static final String ACTION_TYPE = "start";


  public ReplicationJobStartAction(String replicationJobId, String serverUUID) {
    this.type = ACTION_TYPE;
    this.replicationJobId = replicationJobId;
    this.serverUUID = serverUUID;
  }

  public ReplicationJobStartAction(Map<String, Object> map) {
    this.type = ACTION_TYPE;
    // The map's own "type" key is not read. null is passed as the default for a missing job id or
    // server UUID.
    this.replicationJobId = MapUtil.getValueAsString(map, "replicationJobId", null);
    this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
  }


  @Override
  public Map<String, Object> asMap() {
    return MapUtil.mapOf(
            "type", type,
            "replicationJobId", replicationJobId,
            "serverUUID", serverUUID);
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getReplicationJobId() {
    return replicationJobId;
  }

  @Override
  public String getServerUUID() {
    return serverUUID;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes rather than using instanceof keeps a start action from ever
    // equalling a stop action with the same ids.
    if (o == null || getClass() != o.getClass()) return false;
    ReplicationJobStartAction that = (ReplicationJobStartAction) o;
    return type.equals(that.type) && Objects.equals(replicationJobId, that.replicationJobId) && Objects.equals(serverUUID, that.serverUUID);
  }

  @Override
  public int hashCode() {
    // Hashing only the job id stays consistent with equals, because actions that are equal always
    // share that id.
    return Objects.hash(replicationJobId);
  }

  @Override
  public String toString() {
    return "ReplicationJobStartAction{" +
            "type='" + type + '\'' +
            ", replicationJobId='" + replicationJobId + '\'' +
            ", serverUUID='" + serverUUID + '\'' +
            '}';
  }
}
