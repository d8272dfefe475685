/*
 * Keeps a list of FilterDTO values, parsed from a map's "filters" array or grown through
 * addFilter, and writes them back as an object holding a "filters" array under the same key.
 * Duplicate checks rely on FilterDTO.equals, so a filter counts as a duplicate only when index and
 * flag both match.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class FiltersDTO
    implements Iterable<FilterDTO> {

    private final List<FilterDTO> filters;

    public FiltersDTO() {
        filters = new ArrayList<>();
    }

    /**
     * Skips a null map, a missing key, a non-list value and elements that are not maps. Unlike
     * addFilter it does not drop duplicates, so a parsed array with repeated filters keeps every
     * copy.
     */
    public FiltersDTO(Map<String, Object> filtersMap) {
        filters = new ArrayList<>();

        if (filtersMap != null) {
            if (filtersMap.containsKey("filters")) {
                Object filtersObject = filtersMap.get("filters");
                if (filtersObject instanceof List) {
                    List filtersList = (List) filtersObject;
                    for (Object filtersListObject : filtersList) {
                        if (filtersListObject instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> filtersListObjectAsMap = (Map<String, Object>) filtersListObject;
                            filters.add(new FilterDTO(filtersListObjectAsMap));
                        }
                    }
                }
            }
        }
    }

    public XContentBuilder asJson()
        throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        addAsObject(builder);
        return builder;
    }

    /**
     * Opens its own object around the array, so callers place it where a value is expected.
     */
    public void addAsObject(XContentBuilder builder)
        throws IOException {
        builder.startObject();
        builder.startArray("filters");
        for (FilterDTO filter : filters) {
            filter.addAsObject(builder);
        }
        builder.endArray();
        builder.endObject();
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    public int size() {
        return filters.size();
    }

    public FilterDTO get(int index) {
        return filters.get(index);
    }

    /**
     * Returns a copy of the list; changing it leaves this holder untouched.
     */
    public List<FilterDTO> getFilters() {
        return new ArrayList<>(filters);
    }

    /**
     * A linear contains check keeps each equal filter once: adding ("logs", false) twice leaves
     * one entry, while ("logs", true) is added as a separate filter.
     */
    public void addFilter(FilterDTO filter) {
        if (!filters.contains(filter)) {
            filters.add(filter);
        }
    }

    public boolean containsFilter(FilterDTO filter) {
        return filters.contains(filter);
    }

    @Override
    public Iterator<FilterDTO> iterator() {
        // Removal through this iterator alters the internal list.
        return filters.iterator();
    }

    @Override
    public String toString() {
        return "Filters{" + "filters=" + filters + '}';
    }
}
