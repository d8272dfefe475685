/*
 * Holds a server UUID and the instant it was set, built from and written as the JSON object
 * {"serverUUID": ..., "setAt": ...} that ClusterSettingsObserver reads from the masterServer
 * setting. equals and hashCode use only serverUUID, so two infos for the same server set at
 * different times are equal.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class MasterServerInfo {

    private static final Logger LOG = Loggers.getLogger(MasterServerInfo.class, "os-bpc-plugin");

    public static final String NONE = "<<NONE>>";

    private String serverUUID;
    private Instant setAtInUtc;

    /**
     * the constructor with a server UUID. The time will automatically being set to now.
     */
    public MasterServerInfo(final String serverUUID) {
        this.serverUUID = serverUUID;
        // The timestamp is the moment of construction, so two infos for one server made at
        // different times carry different setAt values but still compare equal.
        this.setAtInUtc = TimestampUtil.nowInUtc();
    }

    /**
     * the constructor with a master server info map object
     */
    public MasterServerInfo(final Map<String, Object> map) {
        // A null map leaves both fields null; otherwise a missing serverUUID gives null, and a
        // missing setAt falls back to the current UTC time passed as the default.
        if (map != null) {
            this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
            this.setAtInUtc = MapUtil.getValueAsInstant(map, "setAt", TimestampUtil.nowInUtc());
        }
    }

    /**
     * @return the JSON string representation of this master server info, or null if it could not be created
     */
    public String asJsonString() {
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            jsonBuilder //
                    .startObject() //
                    .field("serverUUID", this.serverUUID) //
                    .field("setAt", TimestampUtil.formatAsIsoInstantString(this.setAtInUtc)) //
            ;
            jsonBuilder.endObject();

            return JsonUtil.asJsonString(jsonBuilder);
        } catch (IOException ex) {
            LOG.error("Failed to create the master server info JSON.", ex);
            // Failure is logged and reported as null instead of an exception, so callers must
            // check the result.
            return null;
        }
    }

    public String getServerUUID() {
        return this.serverUUID;
    }

    public Instant getSetAtInUtc() {
        return this.setAtInUtc;
    }

    public LocalDateTime getSetAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(this.setAtInUtc);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MasterServerInfo that = (MasterServerInfo) o;
        // setAtInUtc is left out on purpose to match hashCode, which also hashes only serverUUID.
        return Objects.equals(serverUUID, that.serverUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverUUID);
    }

    @Override
    public String toString() {
        return "MasterServerInfo{" + //
                "serverUUID='" + serverUUID + '\'' + //
                ", setAt=" + setAtInUtc + //
                '}';
    }
}
