/*
 * Holds one replication job: its id, enabled flag, settings hash, and the server UUID and state of
 * its run. The transitions keep a disabled or stopped job free of a server UUID. asMap and the map
 * constructor use the same keys, so a job can be stored and read back. Equality and hashing use
 * only the id, so two jobs with the same id but different states are equal.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

public class ReplicationJob {

    private static final Logger LOG = Loggers.getLogger(ReplicationJob.class, "os-bpc-plugin");

    public enum State {
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED
    }

    private final String id;
    private boolean enabled;
    private int settingsHash;
    private String serverUUID;
    private State state;

    /**
     * Copies through the full constructor, so the rules for disabled jobs are applied again.
     */
    public ReplicationJob(ReplicationJob fromJob) {
        this(fromJob.id, fromJob.enabled, fromJob.settingsHash, fromJob.serverUUID, fromJob.state);
    }

    /**
     * Missing values default to enabled true and state STOPPED. A state name that is not one of
     * the enum constants makes valueOf throw IllegalArgumentException, and a settingsHash that
     * comes back null fails the check in the main constructor.
     */
    public ReplicationJob(Map<String, Object> replicationJobData) {
        this(
                MapUtil.getValueAsString(replicationJobData, "id", null),
                MapUtil.getValueAsBoolean(replicationJobData, "enabled", true),
                MapUtil.getValueAsInteger(replicationJobData, "settingsHash", null),
                MapUtil.getValueAsString(replicationJobData, "serverUUID", null),
                State.valueOf(MapUtil.getValueAsString(replicationJobData, "state", "STOPPED"))
        );
    }

    public ReplicationJob(String id, boolean enabled, int settingsHash) {
        this(id, enabled, settingsHash, null, State.STOPPED);
    }

    /**
     * A disabled job is always stored as STOPPED with no server UUID. Example: ("a", false, 5,
     * "s1", RUNNING) gives state STOPPED and serverUUID null.
     */
    public ReplicationJob(String id, boolean enabled, Integer settingsHash, String serverUUID, State state) {
        if (StringUtil.isNullOrEmpty(id)) {
            throw new NullPointerException("The 'id' cannot be null or empty");
        }
        Objects.requireNonNull(settingsHash, "settingsHash must not be null");

        this.id = id;
        this.enabled = enabled;
        this.settingsHash = settingsHash;
        this.serverUUID = enabled ? serverUUID : null;
        this.state = enabled ? state : State.STOPPED;
    }

    /**
     * The state is stored by name so that the map constructor can read it back with valueOf.
     */
    public Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "id", id,
                "enabled", enabled,
                "settingsHash", settingsHash,
                "serverUUID", serverUUID,
                "state", state.name()
        );
    }

    /**
     * True only for STARTING or RUNNING with a non-empty server UUID; STOPPING counts as not
     * running.
     */
    public boolean isRunningOnSomeServer() {
        if (state != State.STARTING && state != State.RUNNING) {
            return false;
        }
        return !StringUtil.isNullOrEmpty(serverUUID);
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling leaves the state and server untouched; disabling also stops the job and clears its
     * server UUID.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            setAsStopped();
        }
    }

    public int getSettingsHash() {
        return settingsHash;
    }

    public void setSettingsHash(int settingsHash) {
        this.settingsHash = settingsHash;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * Changes only the UUID and leaves the state as it is.
     */
    public void setServerUUID(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public State getState() {
        return state;
    }

    public void setAsStopped() {
        this.state = State.STOPPED;
        this.serverUUID = null;
    }

    /**
     * A null or empty UUID is treated as a stop, so RUNNING always comes with a server UUID.
     */
    public void setAsRunningOnServer(String serverUUID) {
        if (StringUtil.isNullOrEmpty(serverUUID)) {
            setAsStopped();
        } else {
            this.state = State.RUNNING;
            this.serverUUID = serverUUID;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationJob that = (ReplicationJob) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "ReplicationJob{" +
                "id='" + id + '\'' +
                ", enabled=" + enabled +
                ", settingsHash='" + settingsHash + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", state=" + state +
                '}';
    }
}
