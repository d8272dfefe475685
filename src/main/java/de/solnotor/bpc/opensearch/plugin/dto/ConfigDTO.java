package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

/**
 * OpenSearch Plugin config class.
 * <br>
 * ConfigDTO Example:
 * <pre>{@code
 * {
 * "websocket":{
 *   "port":9201
 * },
 * "plugin":{
 *   "name":"plugin-name",
 *   "version":"plugin-version"
 * }
 * }
 * }</pre>
 */
public class ConfigDTO {

    /**
     * Both parts are final and set in every constructor; JSON output writes websocket before
     * plugin.
     */
    private final Plugin plugin;
    private final Websocket websocket;

    /**
     * Creates a new Config object.
     *
     * @param websocketPort Port for the websocket
     * @param pluginName OpenSearch plugin name
     * @param pluginVersion  OpenSearch plugin version
     */
    public ConfigDTO(int websocketPort, String pluginName, String pluginVersion) {
        this.websocket = new Websocket(websocketPort);
        this.plugin = new Plugin(pluginName, pluginVersion);
    }

    /**
     * Creates a new Config object.
     *
     * @param configMap config map
     */
    @SuppressWarnings("unchecked")
    public ConfigDTO(Map<String, Object> configMap) {
        // configMap must not be null. The sections are cast without a check, so a section that is
        // not a map throws ClassCastException, and a missing section passes null to the nested
        // constructor.
        this.websocket = new Websocket((Map<String, Object>) configMap.get("websocket"));
        this.plugin = new Plugin((Map<String, Object>) configMap.get("plugin"));
    }

    /**
     * Returns the config as json.
     *
     * @return the config as json
     * @throws IOException Exception when reading the data fails
     */
    public XContentBuilder asJson() throws IOException {
        // Each call builds a new builder holding one complete object.
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        addAsObject(jsonBuilder);
        return jsonBuilder;
    }

    /**
     * Adds the object to a json builder.
     *
     * @param builder json builder
     * @throws IOException Exception when reading the data fails
     */
    public void addAsObject(XContentBuilder builder) throws IOException {
        // Produces {"websocket":{"port":9201},"plugin":{...}} as in the class example; the map
        // constructor reads the same two section names.
        builder.startObject();
        builder.startObject("websocket");
        websocket.addFields(builder);
        builder.endObject();
        builder.startObject("plugin");
        plugin.addFields(builder);
        builder.endObject();
        builder.endObject();
    }

    /**
     * Returns the OpenSearch plugin.
     *
     * @return the OpenSearch plugin
     */
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Returns the websocket.
     *
     * @return the websocket
     */
    public Websocket getWebsocket() {
        return websocket;
    }

    @Override
    public String toString() {
        return "Config{" +
                "plugin=" + plugin +
                ", websocket=" + websocket +
                '}';
    }

    /**
     * Plugin class.
     */
    public static class Plugin {

        private final String name;
        private final String version;

        /**
         * Creates a new Plugin object.
         *
         * @param name OpenSearch plugin name.
         * @param version  OpenSearch plugin version.
         */
        public Plugin(String name, String version) {
            // No null checks here; a null name or version is passed to the builder unchanged.
            this.name = name;
            this.version = version;
        }

        /**
         * Creates a new Plugin object.
         *
         * @param pluginMap plugin map
         */
        public Plugin(Map<String, Object> pluginMap) {
            // Missing keys leave name and version null.
            this.name = MapUtil.getValueAsString(pluginMap, "name", null);
            this.version = MapUtil.getValueAsString(pluginMap, "version", null);
        }

        /**
         * Adds the object to a json xcontent builder.
         *
         * @param builder json builder
         * @throws IOException Exception when reading the data fails
         */
        public void addFields(XContentBuilder builder) throws IOException {
            builder.field("name", name);
            builder.field("version", version);
        }

        /**
         * Returns the name of the OpenSearch plugin.
         *
         * @return the name of the OpenSearch plugin
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the version of the OpenSearch plugin.
         *
         * @return the version of the OpenSearch plugin
         */
        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "Plugin{" +
                    "name='" + name + '\'' +
                    ", version='" + version + '\'' +
                    '}';
        }
    }

    /**
     * Websocket class.
     */
    public static class Websocket {

        /**
         * Boxed, so the Integer constructor accepts null; the int path through ConfigDTO always
         * supplies a value.
         */
        private final Integer port;

        /**
         * Creates a new Websocket object.
         *
         * @param port the Port for the websocket
         */
        public Websocket(Integer port) {
            this.port = port;
        }

        /**
         * Creates a new Websocket object.
         *
         * @param websocketMap websocket map
         */
        public Websocket(Map<String, Object> websocketMap) {
            // A missing port falls back to the default websocket port, 9201 as in the class example.
            this.port  = MapUtil.getValueAsInt(websocketMap, "port", BpcPlugin.DEFAULT_WEBSOCKET_PORT);
        }

        /**
         * Adds the object to a json xcontent builder.
         *
         * @param builder json builder
         * @throws IOException Exception when reading the data fails
         */
        public void addFields(XContentBuilder builder) throws IOException {
            builder.field("port", this.port);
        }

        /**
         * Returns the Port for the websocket
         *
         * @return the Port for the websocket
         */
        public Integer getPort() {
            return port;
        }

        @Override
        public String toString() {
            return "Websocket{" +
                    "port=" + port +
                    '}';
        }
    }
}
