package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.opensearch.common.xcontent.XContentBuilder;

/**
 * One module loaded by a BPC server, kept as the server sent it in "ServerLoadedModules:::".
 * Its "id" names the module. Two modules are equal when all their keys and values are.
 */
public class LoadedModuleDTO {

    private final Map<String, Object> loadedModule;

    /**
     * A null map gives a module without any key.
     */
    public LoadedModuleDTO(Map<String, Object> loadedModuleMap) {
        this.loadedModule = loadedModuleMap != null ? new HashMap<>(loadedModuleMap) : new HashMap<>();
    }

    public Map<String, Object> asMap() {
        return new HashMap<>(loadedModule);
    }

    public void addAsObject(XContentBuilder builder) throws IOException {
        builder.map(loadedModule);
    }

    public String getId() {
        return MapUtil.getValueAsString(loadedModule, "id", null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoadedModuleDTO that = (LoadedModuleDTO) o;
        return loadedModule.equals(that.loadedModule);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loadedModule);
    }

    @Override
    public String toString() {
        return "LoadedModule{" + loadedModule + '}';
    }
}
