/*
 * Keeps this node's registry of change filters, keyed by ChangesFilter.getKey of an index or alias
 * name, and records which server UUIDs registered each filter. Filters arrive in bulk from a map
 * holding an "entries" list, through createChangesFilters followed by processChangesFilters, which
 * replaces the whole registry. They also arrive one at a time through add, remove and removeAll.
 * asJsonString writes the same top-level "entries" shape. Every read and write of the map holds
 * the static FILTERS_LOCK, and a filter stays registered only while at least one server UUID is
 * attached to it.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ChangesFilters {

    private static final Logger LOG = Loggers.getLogger(ChangesFilters.class, "os-bpc-plugin");

    /**
     * Set to true by the first processChangesFilters call, even when that call gets a null set,
     * and never reset to false in this class; ClusterSettingsObserver uses it to apply the filters
     * setting only until then.
     */
    private boolean initialized = false;

    /**
     * One filter per normalized key; index names are passed through ChangesFilter.getKey before
     * every lookup or put, so callers must never use raw names as keys.
     */
    private final Map<String, ChangesFilter> filters = new HashMap<>();

    /**
     * Static, so all ChangesFilters instances share one monitor and their operations are
     * serialized against each other, not only within one instance.
     */
    private static final Object FILTERS_LOCK = new Object();

    public ChangesFilters() {
        super();
    }

    public boolean isInitialized() {
        LOG.debug("isInitialized");
        return this.initialized;
    }

    // -------------------------------------------------------------------------------------------
    // helper methods
    // -------------------------------------------------------------------------------------------

    public String asJsonString() throws IOException {
        LOG.debug("asJsonString");
        String json;
        synchronized (FILTERS_LOCK) {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            jsonBuilder.startObject();

            jsonBuilder.startArray("entries");
            // The values are iterated as a copy while the lock is held, so the JSON reflects one
            // consistent snapshot; the array order follows the HashMap and is unspecified.
            for (ChangesFilter changesFilter : new ArrayList<>(filters.values())) {
                jsonBuilder.map(changesFilter.asMap());
            }
            jsonBuilder.endArray();

            jsonBuilder.endObject();

            json = JsonUtil.asJsonString(jsonBuilder);
        }
        return json;
    }

    /**
     * Returns null when the map is null or "entries" is not a List, so callers can tell "no usable
     * data" from an empty list, which gives an empty set. List elements that are not Maps are
     * skipped silently, and equal filters collapse in the HashSet by ChangesFilter's equals.
     */
    public Set<ChangesFilter> createChangesFilters(final Map<String, Object> changesFiltersMap) {
        LOG.debug("createChangesFilters changesFiltersMap=" + changesFiltersMap);

        Set<ChangesFilter> result = null;
        if (changesFiltersMap != null) {
            Object entries = changesFiltersMap.get("entries");
            if (entries instanceof List) {
                result = new HashSet<>();
                for (Object listEntry : (List<?>) entries) {
                    if (listEntry instanceof Map) {
                        @SuppressWarnings("unchecked") ChangesFilter changesFilter = new ChangesFilter((Map<String, Object>) listEntry);
                        result.add(changesFilter);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears before filling, so the result holds exactly the given set; a null set empties the
     * registry. If two filters map to the same key, the one iterated later wins, and HashSet order
     * is unspecified.
     */
    public void processChangesFilters(final Set<ChangesFilter> filters) {
        LOG.debug("processChangesFilters filters=" + filters);

        synchronized (FILTERS_LOCK) {
            this.initialized = true;
            this.filters.clear();
            if (filters != null) {
                for (ChangesFilter filter : filters) {
                    this.filters.put(filter.getKey(), filter);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // changes filters list methods
    // -------------------------------------------------------------------------------------------

    public List<ChangesFilter> getAll(final String serverUUID) {
        // A null serverUUID returns every filter; otherwise only filters whose belongsToServerUUID
        // is true. The list is new, but its elements are the live filter objects still held in the
        // map.
        LOG.debug("getAll serverUUID=" + serverUUID);

        synchronized (FILTERS_LOCK) {
            if (serverUUID == null) {
                return new ArrayList<>(filters.values());
            }
            List<ChangesFilter> result = new ArrayList<>();
            for (ChangesFilter filter : filters.values()) {
                if (filter.belongsToServerUUID(serverUUID)) {
                    result.add(filter);
                }
            }
            return result;
        }
    }

    /**
     * Lookup order is the index first, then each alias in the set's iteration order; the first hit
     * wins. For example, index "logs" with no filter and aliases {"all"} with a filter for "all"
     * returns that alias filter. With a null alias set only the index is checked, and null means
     * no match.
     */
    public ChangesFilter getFilter(final String index, final Set<String> aliases) {
        LOG.debug("getFilter index=" + index + ", aliases=" + aliases);

        synchronized (FILTERS_LOCK) {
            // check the index itself first
            ChangesFilter indexFilter = filters.get(ChangesFilter.getKey(index));
            if (indexFilter != null) {
                return indexFilter;
            }

            // check the aliases
            if (aliases != null) {
                for (String alias : aliases) {
                    ChangesFilter aliasFilter = filters.get(ChangesFilter.getKey(alias));
                    if (aliasFilter != null) {
                        return aliasFilter;
                    }
                }
            }
            // else: no filter found
            return null;
        }
    }

    /**
     * Returns false for a null serverUUID or index. A new filter is created with the given flag
     * only when none exists for the key; for an existing filter the flag argument is ignored and
     * only the UUID is attached, returning addServerUUID's result.
     */
    public boolean add(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources) {
        LOG.debug("add serverUUID=" + serverUUID + ", index=" + index + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources);

        if (serverUUID == null) {
            return false;
        }
        if (index == null) {
            return false;
        }

        synchronized (FILTERS_LOCK) {
            String changesFilterKey = ChangesFilter.getKey(index);
            ChangesFilter existingFilter = filters.get(changesFilterKey);
            if (existingFilter == null) {
                ChangesFilter changesFilter = new ChangesFilter(index, sendIndexEventsOnlyForModifiedSources);
                changesFilter.addServerUUID(serverUUID);
                this.filters.put(changesFilterKey, changesFilter);
                return true;
            }
            return existingFilter.addServerUUID(serverUUID);
        }
    }

    public boolean removeAll(final String serverUUID) {
        LOG.debug("removeAll serverUUID=" + serverUUID);

        if (serverUUID == null) {
            return false;
        }

        synchronized (FILTERS_LOCK) {
            boolean removed = false;
            // The keys are copied because _removeByFilterKey may delete map entries during the
            // loop, which would break iteration over the live key set.
            Set<String> existingKeys = new HashSet<>(filters.keySet());
            for (String existingKey : existingKeys) {
                // The loop does not stop at the first hit: every filter drops this UUID, and the
                // result is true if any filter held it.
                if (this._removeByFilterKey(serverUUID, existingKey)) {
                    removed = true;
                }
            }
            return removed;
        }
    }

    public boolean remove(final String serverUUID, final String index) {
        LOG.debug("remove serverUUID=" + serverUUID + ", index=" + index);

        if (index == null) {
            return false;
        }

        synchronized (FILTERS_LOCK) {
            // Runs under the lock because _removeByFilterKey requires the caller to hold it.
            return this._removeByFilterKey(serverUUID, ChangesFilter.getKey(index));
        }
    }

    /**
     * The caller must hold FILTERS_LOCK. This returns true only if serverUUID was among the UUIDs
     * of the filter for the key.
     */
    private boolean _removeByFilterKey(final String serverUUID, final String changesFilterKey) {
        LOG.debug("_removeByFilterKey serverUUID=" + serverUUID + ", changesFilterKey=" + changesFilterKey);

        if (changesFilterKey != null) {
            ChangesFilter existingFilter = filters.get(changesFilterKey);
            if (existingFilter != null) {
                // Membership is read before removal, since removeServerUUID would make a later
                // check always false.
                boolean belongedToServerUUID = existingFilter.belongsToServerUUID(serverUUID);
                existingFilter.removeServerUUID(serverUUID);
                // Dropping a filter once its last UUID is gone keeps the rule that every
                // registered filter has at least one owner.
                if (!existingFilter.hasServerUUIDs()) {
                    this.filters.remove(changesFilterKey);
                }
                return belongedToServerUUID;
            }
        }
        return false;
    }

}
