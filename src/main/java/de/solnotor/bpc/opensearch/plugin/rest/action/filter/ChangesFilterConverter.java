/*
 * Turns the plugin's ChangesFilter list into a FiltersDTO for REST responses, copying each
 * filter's index and its modified-sources-only flag in list order.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.ChangesFilter;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;

import java.util.List;

public class ChangesFilterConverter {

    public static FiltersDTO convertToFiltersDTO(List<ChangesFilter> changesFilters) {
        var filters = new FiltersDTO();

        // A null list yields an empty FiltersDTO rather than an error.
        if(changesFilters!=null)
            for (var changesFilter:changesFilters) {
                var filter = new FilterDTO(changesFilter.getIndex(), changesFilter.isSendIndexEventsOnlyForModifiedSources());
                filters.addFilter(filter);
            }

        return filters;
    }
}
