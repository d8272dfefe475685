/*
 * Describes an action on one replication job: its type, the job id, a server UUID, and a map form
 * of the action.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.util.Map;

public interface ReplicationJobAction {

    Map<String, Object> asMap();

    String getType();

    String getReplicationJobId();

    String getServerUUID();

}
