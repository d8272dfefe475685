/*
 * Keeps a list of LoadedModuleDTO entries, at most one per module id when filled through
 * addLoadedModule, built from a list of maps and turned back into a list of maps or a JSON array.
 * Equality and hashing ignore order, so two holders with the same modules in a different order are
 * equal.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;

public class LoadedModulesDTO
    implements Iterable<LoadedModuleDTO> {

    private final List<LoadedModuleDTO> loadedModules;

    public LoadedModulesDTO() {
        loadedModules = new ArrayList<>();
    }

    /**
     * Each map becomes an entry without an id check, so repeated ids in the input are all kept; a
     * null list gives an empty holder.
     */
    public LoadedModulesDTO(List<Map<String, Object>> loadedModulesList) {
        loadedModules = new ArrayList<>();
        if (loadedModulesList != null) {
            for (Map<String, Object> loadedModuleAsMap : loadedModulesList) {
                LoadedModuleDTO loadedModule = new LoadedModuleDTO(loadedModuleAsMap);
                loadedModules.add(loadedModule);
            }
        }
    }

    /**
     * Returns null, not an empty list, when there are no modules, so callers must handle null;
     * otherwise one map per module in list order.
     */
    public List<Map<String, Object>> asList() {
        List<Map<String, Object>> result = null;
        if (!loadedModules.isEmpty()) {
            result = new ArrayList<>();
            for (LoadedModuleDTO loadedModule : loadedModules) {
                result.add(loadedModule.asMap());
            }
        }
        return result;
    }

    /**
     * Writes an unnamed array, for use where a value is expected, such as after a field name or
     * inside another array.
     */
    public void addAsArray(XContentBuilder builder)
        throws IOException {
        builder.startArray();
        addToArray(builder);
        builder.endArray();
    }

    /**
     * Writes the array under arrayName, so an object must already be open.
     */
    public void addAsArray(String arrayName, XContentBuilder builder)
        throws IOException {
        builder.startArray(arrayName);
        addToArray(builder);
        builder.endArray();
    }

    private void addToArray(XContentBuilder builder)
        throws IOException {
        if (loadedModules != null) {
            for (LoadedModuleDTO loadedModule : loadedModules) {
                loadedModule.addAsObject(builder);
            }
        }
    }

    public boolean isEmpty() {
        return loadedModules.isEmpty();
    }

    public int size() {
        return loadedModules.size();
    }

    public LoadedModuleDTO get(int index) {
        return loadedModules.get(index);
    }

    public List<LoadedModuleDTO> getLoadedModules() {
        return new ArrayList<>(loadedModules);
    }

    /**
     * Calls equals on each stored id, so a null moduleId never matches.
     */
    public boolean hasModuleLoaded(String moduleId) {
        for (LoadedModuleDTO loadedModule : loadedModules) {
            if (loadedModule.getId().equals(moduleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first module for a given id; a later one with the same id is ignored, not swapped
     * in.
     */
    public void addLoadedModule(LoadedModuleDTO loadedModule) {
        if (!hasModuleLoaded(loadedModule.getId())) {
            loadedModules.add(loadedModule);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoadedModulesDTO that = (LoadedModulesDTO) o;

        // Mutual containsAll ignores both order and repeats: [A, A, B] equals [A, B], and the
        // HashSet in hashCode collapses repeats the same way.
        return loadedModules.containsAll(that.loadedModules) && that.loadedModules.containsAll(loadedModules);
    }

    @Override
    public int hashCode() {
        // Order-insensitive, like equals.
        return new HashSet<>(loadedModules).hashCode();
    }

    @Override
    public Iterator<LoadedModuleDTO> iterator() {
        return loadedModules.iterator();
    }

    @Override
    public String toString() {
        return "LoadedModules{" + "loadedModules=" + loadedModules + '}';
    }
}
