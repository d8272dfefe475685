/*
 * Records one document change in an index, an INDEX, CREATE or DELETE of a document id at a
 * version, together with the index's aliases, a UTC timestamp and the document source. It converts
 * to and from a map and a JSON string: asMap writes the same keys the map constructor reads, with
 * the timestamp as an ISO instant string under "timestamp". getIndexAndAliasNames merges the index
 * and its aliases into one set of names.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class IndexOperationDTO
    implements OpenSearchPluginDTO {

    public enum Operation {
        INDEX,
        CREATE,
        DELETE;
    }

    private final String index;
    private final Set<String> aliasesOfIndex;
    private final String id;
    private final Operation operation;
    private final long version;
    /**
     * Fixed at construction, either from the caller or from the current UTC time; it never changes
     * afterwards.
     */
    private final Instant timestampInUtc;
    private final Map<String, Object> source;

    /**
     * Stamps the record with the current UTC time, so two records built from the same arguments at
     * different moments are not equal.
     */
    public IndexOperationDTO(String index, Set<String> aliasesOfIndex, String id, Operation operation, long version, Map<String, Object> source) {
        this.index = index;
        this.aliasesOfIndex = aliasesOfIndex;
        this.id = id;
        this.operation = operation;
        this.version = version;
        this.timestampInUtc = TimestampUtil.nowInUtc();
        this.source = source;
    }

    /**
     * Takes the timestamp from the caller, for a record whose original time must be kept.
     */
    public IndexOperationDTO(String index, Set<String> aliasesOfIndex, String id, Operation operation, long version, Map<String, Object> source, Instant timestampInUtc) {
        this.index = index;
        this.aliasesOfIndex = aliasesOfIndex;
        this.id = id;
        this.operation = operation;
        this.version = version;
        this.timestampInUtc = timestampInUtc;
        this.source = source;
    }

    /**
     * Missing keys fall back to null for index, aliases, id and source, INDEX for the operation,
     * -1 for the version and the current time for the timestamp. An operation name that is not
     * exactly INDEX, CREATE or DELETE makes Operation.valueOf throw IllegalArgumentException, so
     * the whole parse fails.
     */
    public IndexOperationDTO(Map<String, Object> indexOperationMap) {
        this.index = MapUtil.getValueAsString(indexOperationMap, "index", null);
        this.aliasesOfIndex = MapUtil.getValueAsSet(indexOperationMap, "aliasesOfIndex", null);
        this.id = MapUtil.getValueAsString(indexOperationMap, "id", null);
        this.operation = Operation.valueOf(MapUtil.getValueAsString(indexOperationMap, "operation", Operation.INDEX.name()));
        this.version = MapUtil.getValueAsLong(indexOperationMap, "version", -1L);
        this.timestampInUtc = MapUtil.getValueAsInstant(indexOperationMap, "timestamp", TimestampUtil.nowInUtc());
        this.source = MapUtil.getValueAsMap(indexOperationMap, "source", null);
    }

    /**
     * The operation is written by its enum name and the timestamp as an ISO instant string, the
     * forms the map constructor reads back.
     */
    public Map<String, Object> asMap() {
        return MapUtil.mapOf(
            "index", index,
            "aliasesOfIndex", aliasesOfIndex,
            "id", id,
            "operation", operation.name(),
            "version", version,
            "timestamp", TimestampUtil.formatAsIsoInstantString(timestampInUtc),
            "source", source
        );
    }

    @Override
    public String asJsonString()
        throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        // The map is written as one JSON object, then JsonUtil turns the builder into text.
        jsonBuilder.map(asMap());
        return JsonUtil.asJsonString(jsonBuilder);
    }

    public String getIndex() {
        return index;
    }

    public Set<String> getAliasesOfIndex() {
        return aliasesOfIndex;
    }

    /**
     * Builds a new set on each call and leaves out a null index or null alias set; an index that
     * also appears among its aliases is counted once. For example index "a1" with aliases {"a"}
     * gives {"a1", "a"}.
     */
    public Set<String> getIndexAndAliasNames() {
        Set<String> result = new HashSet<>();
        if (aliasesOfIndex != null) {
            result.addAll(aliasesOfIndex);
        }
        if (index != null) {
            result.add(index);
        }
        return result;
    }

    public String getDocumentId() {
        return id;
    }

    public Operation getOperation() {
        return operation;
    }

    public Instant getTimestampInUtc() {
        return timestampInUtc;
    }

    public LocalDateTime getTimestampInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(timestampInUtc);
    }

    public long getVersion() {
        return version;
    }

    public Map<String, Object> getSource() {
        return source;
    }

    /**
     * Compares all seven fields, including timestamp and source, so records of the same change
     * stamped at different times are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexOperationDTO that = (IndexOperationDTO) o;

        return version == that.version &&
            Objects.equals(timestampInUtc, that.timestampInUtc) &&
            Objects.equals(index, that.index) &&
            Objects.equals(aliasesOfIndex, that.aliasesOfIndex) &&
            Objects.equals(id, that.id) &&
            operation == that.operation &&
            Objects.equals(source, that.source);
    }

    /**
     * Leaves out source, which equals still checks; records that differ only in source share a
     * hash, which the equals contract allows.
     */
    @Override
    public int hashCode() {
        return Objects.hash(index, aliasesOfIndex, id, operation, version, timestampInUtc);
    }

    /**
     * Source is replaced by "..." to keep the text short.
     */
    @Override
    public String toString() {
        return "IndexOperationDTO{" +
            "index='" + index + '\'' +
            ", aliasesOfIndex=" + aliasesOfIndex +
            ", id='" + id + '\'' +
            ", operation=" + operation +
            ", version=" + version +
            ", timestampInUtc=" + timestampInUtc +
            ", source=...}";
    }
}
