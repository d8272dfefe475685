/*
 * Identifies one replication job by id, with an enabled flag and a settings hash, built directly
 * or from a map and written as a three-field JSON object under the keys the map constructor reads.
 * The constructor rejects an empty id and a missing hash, so every instance carries both.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ReplicationJobDTO {

    private final String id;
    private final boolean enabled;
    private final int settingsHash;

    /**
     * Both checks throw NullPointerException, an empty id included, so callers see one exception
     * type for either case. settingsHash is boxed so that absence can be detected, then unboxed on
     * assignment.
     */
    public ReplicationJobDTO(String id, boolean enabled, Integer settingsHash) {
        if (StringUtil.isNullOrEmpty(id)) {
            throw new NullPointerException("The 'id' cannot be null or empty");
        }
        Objects.requireNonNull(settingsHash, "settingsHash must not be null");

        this.id = id;
        this.enabled = enabled;
        this.settingsHash = settingsHash;
    }

    /**
     * A missing "enabled" key counts as false, while a missing id or settingsHash makes the main
     * constructor throw, so a partial map never yields an instance.
     */
    public ReplicationJobDTO(Map<String, Object> jobMap) {
        this(
            MapUtil.getValueAsString(jobMap, "id", null),
            MapUtil.getValueAsBoolean(jobMap, "enabled", false),
            MapUtil.getValueAsInteger(jobMap, "settingsHash", null)
        );
    }

    /**
     * Returns the builder holding one complete object, ready for the caller to read.
     */
    public XContentBuilder asJson()
        throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        addAsObject(jsonBuilder);
        return jsonBuilder;
    }

    public void addAsObject(XContentBuilder builder)
        throws IOException {
        builder.startObject();
        builder.field("id", id);
        builder.field("enabled", enabled);
        builder.field("settingsHash", settingsHash);
        builder.endObject();
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSettingsHash() {
        return settingsHash;
    }

    @Override
    public String toString() {
        return "ReplicationJobDTO{" +
            "id='" + id + '\'' +
            ", enabled=" + enabled +
            ", settingsHash='" + settingsHash + '\'' +
            '}';
    }
}
