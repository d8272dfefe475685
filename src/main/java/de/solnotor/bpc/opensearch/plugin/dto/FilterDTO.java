/*
 * Describes one filter: an index name plus a flag that limits index events to documents whose
 * source changed. It is built directly or from a map, and written as a two-field object whose keys
 * match those the map constructor reads. Filters compare by value, which lets FiltersDTO drop
 * duplicates.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.opensearch.common.xcontent.XContentBuilder;

public class FilterDTO {

    private final String index;
    private final boolean sendIndexEventsOnlyForModifiedSources;

    public FilterDTO(String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
    }

    /**
     * Missing keys fall back to a null index and a false flag.
     */
    public FilterDTO(Map<String, Object> filterMap) {
        this.index = MapUtil.getValueAsString(filterMap, "index", null);
        this.sendIndexEventsOnlyForModifiedSources = MapUtil.getValueAsBoolean(filterMap, "sendIndexEventsOnlyForModifiedSources", false);
    }

    public void addAsObject(XContentBuilder builder) throws IOException {
        builder.startObject();
        builder.field("index", getIndex());
        builder.field("sendIndexEventsOnlyForModifiedSources", isSendIndexEventsOnlyForModifiedSources());
        builder.endObject();
    }

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    /**
     * Two filters are equal only when both index and flag match. hashCode uses the index alone,
     * which stays consistent because equal filters always share an index; filters differing only
     * in the flag just share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FilterDTO)) return false;
        FilterDTO filter = (FilterDTO) o;
        return sendIndexEventsOnlyForModifiedSources == filter.sendIndexEventsOnlyForModifiedSources && Objects.equals(index, filter.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }

    @Override
    public String toString() {
        return "Filter{" + "index='" + index + '\'' + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources + '}';
    }
}
