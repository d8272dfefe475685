/*
 * Watches cluster state changes on this node and feeds this plugin's transient settings into the
 * Manager. The constructor starts a thread that retries every 250 ms until a ClusterStateListener
 * is registered. That listener hands removed nodes to a delayed unregister thread and passes
 * changed metadata to processChangedClusterMetaData. There four JSON string settings are read, and
 * each handler parses its value, compares it with the last map it recorded, and calls the Manager
 * only on a difference. The recorded maps are guarded by the static METADATA_UPDATED_LOCK.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.ClusterChangedEvent;
import org.opensearch.cluster.ClusterStateListener;
import org.opensearch.cluster.metadata.Metadata;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.component.AbstractLifecycleComponent;
import org.opensearch.common.inject.Inject;
import org.opensearch.common.inject.Provider;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;

/**
 * this class receives updated cluster meta data, especially the transient settings updates
 */
public class ClusterSettingsObserver extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(ClusterSettingsObserver.class, "os-bpc-plugin");


    // -------------------------------------------------------------------------------------------
    // attributes
    // -------------------------------------------------------------------------------------------

    private static ClusterSettingsObserver INSTANCE;

    /**
     * Injected Manager that receives every parsed setting and the names of removed nodes.
     */
    private final Manager manager;

    /**
     * These four fields hold the last parsed map recorded per setting, null until the first one is
     * recorded. They are compared with equals so that an unchanged JSON value, which arrives again
     * with every metadata change, is not applied twice.
     */
    private Map<String, Object> previousMasterServerMap;
    private Map<String, Object> previousConnectionsMap;
    private Map<String, Object> previousChangesFiltersMap;
    private Map<String, Object> previousReplicationJobsMap;

    /**
     * Static, so it also serializes handling across instances; it ensures the previous maps are
     * read and written by one metadata event at a time.
     */
    private static final Object METADATA_UPDATED_LOCK = new Object();


    // -------------------------------------------------------------------------------------------
    // constructors
    // -------------------------------------------------------------------------------------------

    @Inject
    public ClusterSettingsObserver(final Provider<ClusterService> clusterServiceProvider,
                                   final Manager manager) {
        super();
        LOG.debug("ClusterSettingsObserver clusterServiceProvider=" + clusterServiceProvider + ", manager=" + manager);
        this.manager = manager;

        // add the cluster state listener asynchronously, retrying until it succeeds
        final Thread thread = new Thread("AddClusterServiceListenerWorkaroundThread") {
            @Override
            public void run() {
                // Stays null until both get() and addListener succeed, which ends the loop.
                ClusterService clusterService = null;
                while (clusterService == null) {
                    try {
                        LOG.info("Adding cluster state listener to the ClusterService");
                        clusterService = clusterServiceProvider.get();
                        clusterService.addListener(new ClusterStateListener() {
                            @Override
                            public void clusterChanged(ClusterChangedEvent clusterChangedEvent) {
                                // Both checks run for the same event, so one change can trigger
                                // node cleanup and settings processing together.
                                if (clusterChangedEvent.nodesRemoved()) {
                                    DiscoveryNodes.Delta nodesDelta = clusterChangedEvent.nodesDelta();
                                    processRemovedNodesFromCluster(nodesDelta.removedNodes());
                                }

                                if (clusterChangedEvent.metadataChanged()) {
                                    processChangedClusterMetaData(clusterChangedEvent.state().getMetadata());
                                }
                            }
                        });
                        LOG.info("Cluster state listener added to ClusterService");
                    } catch (final Throwable e) {
                        // retry from the start, also when the service was got but adding the listener failed
                        clusterService = null;
                        try {
                            LOG.warn("Failed to add my cluster state listener to the ClusterService ... trying it again ...");
                            // An interrupt is swallowed, so this thread cannot be stopped that
                            // way; it ends only after the listener is registered.
                            Thread.sleep(250);
                        } catch (InterruptedException _e) {
                        }
                    }
                }
            }
        };
        // The constructor returns without waiting, so cluster changes that happen before
        // registration succeeds are never seen by this observer.
        thread.start();
    }

    public static ClusterSettingsObserver getInstance() {
        // Null until doStart runs.
        return INSTANCE;
    }


    // -------------------------------------------------------------------------------------------
    // plugin lifecycle methods
    // -------------------------------------------------------------------------------------------

    @Override
    protected void doStart() {
        ClusterSettingsObserver.INSTANCE = this;
    }

    @Override
    protected void doStop() {
    }

    @Override
    protected void doClose() throws IOException {
    }


    // -------------------------------------------------------------------------------------------
    // methods
    // -------------------------------------------------------------------------------------------

    /**
     * @param removedNodes a list of removed nodes from the cluster
     */
    private void processRemovedNodesFromCluster(final List<DiscoveryNode> removedNodes) {
        LOG.debug("processRemovedNodesFromCluster removedNodes=" + removedNodes);

        // Nodes are identified to the Manager by name, not by node id; repeated names collapse
        // into one entry.
        final Set<String> namesOfRemovedNodes = new HashSet<>();
        for (DiscoveryNode removedNode : removedNodes) {
            namesOfRemovedNodes.add(removedNode.getName());
        }

        // A worker thread for unregistering the OpenSearch node from the manager.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unregistering happens on its own thread one second after the event, so the
                    // cluster state callback itself is not blocked. An interrupt only shortens the
                    // wait and does not skip the call.
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                }
                manager.unregisterRemovedOpenSearchNodes(namesOfRemovedNodes);
            }
        });
        t.start();
    }

    /**
     * Will be executed if the cluster meta data has changed.
     *
     * @param metaData the meta data
     */
    private void processChangedClusterMetaData(final Metadata metaData) {
        LOG.debug("processChangedClusterMetaData metaData=" + metaData);

        // The four handlers below run in order under this lock, with the master server setting
        // first, then connections, filters and replication jobs.
        synchronized (METADATA_UPDATED_LOCK) {
            Settings allTransientSettings = metaData.transientSettings();

            // The group holds the plugin's keys with the prefix removed. When the group is missing
            // or empty, nothing runs, so removing the settings neither clears the previous maps
            // nor changes Manager state.
            Settings osBpcPluginSettings = allTransientSettings.getAsGroups().get(ClusterSettings.TRANSIENT_SETTINGS_PREFIX);
            if (osBpcPluginSettings == null || osBpcPluginSettings.isEmpty()) {
                LOG.debug("Nothing to do, the transient bpc plugin settings do not exist at the moment");
                return;
            }
            LOG.debug("Processing updated plugin settings: " + osBpcPluginSettings);

            // Settings.get returns null for an absent key, and each handler returns early on null,
            // so one missing setting does not stop the others.
            processMasterServerSetting(osBpcPluginSettings.get("masterServer"));

            processConnectionsSetting(osBpcPluginSettings.get("connections"));

            processFiltersSetting(osBpcPluginSettings.get("filters"));

            processReplicationJobsSetting(osBpcPluginSettings.get("replicationjobs"));
        }
    }

    private void processMasterServerSetting(final Object masterServerObject) {
        LOG.debug("processMasterServerSetting masterServerObject=" + masterServerObject);
        if (masterServerObject == null) {
            return;
        }
        // The handler parameters are typed Object, so this guard rejects anything that is not the
        // raw JSON string.
        if (!(masterServerObject instanceof String)) {
            LOG.error("The 'masterServer' setting data type is not the expected String.");
            return;
        }
        try {
            Map<String, Object> masterServerMap = JsonUtil.asMap((String) masterServerObject);
            // A null parse result is treated as "no value" and leaves the previous map untouched.
            if (masterServerMap == null) {
                LOG.debug("No 'masterServer' setting value set at the moment");
            } else if (previousMasterServerMap != null && previousMasterServerMap.equals(masterServerMap)) {
                LOG.debug("No 'masterServer' setting update detected");
            } else {
                MasterServerInfo masterServerInfo = new MasterServerInfo(masterServerMap);
                manager.processMasterServerInfoSetting(masterServerInfo);
                // A shallow copy is stored only after the Manager call returns, so a call that
                // throws leaves the old map and the same value is retried on the next event.
                this.previousMasterServerMap = new HashMap<>(masterServerMap);
            }

        } catch (IOException ex) {
            LOG.error("The 'masterServer' setting value is no valid JSON: " + masterServerObject, ex);
        }
    }

    private void processConnectionsSetting(final Object connectionsObject) {
        LOG.debug("processConnectionsSetting connectionsObject=" + connectionsObject);
        if (connectionsObject == null) {
            return;
        }
        if (!(connectionsObject instanceof String)) {
            LOG.error("The 'connections' setting data type is not the expected String.");
            return;
        }
        // The check comes before parsing, so on the master node previousConnectionsMap is never
        // set. If the node stops being master later, the first event it sees is treated as a
        // change.
        if (manager.isThisNodeTheMasterNode()) {
            // only process this on the non-master nodes, because only the master node *writes* the setting
            LOG.debug("The 'connections' setting must not be processed on the master node, because it is the only one writing the setting.");
            return;
        }
        try {
            Map<String, Object> connectionsMap = JsonUtil.asMap((String) connectionsObject);
            if (connectionsMap == null) {
                LOG.debug("No 'connections' setting value set at the moment");
            } else if (previousConnectionsMap != null && previousConnectionsMap.equals(connectionsMap)) {
                LOG.debug("No 'connections' setting update detected");
            } else {
                Set<BpcConnection> connections = manager.getConnections().createBpcConnections(connectionsMap);
                if (connections != null) {
                    // The setting is applied only while the Manager holds no connections. For
                    // example, once connections exist, a new value is recorded below but does not
                    // replace them.
                    if (!this.manager.getConnections().hasEntries()) {
                        this.manager.getConnections().processBpcConnectionsSetting(connections);
                    }
                    // The map is recorded even when it was not applied, so the same value is not
                    // parsed again; a null set from createBpcConnections records nothing.
                    this.previousConnectionsMap = new HashMap<>(connectionsMap);
                }
            }
        } catch (IOException ex) {
            LOG.error("The 'connections' setting value is no valid JSON: " + connectionsObject, ex);
        }
    }

    private void processFiltersSetting(final Object changesFiltersObject) {
        LOG.debug("processFiltersSetting changesFiltersObject=" + changesFiltersObject);
        if (changesFiltersObject == null) {
            return;
        }
        if (!(changesFiltersObject instanceof String)) {
            LOG.error("The 'filters' setting data type is not the expected String.");
            return;
        }
        try {
            Map<String, Object> changesFiltersMap = JsonUtil.asMap((String) changesFiltersObject);
            if (changesFiltersMap == null) {
                LOG.debug("No 'filters' setting value set at the moment");
            } else if (previousChangesFiltersMap != null && previousChangesFiltersMap.equals(changesFiltersMap)) {
                LOG.debug("No 'filters' setting update detected");
            } else {
                Set<ChangesFilter> changesFilters = manager.getChangesFilters().createChangesFilters(changesFiltersMap);
                if (changesFilters != null) {
                    // Filters from the setting are applied only until processChangesFilters has
                    // run once. After that, changed values are only recorded, and the registry
                    // keeps its own state.
                    if (!this.manager.getChangesFilters().isInitialized()) {
                        this.manager.getChangesFilters().processChangesFilters(changesFilters);
                    }
                    this.previousChangesFiltersMap = new HashMap<>(changesFiltersMap);
                }
            }
        } catch (IOException ex) {
            LOG.error("The 'filters' setting value is no valid JSON: " + changesFiltersObject, ex);
        }
    }

    private void processReplicationJobsSetting(final Object replicationJobsObject) {
        LOG.debug("processReplicationJobsSetting replicationJobsObject=" + replicationJobsObject);

        if (replicationJobsObject == null) {
            return;
        }
        if (!(replicationJobsObject instanceof String)) {
            LOG.error("The 'replicationjobs' setting data type is not the expected String.");
            return;
        }
        // Same master-node rule as for connections, but logged at info level.
        if (manager.isThisNodeTheMasterNode()) {
            // only process this on the non-master nodes, because only the master node *writes* the setting
            LOG.info("The 'replicationjobs' setting must not be processed on the master node, because it is the only one writing the setting.");
            return;
        }

        try {
            Map<String, Object> replicationJobsMap = JsonUtil.asMap((String) replicationJobsObject);
            if (replicationJobsMap == null) {
                LOG.debug("No 'replicationjobs' setting value set at the moment");
            } else if (previousReplicationJobsMap != null && previousReplicationJobsMap.equals(replicationJobsMap)) {
                LOG.debug("No 'replicationjobs' setting update detected");
            } else {
                Set<ReplicationJob> replicationJobs = manager.getCurrentReplicationJobs().createReplicationJobs(replicationJobsMap);
                // Unlike connections and filters, replication jobs are applied on every detected
                // change, with no first-time-only condition.
                manager.getCurrentReplicationJobs().processReplicationJobs(replicationJobs);
                this.previousReplicationJobsMap = new HashMap<>(replicationJobsMap);
            }
        } catch (IOException ex) {
            LOG.error("The 'replicationjobs' setting value is no valid JSON: " + replicationJobsObject, ex);
        }
    }

}
