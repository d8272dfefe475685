package de.solnotor.bpc.opensearch.plugin;

import java.io.IOException;
import java.util.Properties;

public class PluginDescriptorProps {

    private final Properties props = new Properties();

    public PluginDescriptorProps() throws IOException {
        props.load(PluginDescriptorProps.class.getResourceAsStream("/plugin-descriptor.properties"));
    }

    public Object get(String key) {
        return props.get(key);
    }

}
