/*
 * Holds an ordered list of start and stop replication job actions. The list is either empty or
 * built from a map whose "entries" list holds one map per action. createReplicationJobActions
 * picks the concrete action class from each entry's "type" value. asJsonString writes the actions
 * back in the same {"entries": [...]} shape, so its output has the layout the map constructor
 * reads. add keeps at most one action per non-empty replicationJobId, and the lookups scan the
 * list from the start.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ReplicationJobActions implements Iterable<ReplicationJobAction>, OpenSearchPluginDTO {

  private static final Logger LOG = Loggers.getLogger(ReplicationJobActions.class, "os-bpc-plugin");

  /**
   * Insertion order is kept, and iteration, lookups and the written JSON array all follow it.
   */
  private final List<ReplicationJobAction> actions;


  public ReplicationJobActions() {
    this.actions = new ArrayList<>();
  }

  public ReplicationJobActions(Map<String, Object> replicationJobActionsMap) {
    this.actions = new ArrayList<>();

    // A null result (null map, or no list under "entries") leaves the list empty. An entry with an
    // unknown action type throws IllegalArgumentException out of this constructor.
    List<ReplicationJobAction> createdActions = createReplicationJobActions(replicationJobActionsMap);
    if (createdActions != null) {
      this.actions.addAll(createdActions);
    }
  }

  @Override
  public String asJsonString() throws IOException {
    LOG.debug("asJsonString");

    XContentBuilder builder = XContentFactory.jsonBuilder();
    builder
      .startObject()
      .startArray("entries");

    for (ReplicationJobAction action : actions) {
      // Each action's asMap includes its "type", so the written entries can be parsed again by
      // createReplicationJobActions.
      builder.map(action.asMap());
    }

    builder
      .endArray()
      .endObject();

    return JsonUtil.asJsonString(builder);
  }

  /**
   * The ReplicationJobAction's are wrapped within a container under the key "entries".
   * @param replicationJobActionsMap the whole replication job actions map
   * @return a list of ReplicationJobAction's or null
   */
  public List<ReplicationJobAction> createReplicationJobActions(Map<String, Object> replicationJobActionsMap) {
    LOG.debug("createReplicationJobActions replicationJobActionsMap=" + replicationJobActionsMap);

    List<ReplicationJobAction> result = null;

    if (replicationJobActionsMap != null) {
      Object entries = replicationJobActionsMap.get("entries");
      // Anything other than a List under "entries" yields null rather than an empty list. A
      // present but empty list yields an empty list.
      if (entries instanceof List) {
        result = new ArrayList<>();

        for (Object listEntry : ((List) entries)) {
          // Entries that are not maps are skipped silently, but a map with a missing or
          // unrecognised "type" aborts the whole parse.
          if (listEntry instanceof Map) {
            Map<String, Object> listEntryMap = (Map<String, Object>) listEntry;

            Object actionType = listEntryMap.get("type");

            ReplicationJobAction replicationJobAction;
            // The constant is the receiver, so a missing "type" (null) simply compares unequal and
            // ends in the exception branch.
            if (ReplicationJobStopAction.ACTION_TYPE.equals(actionType)) {
              replicationJobAction = new ReplicationJobStopAction(listEntryMap);
            } else if (ReplicationJobStartAction.ACTION_TYPE.equals(actionType)) {
              replicationJobAction = new ReplicationJobStartAction(listEntryMap);
            } else {
              throw new IllegalArgumentException("Received an unknown replication job action type '" + actionType + "'. Only 'stop' or 'start' are allowed.");
            }

            result.add(replicationJobAction);
          }
        }
      }
    }

    return result;
  }

  public boolean isEmpty() {
    return actions.isEmpty();
  }

  public int size() {
    return actions.size();
  }

  public void add(ReplicationJobAction jobAction) {
    // Duplicates are judged by job id only, so a second action for the same job is dropped even if
    // its type differs. An action with a null or empty id is always added, because the lookup
    // never matches such ids.
    if ((jobAction != null) && (!existsForReplicationJobId(jobAction.getReplicationJobId()))) {
      actions.add(jobAction);
    }
  }

  public boolean existsForReplicationJobId(String replicationJobId) {
    LOG.debug("existsForReplicationJobId replicationJobId=" + replicationJobId);
    return getByReplicationJobId(replicationJobId) != null;
  }

  public ReplicationJobAction getByReplicationJobId(String replicationJobId) {
    LOG.debug("getByReplicationJobId replicationJobId=" + replicationJobId);

    // A null or empty id returns null without scanning. Otherwise the first action with that id is
    // returned.
    if (!StringUtil.isNullOrEmpty(replicationJobId)) {
      for (ReplicationJobAction action : actions) {
        if (replicationJobId.equals(action.getReplicationJobId())) {
          return action;
        }
      }
    }

    return null;
  }

  public List<ReplicationJobAction> getByServerUUID(String serverUUID) {
    LOG.debug("getByServerUUID serverUUID=" + serverUUID);

    List<ReplicationJobAction> result = new ArrayList<>();
    // The result is an empty list, never null, for a null or empty serverUUID or when no action
    // matches.
    if (!StringUtil.isNullOrEmpty(serverUUID)) {
      for (ReplicationJobAction action : actions) {
        if (serverUUID.equals(action.getServerUUID())) {
          result.add(action);
        }
      }
    }

    return result;
  }

  @Override
  public Iterator<ReplicationJobAction> iterator() {
    // The iterator comes from the backing list, so removing through it changes this collection.
    return actions.iterator();
  }

  @Override
  public String toString() {
    return "ReplicationJobActions{" +
            "actions=" + actions +
            '}';
  }

}
