package de.solnotor.bpc.opensearch.plugin;

import org.opensearch.common.inject.AbstractModule;

/**
 * Binds the plugin's services as singletons, so every class that is injected with one of them,
 * and OpenSearch when it starts and stops them, gets the same instance.
 */
public class BpcPluginModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodesInfo.class).asEagerSingleton();
        bind(NodeBroadcaster.class).asEagerSingleton();
        bind(ClusterSettings.class).asEagerSingleton();
        bind(Manager.class).asEagerSingleton();
        bind(ClusterSettingsObserver.class).asEagerSingleton();
    }
}
