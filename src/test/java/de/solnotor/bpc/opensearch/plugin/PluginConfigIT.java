/*
 * Starts one node and checks that GET /_bpc/config reports websocket port 9201 and the plugin name
 * and version from the plugin descriptor.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The node that scripts/node.sh starts with the installed plugin answers its first endpoint.
 */
class PluginConfigIT {

    @Test
    void configNamesTheWebsocketPortAndTheDescriptorsNameAndVersion() throws Exception {
        Cluster.start(1);
        PluginDescriptorProps descriptor = new PluginDescriptorProps();

        Map<String, Object> config = Cluster.getJson(NODE_1, "/_bpc/config");

        // Whole-map equality, so an extra key, another port or a name or version that differs from
        // PluginDescriptorProps fails the test.
        assertEquals(Map.of(
                "websocket", Map.of("port", 9201),
                "plugin", MapUtil.mapOf("name", descriptor.get("name"), "version", descriptor.get("version"))), config);
    }
}
