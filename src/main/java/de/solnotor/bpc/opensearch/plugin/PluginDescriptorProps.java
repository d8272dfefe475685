/*
 * Loads plugin-descriptor.properties from the classpath root once, at construction, and answers
 * raw lookups from it, returning null for absent keys.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginDescriptorProps {

    private final Properties props = new Properties();

    public PluginDescriptorProps() throws IOException {
        try (InputStream stream = PluginDescriptorProps.class.getResourceAsStream("/plugin-descriptor.properties")) {
            props.load(stream);
        }
    }

    public Object get(String key) {
        return props.get(key);
    }

}
