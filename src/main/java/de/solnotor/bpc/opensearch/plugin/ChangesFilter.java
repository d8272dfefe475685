/*
 * Describes the index a client wants change events for, whether only writes that alter the stored
 * source count, and the set of server UUIDs attached to it. The map constructor and asMap convert
 * it to and from a plain map, and getKey wraps the index name in brackets to form its key.
 * Identity rests on the index name alone.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangesFilter {

    private final String index;
    private final boolean sendIndexEventsOnlyForModifiedSources;
    private final Set<String> serverUUIDs;

    /**
     * For example, index "orders" gives the key "[orders]"; the instance getKey uses the same
     * form.
     */
    public static String getKey(String index) {
        return "["+index+"]";
    }

    public ChangesFilter(String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
        this.serverUUIDs = new HashSet<>();
    }

    /**
     * Expects a Boolean under sendIndexEventsOnlyForModifiedSources, which is unboxed into the
     * primitive field, and a list under serverUUIDs when that key is present. Duplicates in the
     * list collapse into one entry in the set.
     */
    public ChangesFilter(Map<String, Object> map) {
        this.index = (String) map.get("index");
        this.sendIndexEventsOnlyForModifiedSources = (Boolean)map.get("sendIndexEventsOnlyForModifiedSources");
        if (map.containsKey("serverUUIDs")) {
            this.serverUUIDs = new HashSet<>((List<String>)map.get("serverUUIDs"));
        } else {
            this.serverUUIDs = new HashSet<>();
        }
    }

    public Map<String,Object> asMap() {
        return MapUtil.mapOf("index", index, "sendIndexEventsOnlyForModifiedSources", sendIndexEventsOnlyForModifiedSources, "serverUUIDs", serverUUIDs);
    }

    public String getKey() {
        return getKey(index);
    }

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    /**
     * Returns true only when a non-null UUID was not yet present and has now been added. A null or
     * already present UUID leaves the set unchanged and returns false.
     */
    public boolean addServerUUID(String serverUUID) {
        if (serverUUID != null && !this.serverUUIDs.contains(serverUUID)) {
            this.serverUUIDs.add(serverUUID);
            return true;
        }
        return false;
    }

    public void removeServerUUID(String serverUUID) {
        if (serverUUID != null) {
            this.serverUUIDs.remove(serverUUID);
        }
    }

    public boolean hasServerUUIDs() {
        return !this.serverUUIDs.isEmpty();
    }

    public boolean belongsToServerUUID(String serverUUID) {
        return this.serverUUIDs.contains(serverUUID);
    }

    /**
     * Equality and hash use only the index, so filters for the same index with different flags or
     * server UUIDs are equal, and a hash-based collection keeps just one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChangesFilter that = (ChangesFilter) o;
        return index.equals(that.index);
    }

    @Override
    public int hashCode() {
        return index.hashCode();
    }

    @Override
    public String toString() {
        return "ChangesFilter{" +
                "index='" + index + '\'' +
                ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources +
                ", serverUUIDs=" + serverUUIDs +
                '}';
    }
}
