package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.SetUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ForcedStartOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.PlainTextWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RestartOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.DeploymentException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;
import org.glassfish.tyrus.server.Server;
import org.opensearch.common.component.AbstractLifecycleComponent;
import org.opensearch.common.inject.Inject;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;

/**
 * Manager which satisfies the following needs:
 *  - Keeping track of the BPC changes filters
 *  - Sending the OpenSearch index events to the connected BPC servers
 *  - Redistributing the replication jobs among the BPC servers
 *  - etc.
 * This is an AbstractLifecycleComponent which makes the Manager manageable by OpenSearch.
 */
public class Manager extends AbstractLifecycleComponent {
    private static final Logger LOG = Loggers.getLogger(Manager.class, "os-bpc-plugin");

    public static final int REPLICATION_JOBS_ORCHESTRATION_CHECKER_INITIAL_DELAY_IN_SECONDS = 10;
    public static final int REPLICATION_JOBS_ORCHESTRATION_CHECKER_RUNS_EVERY_SECONDS = 1;
    public static final int PROCESS_UPDATED_CONNECTIONS_DELAY_IN_SECONDS = 15;

    private static Manager INSTANCE = null;

    /** Broadcaster used to send messages between OpenSearch nodes. **/
    private NodeBroadcaster nodeBroadcaster;

    /** The cluster settings used to read and save the settings. **/
    private ClusterSettings clusterSettings;

    /** All the current node names. **/
    private NodesInfo nodesInfo;

    /** The current master server. **/
    private MasterServerInfo masterServerInfo;

    /** All current BPC server connections. **/
    private BpcConnections connections;

    /** The current changes filters. **/
    private ChangesFilters changesFilters;

    /** The current replication jobs. **/
    private ReplicationJobs currentReplicationJobs;

    /** The executor service used for the scheduled checker of the replication jobs orchestration. **/
    private ScheduledExecutorService executorService;

    /** The object which handles the currently scheduled checker of the replication jobs orchestration. **/
    private ScheduledFuture<?> checkerHandle;

    /** The Unix time in milliseconds when the BPC connections were last updated and processed by the checker. **/
    private long connectionsLastUpdatedProcessedByChecker;

    /** Flag which makes sure that only one replication jobs orchestration is running at the time. **/
    private boolean replicationJobsOrchestrationRunning;

    /** Replication jobs when lastly updated, but not processed yet by the replication jobs orchestration checker. **/
    private ReplicationJobs queuedReplicationJobs;

    /** The WebSocket server to which the BPC servers connect; started with the manager, stopped when it is closed. **/
    private final Server server;

    /**
     * Instantiates the BPC Manager component.
     * @param settings the settings instance which holds the configuration parameters
     * @param nodeBroadcaster broadcaster used to send messages between OpenSearch nodes
     * @param clusterSettings the cluster settings used to read and save the settings
     * @param nodesInfo the information about the nodes of the OpenSearch cluster
     */
    @Inject
    public Manager(
        Settings settings,
        NodeBroadcaster nodeBroadcaster,
        ClusterSettings clusterSettings,
        NodesInfo nodesInfo
    ) {
        LOG.debug("Manager settings=" + settings + ", nodeBroadcaster=" + nodeBroadcaster + ", clusterSettings=" + clusterSettings + ", nodesInfo=" + nodesInfo);
        this.nodeBroadcaster = nodeBroadcaster;
        this.clusterSettings = clusterSettings;
        this.nodesInfo = nodesInfo;

        masterServerInfo = null;
        connections = new BpcConnections();
        changesFilters = new ChangesFilters();
        currentReplicationJobs = new ReplicationJobs();

        connectionsLastUpdatedProcessedByChecker = -1;
        replicationJobsOrchestrationRunning = false;
        queuedReplicationJobs = null;

        // Initialize and start the WebSocket server
        int port = settings.getAsInt(BpcPlugin.SETTING_WEBSOCKET_PORT, BpcPlugin.DEFAULT_WEBSOCKET_PORT);
        server = new Server("localhost", port, "/ws", null, WebSocket.class);

        try {
            LOG.info("Starting WebSocket server");
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    try {
                        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                        server.start();
                        return null;
                    } catch (DeploymentException e) {
                        throw new RuntimeException("Failed to start server", e);
                    }
                }
            });
            LOG.info("WebSocket server started");
        } catch (Exception e) {
            LOG.error("Failed to start WebSocket server. Please restart OpenSearch to try it again or check why it is not possible to start a websocket server on port '" + port + "'.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the current instance of this manager
     */
    public static Manager getInstance() {
        return INSTANCE;
    }

    /**
     * Will be called when the BPC plugin has been started.
     */
    @Override
    protected void doStart() {
        INSTANCE = this;

        try {
            executorService = Executors.newSingleThreadScheduledExecutor();

            checkerHandle = executorService.scheduleWithFixedDelay(
                new ReplicationJobsOrchestrationCheckerRunnable(),
                REPLICATION_JOBS_ORCHESTRATION_CHECKER_INITIAL_DELAY_IN_SECONDS,
                REPLICATION_JOBS_ORCHESTRATION_CHECKER_RUNS_EVERY_SECONDS,
                TimeUnit.SECONDS
            );
        } catch (Exception ex) {
            LOG.error("Failed to start the replication jobs orchestration checker.", ex);
        }
    }

    /**
     * Will be called when the BPC plugin has been stopped.
     */
    @Override
    protected void doStop() {
        if (checkerHandle != null) {
            if (checkerHandle.cancel(true))
                LOG.debug("Running replications jobs orchestration checker cancelled.");
            else
                LOG.warn("Failed to cancel the running replication jobs orchestration checker.");

            checkerHandle = null;
        }

        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    /**
     * Will be called when the BPC plugin has been closed.
     */
    @Override
    protected void doClose() throws IOException {
        // The server is started in the constructor, so it is stopped here and not in doStop
        LOG.info("Stopping WebSocket server");
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            server.stop();
            return null;
        });
    }

    /**
     * @return returns the information about the current master
     */
    public MasterServerInfo getMasterServerInfo() {
        return masterServerInfo;
    }

    /**
     * Returns the current connections.
     * @return the current connections
     */
    public BpcConnections getConnections() {
        return connections;
    }

    /**
     * Returns the current changes filters.
     * @return the current changes filters
     */
    public ChangesFilters getChangesFilters() {
        return changesFilters;
    }

    /**
     * Returns the node broadcaster used by this node manager.
     * @return the node broadcaster
     */
    public NodeBroadcaster getNodeBroadcaster() {
        return nodeBroadcaster;
    }

    /**
     * Returns the latest known state of the replication jobs.
     * @return the latest known state of the replication jobs
     */
    public ReplicationJobs getCurrentReplicationJobs() {
        return currentReplicationJobs;
    }

    /**
     * Returns true if this OpenSearch node is the master node
     * @return true if this OpenSearch node is the master node
     */
    public boolean isThisNodeTheMasterNode() {
        String thisNodeName = nodesInfo.getLocalNodeName();
        return nodesInfo.isThisNodeTheMasterNode(thisNodeName);
    }

    //region Methods used to handle WebSockets
    /**
     * Will be called from the WebSocket when the client connected to this OpenSearch instance.
     * Will update all connected OpenSearch nodes with the new connection information.
     * @param webSocket the web socket handler which allows to use the websocket to communicate with the BPC server
     */
    public void registerWebSocket(WebSocket webSocket) {
        LOG.debug("registerWebSocket webSocket=" + webSocket);

        String thisNodeName = nodesInfo.getLocalNodeName();

        // Make the current instance of the manager available for the WebSocket
        // to allow to notify the manager when a state changed, a message received, etc.
        webSocket.setManager(this);

        // Store the information about the new created websocket/connection on this node
        BpcConnection connection = connections.addConnection(thisNodeName, webSocket);

        // Store the connections to settings when this is the master node
        if (nodesInfo.isThisNodeTheMasterNode(thisNodeName)) {
            writeConnectionsSetting(connections);
        }

        // Broadcast the added connection information to all other OpenSearch nodes
        try {
            nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/connection/added_or_updated", connection);

        } catch (Exception ex) {
            LOG.error("Failed to send a connection added/updated message to all other nodes.", ex);
        }
    }

    /**
     * Will be called from the WebSocket when the connection to the client has been closed.
     * Will send a message to all connected OpenSearch nodes that the connection has been closed.
     * @param webSocketId the unique identifier of the web socket which was (or is in the process of) closed
     */
    public void unregisterWebSocket(String webSocketId) {
        LOG.debug("unregisterWebSocket webSocketId=" + webSocketId);

        // Find the connection by the websocket id
        BpcConnection existingConnection = connections.getConnectionByWebsocketId(webSocketId);

        // Unregister the found connection from this node
        _unregisterConnection(existingConnection);
    }

    /**
     * Removes an existing connection on this node.
     * @param existingConnection the existing connection to unregister
     */
    private void _unregisterConnection(BpcConnection existingConnection) {
        LOG.info("_unregisterConnection existingConnection=" + existingConnection);

        String unregisteredServerUUID = null;

        if (existingConnection != null) {

            // Check if this is the master node
            boolean masterNode = nodesInfo.isThisNodeTheMasterNode();

            // Remove the changes filters of the server
            ServerStateInfoDTO serverStateInfo = existingConnection.getServerStateInfo();
            if (serverStateInfo != null) {
                unregisteredServerUUID = serverStateInfo.getServerUUID();

                if (changesFilters.removeAll(unregisteredServerUUID)) {

                    // Store the changes filters to settings on the master node
                    if (masterNode) {
                        writeFiltersSetting(changesFilters);
                    }

                    // Broadcast the remove all changes filters message to all other OpenSearch nodes
                    try {
                        ChangesFilterRemoveAllActionDTO removeAllFiltersAction = new ChangesFilterRemoveAllActionDTO(unregisteredServerUUID);

                        nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/changesfilter/removeall", removeAllFiltersAction);

                    } catch (Exception ex) {
                        LOG.error("Failed to send a remove all changes filter message to all other nodes.", ex);
                    }
                }
            }

            // Remove the found connection from this OpenSearch node
            if (connections.removeConnection(existingConnection)) {

                // Store the connections to settings on the master node
                if (masterNode) {
                    writeConnectionsSetting(connections);
                }

                // Set running replication jobs of the server as stopped.
                if (serverStateInfo != null) {
                    currentReplicationJobs.setThoseAsStoppedUsingServerUUIDs(SetUtil.setOf(serverStateInfo.getServerUUID()));
                }

                // Broadcast the connection removed message to all other OpenSearch nodes
                try {
                    nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/connection/removed", existingConnection);

                } catch (Exception ex) {
                    LOG.error("Failed to send a connection removed message to all other nodes.", ex);
                }
            }
        }

        // Check if another server needs to be set as master.
        if ((masterServerInfo == null) || masterServerInfo.getServerUUID().equals(unregisteredServerUUID)) {
            try {
                setNextAvailableServerAsMaster();

            } catch (Exception ex) {
                LOG.error("Failed to set next available server as the new master server.", ex);
            }
        }
    }

    /**
     * Will clean up the stored connection data of all OpenSearch nodes which are no longer part of the cluster.
     * The cleanup can be performed multiple times.
     * @param namesOfRemovedNodes the names of the removed OpenSearch nodes
     */
    public void unregisterRemovedOpenSearchNodes(Set<String> namesOfRemovedNodes) {
        LOG.debug("unregisterRemovedOpenSearchNodes namesOfRemovedNodes=" + namesOfRemovedNodes);

        // Find all connections where the ServerName matches one of the OpenSearch nodes which have been removed.
        List<BpcConnection> connectionsToUnregister = connections.getConnectionsByOpenSearchNodeNames(namesOfRemovedNodes);

        // Unregister the found connections
        for (BpcConnection connectionToUnregister : connectionsToUnregister) {
            _unregisterConnection(connectionToUnregister);
        }
    }

    /**
     * Processes a received server state info message.
     * Will update the server state info.
     * Will broadcast the connection added/updated message to all OpenSearch nodes.
     * @param websocketId the unique identifier of the WebSocket session (connection) which received the server state info
     * @param serverStateInfoWebsocketMessage the server state info to process
     */
    public void processReceivedServerStateInfoWebsocketMessage(String websocketId, ServerStateInfoWebsocketMessage serverStateInfoWebsocketMessage) {
        LOG.debug("processReceivedServerStateInfoWebsocketMessage websocketId=" + websocketId + ", serverStateInfoWebsocketMessage=" + serverStateInfoWebsocketMessage);

        // Process only if the information is there
        if (serverStateInfoWebsocketMessage != null) {

            // Find the current connection using the WebsocketId (which is the "websocketId" of the sender) of the new ServerStateInfoWebsocketMessage information
            BpcConnection connection = connections.getConnectionByWebsocketId(websocketId);

            if (connection != null) {

                // Set the server state info.
                ServerStateInfoDTO serverStateInfo = serverStateInfoWebsocketMessage.getServerStateInfo();
                connection.setServerStateInfo(serverStateInfo);

                // Store the connections to settings on the master node
                if (nodesInfo.isThisNodeTheMasterNode()) {
                    writeConnectionsSetting(connections);
                }

                // Broadcast the updated connection information to all other OpenSearch nodes
                try {
                    nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/connection/added_or_updated", connection);

                } catch (Exception ex) {
                    LOG.error("Failed to send a connection added/updated message to all other nodes.", ex);
                }

                // When there is no master server yet, then set the next available server as master.
                if (masterServerInfo == null) {
                    try {
                        setNextAvailableServerAsMaster();

                    } catch (Exception ex) {
                        LOG.error("Failed to set next available server as the new master server.", ex);
                    }
                }

            } else {
                LOG.warn("There must be something wrong. " +
                    "Received a server state info websocket message, but there is no websocket session registered on this node.");
            }
        }
    }

    /**
     * Processes a received server loaded modules message.
     * Will update the server loaded modules.
     * Will broadcast the connection added/updated message to all OpenSearch nodes.
     * @param websocketId the unique identifier of the WebSocket session (connection) which received the server loaded modules
     * @param serverLoadedModulesWebsocketMessage the server loaded modules to process
     */
    public void processReceivedServerLoadedModulesWebsocketMessage(String websocketId, ServerLoadedModulesWebsocketMessage serverLoadedModulesWebsocketMessage) {
        LOG.debug("processReceivedServerLoadedModulesWebsocketMessage websocketId=" + websocketId + ", serverLoadedModulesWebsocketMessage=" + serverLoadedModulesWebsocketMessage);

        // Process only if the information is there
        if (serverLoadedModulesWebsocketMessage != null) {

            // Find the current connection using the WebsocketId (which is the "websocketId" of the sender) of the new ServerLoadedModulesWebsocketMessage information
            BpcConnection connection = connections.getConnectionByWebsocketId(websocketId);

            if (connection != null) {

                // Set the server loaded modules
                LoadedModulesDTO serverLoadedModules = serverLoadedModulesWebsocketMessage.getServerLoadedModules();
                connection.setServerLoadedModules(serverLoadedModules);

                // Store the connections to settings on the master node
                if (nodesInfo.isThisNodeTheMasterNode()) {
                    writeConnectionsSetting(connections);
                }

                // Broadcast the updated connection information to all other OpenSearch nodes
                try {
                    nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/connection/added_or_updated", connection);

                } catch (Exception ex) {
                    LOG.error("Failed to send a connection added/updated message to all other nodes.", ex);
                }

            } else {
                LOG.warn("There must be something wrong. " +
                    "Received a server loaded modules websocket message, but there is no websocket session registered on this node.");
            }
        }
    }

    /**
     * Sets the next available server (with a server state info, not in maintenance mode and not already master) as master.
     * Writes the new master server info to the settings.
     * When there is no server available, then the ServerUUID "<<NONE>>" will be used.
     */
    private void setNextAvailableServerAsMaster() {
        LOG.debug("setNextAvailableServerAsMaster");

        // Determine the server to set as "new" current master server
        for (BpcConnection connection : connections.getAll()) {
            ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
            if ((serverStateInfo != null) && (!serverStateInfo.isMaintenanceModeEnabled()) && (!serverStateInfo.isMasterServer())) {
                LOG.debug("setNextAvailableServerAsMaster serverStateInfo=" + serverStateInfo);
                writeMasterServerInfoSetting(serverStateInfo.getServerUUID());

                return;
            }
        }

        LOG.info("setNextAvailableServerAsMaster: There is no BPC server available");
        writeMasterServerInfoSetting(MasterServerInfo.NONE);
    }

    /**
     * Processes the master server info by sending it to all connected BPC servers when there is a new master server info.
     * @param masterServerInfo the new master server info to process
     */
    public void processMasterServerInfoSetting(MasterServerInfo masterServerInfo) {
        LOG.debug("processMasterServerInfoSetting masterServerInfo=" + masterServerInfo);
        if ((masterServerInfo == null) || (masterServerInfo.getServerUUID().equals(MasterServerInfo.NONE))) {
            this.masterServerInfo = null;
            LOG.info("No more master server");

        } else if (!masterServerInfo.equals(this.masterServerInfo)) {
            this.masterServerInfo = masterServerInfo;

            SetAsMasterServerWebsocketMessage setAsMasterServerWebsocketMessage = new SetAsMasterServerWebsocketMessage(masterServerInfo.getServerUUID());
            LOG.info("Setting the BPC server with the following UUID as master: " + masterServerInfo.getServerUUID());

            // Send the set as master message to the BPC servers
            connections.sendWebsocketMessage(setAsMasterServerWebsocketMessage, null);
        }
    }

    /**
     * Writes the new master server info as settings.
     * @param serverUUID the UUID of the new master server to write to the settings
     */
    public void writeMasterServerInfoSetting(String serverUUID) {
        LOG.debug("writeMasterServerInfoSetting serverUUID=" + serverUUID);
        try {
            MasterServerInfo masterServerInfo = new MasterServerInfo(serverUUID);
            clusterSettings.setTransientSetting("masterServer", masterServerInfo.asJsonString());

        } catch (Exception ex) {
            LOG.error("Failed to set the transient cluster setting 'masterServer'.", ex);
        }
    }

    /**
     * Saves the current connections to the settings.
     * Synchronized, so that the list is taken and written in one step and the last write holds the latest list.
     * @param connections the connections to save to the settings
     */
    private synchronized void writeConnectionsSetting(BpcConnections connections) {
        LOG.debug("writeConnectionsSetting connections=...");
        try {
            String connectionsAsJson = connections.asJsonString();
            clusterSettings.setTransientSetting("connections", connectionsAsJson);

        } catch (Exception ex) {
            LOG.error("Failed to write the transient cluster setting 'connections'.", ex);
        }
    }

    /**
     * Saves the current changes filter to the settings.
     * @param changesFilters the changes filters to save to the settings
     */
    private void writeFiltersSetting(ChangesFilters changesFilters) {
        LOG.debug("writeFiltersSetting changesFilters=...");
        try {
            String filtersAsJson = changesFilters.asJsonString();
            clusterSettings.setTransientSetting("filters", filtersAsJson);

        } catch (Exception ex) {
            LOG.error("Failed to set the transient cluster setting 'filters'.", ex);
        }
    }

    /**
     * Saves the current replication jobs to the settings.
     * @param replicationJobs the replication jobs to save to the settings
     */
    private void writeReplicationJobsSetting(ReplicationJobs replicationJobs) {
        LOG.debug("writeReplicationJobsSetting replicationJobs=...");
        try {
            String replicationJobsAsJson = replicationJobs.asJsonString();
            clusterSettings.setTransientSetting("replicationjobs", replicationJobsAsJson);

        } catch (Exception ex) {
            LOG.error("Failed to set the transient cluster setting 'replicationjobs'.", ex);
        }
    }
    //endregion

    //region Methods used to handle BpcConnections
    /**
     * Processes an added or updated connection.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the connection added or updated message
     * @param connection the connection which has been added or updated to be processed by this OpenSearch node
     */
    public void processAddedOrUpdatedConnection(String sendFromOpenSearchNode, BpcConnection connection) {
        LOG.debug("processAddedOrUpdatedConnection sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", connection=" + connection);
        if (connection != null) {
            connections.addOrUpdateConnection(connection);

            // Store the connections to settings on the master node
            if (nodesInfo.isThisNodeTheMasterNode()) {
                writeConnectionsSetting(connections);
            }
        }
    }

    /**
     * Processes a connection which has been removed.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the connection removed message
     * @param connection the connection which has been removed
     */
    public void processRemovedConnection(String sendFromOpenSearchNode, BpcConnection connection) {
        LOG.debug("processRemovedConnection sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", connection=" + connection);
        if (connection != null) {

            // Find the current connection using the WebsocketId of the received connection
            BpcConnection existingConnection = connections.getConnectionByWebsocketId(connection.getWebsocketId());
            if (existingConnection != null) {

                // Remove the connection from this OpenSearch node
                connections.removeConnection(existingConnection);

                // Store the connections to settings on the master node
                if (nodesInfo.isThisNodeTheMasterNode()) {
                    writeConnectionsSetting(connections);
                }

                // Set running replication jobs of the server as stopped.
                ServerStateInfoDTO serverStateInfo = existingConnection.getServerStateInfo();
                if (serverStateInfo != null) {
                    currentReplicationJobs.setThoseAsStoppedUsingServerUUIDs(SetUtil.setOf(serverStateInfo.getServerUUID()));
                }
            }
        }
    }
    //endregion

    //region Methods used to handle ChangesFilters
    /**
     * Adds a changes filter and broadcast the add filter action to all other OpenSearch nodes.
     * @param addFilterAction a "add filter" action with all information
     * @param informOtherNodes when true, all other OpenSearch nodes will be informed, otherwise the add filter action will be not broadcasted to any other OpenSearch node
     */
    public void addChangesFilter(ChangesFilterAddActionDTO addFilterAction, boolean informOtherNodes) {
        LOG.debug("addChangesFilter addFilterAction=" + addFilterAction + ", informOtherNodes=" + informOtherNodes);

        boolean added = changesFilters.add(addFilterAction.getServerUUID(), addFilterAction.getIndex(), addFilterAction.isSendIndexEventsOnlyForModifiedSources());

        // Save the changes filters into settings when this is the master node
        if (added) {

            // Check if this is the master node
            if (nodesInfo.isThisNodeTheMasterNode()) {
                writeFiltersSetting(changesFilters);
            }

            if (informOtherNodes) {

                // Broadcast the add action of the changes filter to all other OpenSearch nodes
                try {
                    nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/changesfilter/add", addFilterAction);

                } catch (Exception ex) {
                    LOG.error("Failed to send a add changes filter message to all other nodes.", ex);
                }
            }
        }
    }

    /**
     * Removes all changes filters of the server with the specified uuid and broadcast the action to all other OpenSearch nodes.
     * @param removeAllFilterAction a "remove all filters" action with all information
     * @param informOtherNodes when true, all other OpenSearch nodes will be informed, otherwise the action will be not broadcasted to any other OpenSearch node
     */
    public void removeAllChangesFiltersOfServerUUID(ChangesFilterRemoveAllActionDTO removeAllFilterAction, boolean informOtherNodes) {
        LOG.debug("removeAllChangesFiltersOfServerUUID removeAllFilterAction=" + removeAllFilterAction + ", informOtherNodes=" + informOtherNodes);

        if (changesFilters.removeAll(removeAllFilterAction.getServerUUID())) {

            // Save the changes filters into settings on the master node.
            if (nodesInfo.isThisNodeTheMasterNode()) {
                writeFiltersSetting(changesFilters);
            }

            if (informOtherNodes) {

                // Broadcast the remove all changes filters message to all other OpenSearch nodes
                try {
                    nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/changesfilter/removeall", removeAllFilterAction);

                } catch (Exception ex) {
                    LOG.error("Failed to send a remove all changes filter message to all other nodes.", ex);
                }
            }
        }
    }

    /**
     * Removes an existing changes filter and broadcast the remove filter action to all other OpenSearch nodes.
     * @param removeFilterAction a "remove filter" action with all information
     * @param informOtherNodes when true, all other OpenSearch nodes will be informed, otherwise the remove filter action will be not broadcasted to any other OpenSearch node
     * @return true if the filter has been removed, otherwise false will be returned
     */
    public boolean removeChangesFilter(ChangesFilterRemoveActionDTO removeFilterAction, boolean informOtherNodes) {
        LOG.debug("removeChangesFilter removeFilterAction=" + removeFilterAction + ", informOtherNodes=" + informOtherNodes);

        boolean removed = changesFilters.remove(removeFilterAction.getServerUUID(), removeFilterAction.getIndex());

        // Save the changes filters into settings on the master node
        if (removed) {
            if (nodesInfo.isThisNodeTheMasterNode()) {
                writeFiltersSetting(changesFilters);
            }

            if (informOtherNodes) {
                // Broadcast the remove filter message to all other OpenSearch nodes
                try {
                    nodeBroadcaster.postToAllOtherNodes("/_bpc/interplugin/changesfilter/remove", removeFilterAction);

                } catch (Exception ex) {
                    LOG.error("Failed to send a remove changes filter message to all other nodes.", ex);
                }
            }
        }

        return removed;
    }

    /**
     * Processes an add filter action which has been received from an OpenSearch node.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the add filter action
     * @param addFilterActionDTO the received add filter action to be processed by this OpenSearch node
     */
    public void processAddChangesFilterActionDTO(String sendFromOpenSearchNode, ChangesFilterAddActionDTO addFilterActionDTO) {
        LOG.debug("processAddChangesFilterActionDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", addFilterActionDTO=" + addFilterActionDTO);

        addChangesFilter(addFilterActionDTO, false);
    }

    /**
     * Processes an remove all filters action which has been received from an OpenSearch node.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the remove all filters action
     * @param removeAllFilterActionDTO the received remove all filters action to be processed by this OpenSearch node
     */
    public void processRemoveAllChangesFilterActionDTO(String sendFromOpenSearchNode, ChangesFilterRemoveAllActionDTO removeAllFilterActionDTO) {
        LOG.debug("processRemoveAllChangesFilterActionDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", removeAllFilterActionDTO=" + removeAllFilterActionDTO);

        removeAllChangesFiltersOfServerUUID(removeAllFilterActionDTO, false);
    }

    /**
     * Processes an remove filter action which has been received from an OpenSearch node.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the remove filter action
     * @param removeFilterActionDTO the received remove filter action to be processed by this OpenSearch node
     */
    public void processRemoveChangesFilterActionDTO(String sendFromOpenSearchNode, ChangesFilterRemoveActionDTO removeFilterActionDTO) {
        LOG.debug("processRemoveChangesFilterActionDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", removeFilterActionDTO=" + removeFilterActionDTO);

        removeChangesFilter(removeFilterActionDTO, false);
    }
    //endregion

    //region Methods used to handle IndexOperations
    /**
     * Processes an index operation.
     * Will broadcast the index operation with all relevant information to all OpenSearch nodes.
     * @param indexOperation the index operation to process
     */
    public void processIndexOperation(IndexOperationDTO indexOperation) {
        LOG.debug("processIndexOperation indexOperation=" + indexOperation);

        try {
            nodeBroadcaster.postToAllNodes("/_bpc/interplugin/index_operation", indexOperation);

        } catch (Exception ex) {
            LOG.error("Failed to send an IndexOperation to all nodes.", ex);
        }
    }

    /**
     * Sends an index operation to the servers connected to this OpenSearch node.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the index operation
     * @param indexOperation the received index operation to be processed by this OpenSearch node
     */
    public void sendIndexOperationToConnectedServers(String sendFromOpenSearchNode, IndexOperationDTO indexOperation) {
        LOG.debug("sendIndexOperationToConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", indexOperation=" + indexOperation);

        // Send the IndexOperation to the connected servers
        IndexOperationWebsocketMessage indexOperationWebsocketMessage = new IndexOperationWebsocketMessage(indexOperation);
        connections.sendWebsocketMessage(indexOperationWebsocketMessage, null);
    }
    //endregion

    //region Methods used to process websocket messages which do not need to be processed besides of them being relayed to the specified receivers
    /**
     * Processes a received broadcast to all websocket message.
     * Will broadcast the message to all OpenSearch nodes which will send the websocket message to all connected WebSocket sessions (connections).
     * @param websocketId the unique identifier of the WebSocket session (connection) from which this message has been received
     * @param serverUUID the unique identifier of the server which has the connection from which this message has been received
     * @param websocketMessage the received message from the client
     */
    public void processReceivedBroadcastToAllWebsocketMessage(String websocketId, String serverUUID, BroadcastToAllWebsocketMessage websocketMessage) {
        LOG.debug("processReceivedBroadcastToAllWebsocketMessage websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", websocketMessage=" + websocketMessage);

        try {
            nodeBroadcaster.sendWebsocketMessageToAllNodes(websocketId, serverUUID, "/_bpc/interplugin/websocketmessage/broadcast_to_all", websocketMessage);

        } catch (Exception ex) {
            LOG.error("Failed to send a broadcast to all websocket message to all nodes.", ex);
        }
    }

    /**
     * Sends the WebSocket message to all connected servers.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the broadcast message
     * @param broadcastToAllWebsocketMessage the content of the broadcast message
     */
    public void forwardWebsocketMessageToConnectedServers(String sendFromOpenSearchNode, BroadcastToAllWebsocketMessage broadcastToAllWebsocketMessage) {
        LOG.debug("forwardWebsocketMessageToConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", broadcastToAllWebsocketMessage=" + broadcastToAllWebsocketMessage);

        // Send the message to all servers connected to this OpenSearch node
        PlainTextWebsocketMessage websocketMessageToSend = new PlainTextWebsocketMessage(broadcastToAllWebsocketMessage.getMessage());
        connections.sendWebsocketMessage(websocketMessageToSend, null);
    }

    /**
     * Processes a received broadcast to all except sender websocket message.
     * Will broadcast the message to all OpenSearch nodes which will send the websocket message to all connected servers except the sending server.
     * @param websocketId the unique identifier of the WebSocket session (connection) from which this message has been received
     * @param serverUUID the unique identifier of the server which has the connection from which this message has been received
     * @param websocketMessage the received message from the client
     */
    public void processReceivedBroadcastToAllExceptSenderWebsocketMessage(String websocketId, String serverUUID, BroadcastToAllExceptSenderWebsocketMessage websocketMessage) {
        LOG.debug("processReceivedBroadcastToAllExceptSenderWebsocketMessage websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", websocketMessage=" + websocketMessage);

        try {
            nodeBroadcaster.sendWebsocketMessageToAllNodes(websocketId, serverUUID, "/_bpc/interplugin/websocketmessage/broadcast_to_all_except_sender", websocketMessage);

        } catch (Exception ex) {
            LOG.error("Failed to send a broadcast to all except sender websocket message to all nodes.", ex);
        }
    }

    /**
     * Sends the WebSocket message to all connected servers except the sender.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the broadcast message
     * @param broadcastMessage the content of the broadcast message
     * @param senderServerUUID the UUID of the Server which sent the broadcast to all except sender message
     */
    public void forwardWebsocketMessageToConnectedServers(String sendFromOpenSearchNode, BroadcastToAllExceptSenderWebsocketMessage broadcastMessage, String senderServerUUID) {
        LOG.debug("forwardWebsocketMessageToConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", websocketMessage=" + broadcastMessage + ", senderServerUUID=" + senderServerUUID);

        // Send the message to all servers connected to this OpenSearch node, except the sender
        PlainTextWebsocketMessage websocketMessageToSend = new PlainTextWebsocketMessage(broadcastMessage.getMessage());
        connections.sendWebsocketMessage(websocketMessageToSend, Collections.singletonList(senderServerUUID));
    }

    /**
     * Processes a received broadcast to websocket message.
     * Will broadcast the message to all OpenSearch nodes which will send the websocket message to the WebSocket sessions (connections) with the corresponding serverUUIDs.
     * @param websocketId the unique identifier of the WebSocket session (connection) from which this message has been received
     * @param serverUUID the unique identifier of the server which has the connection from which this message has been received
     * @param websocketMessage the received message from the client
     */
    public void processReceivedBroadcastToWebsocketMessage(String websocketId, String serverUUID, BroadcastToWebsocketMessage websocketMessage) {
        LOG.debug("processReceivedBroadcastToWebsocketMessage websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", websocketMessage=" + websocketMessage);

        try {
            nodeBroadcaster.sendWebsocketMessageToAllNodes(websocketId, serverUUID, "/_bpc/interplugin/websocketmessage/broadcast_to", websocketMessage);
        } catch (Exception ex) {
            LOG.error("Failed to send a broadcast to websocket message to all nodes.", ex);
        }
    }

    /**
     * Sends the WebSocket message to the connected servers which are the receivers of the message.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the broadcast message
     * @param websocketMessage the content of the broadcast message
     */
    public void forwardWebsocketMessageToConnectedServers(String sendFromOpenSearchNode, BroadcastToWebsocketMessage websocketMessage) {
        LOG.debug("forwardWebsocketMessageToConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", websocketMessage=" + websocketMessage);

        PlainTextWebsocketMessage websocketMessageToSend = new PlainTextWebsocketMessage(websocketMessage.getMessage());
        connections.sendWebsocketMessageToServerUUIDs(websocketMessageToSend, websocketMessage.getReceivers());
    }
    //endregion

    //region Methods used to handle replication jobs - start/stop/restart/etc. replication jobs
    /**
     * Queues the replication jobs to be processed by the replication job orchestration checker.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the latest jobs
     * @param latestJobs the received latest jobs to be processed by this OpenSearch node
     */
    public void queueAsLatestReplicationJobs(String sendFromOpenSearchNode, ReplicationJobs latestJobs) {
        LOG.debug("queueAsLatestReplicationJobs sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", latestJobs=" + latestJobs);

        if (latestJobs != null) {
            queuedReplicationJobs = latestJobs;
        }
    }

    /**
     * Runnable which checks if there is anything to do for the replication jobs orchestration.
     * Only the master node runs the orchestration, which is triggered by:
     *   - Queued latest replication jobs, which are processed first.
     *   - Changed connections, which lead to a redistribution of the replication jobs after a delay.
     */
    private class ReplicationJobsOrchestrationCheckerRunnable implements Runnable {
        private final Logger LOG = Loggers.getLogger(ReplicationJobsOrchestrationCheckerRunnable.class, "os-bpc-plugin");

        @Override
        public void run() {
            LOG.debug("Running ...");

            // Nothing to do when there is no connection
            if (!connections.hasEntries()) {
                if (!currentReplicationJobs.isEmpty()) {
                    currentReplicationJobs.clear();
                    connectionsLastUpdatedProcessedByChecker = -1;
                    queuedReplicationJobs = null;
                    LOG.debug("Nothing to do ... there are no BPC connections (cleared the replication jobs)");
                } else {
                    LOG.debug("Nothing to do ... there are no BPC connections");
                }

                return;
            }

            // Only the master node will handle the replication jobs orchestration
            boolean thisIsTheMasterNode = nodesInfo.isThisNodeTheMasterNode();
            if (!thisIsTheMasterNode) {
                LOG.debug("Nothing to do ... only the master node runs the replication jobs orchestration");
                return;
            }

            // Only execute an orchestration when there is not already a running orchestration
            if (replicationJobsOrchestrationRunning) {
                LOG.debug("Nothing to do ... an replication jobs orchestration is already running");

            } else {
                // Flag an orchestration as running
                replicationJobsOrchestrationRunning = true;

                try {
                    // Check if latest jobs have been received, process them first when so
                    if (queuedReplicationJobs != null) {
                        ReplicationJobs replicationJobsToProcess = queuedReplicationJobs;
                        queuedReplicationJobs = null;

                        processReplicationJobs(replicationJobsToProcess, thisIsTheMasterNode);

                    } else {
                        // Check if the connections have changed since they were last processed
                        long connectionsLastUpdated = connections.getLastUpdated();
                        if (connectionsLastUpdated == BpcConnections.LAST_UPDATED_NOT_INITIALIZED) {
                            LOG.debug("Nothing to do ... the BPC connections are not initialized yet");
                        } else if (connectionsLastUpdated == connectionsLastUpdatedProcessedByChecker) {
                            LOG.debug("Nothing to do ... the BPC connections are already processed");
                        } else if ((System.currentTimeMillis() - connectionsLastUpdated) >= PROCESS_UPDATED_CONNECTIONS_DELAY_IN_SECONDS * 1000) {
                            // Process the lastly updated connections only after a delay since their last update
                            redistributeReplicationJobsOnChangedConnections(thisIsTheMasterNode);
                            connectionsLastUpdatedProcessedByChecker = connectionsLastUpdated;
                        } else {
                            LOG.debug("Nothing to do ... it is too early to run an replication jobs orchestration");
                        }
                    }
                }
                catch (Throwable t) {
                    LOG.error("Failed to perform the replication jobs orchestration check.", t);

                } finally {
                    // Flag the orchestration as ended
                    replicationJobsOrchestrationRunning = false;
                }
            }
        }

        /**
         * Check if the replication jobs have been equally distributed on changed connections.
         * Will redistribute the jobs when not and broadcast the relevant stop and start messages to all OpenSearch nodes.
         * Will save the currently processed replication jobs as settings.
         * @param thisIsTheMasterNode true when this OpenSearch node is the master node
         */
        private void redistributeReplicationJobsOnChangedConnections(boolean thisIsTheMasterNode) {
            LOG.debug("redistributeReplicationJobsOnChangedConnections thisIsTheMasterNode=" + thisIsTheMasterNode);

            if (!thisIsTheMasterNode) {
                return;
            }

            // Get the UUIDs of the servers which are available for replication
            Set<String> serversAvailable = connections.getServerUUIDsOfServersAvailableForReplication();

            ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(currentReplicationJobs);

            // Update the state of replication jobs of no longer connected servers
            orchestrator.updateStateOfReplicationJobsOfNoLongerConnectedServers(serversAvailable);

            // Skip when the jobs are already distributed equally among the connected servers
            if (orchestrator.areJobsEquallyDistributed(serversAvailable)) {
                return;
            }

            // Stop replication jobs when required
            ReplicationJobActions stopActions = orchestrator.getReplicationJobStopActions(serversAvailable);
            // Send the stop actions to all OpenSearch nodes ...
            try {
                nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/stop_actions", stopActions);

            } catch (Exception ex) {
                LOG.error("Failed to send the replication job stop actions to all nodes.", ex);
            }
            // ... to update the currently processed replication jobs
            currentReplicationJobs.updateWithStopActions(stopActions, null);

            // Start replication jobs when required
            ReplicationJobActions startActions = orchestrator.getReplicationJobStartActions(serversAvailable);
            // Send the start actions to all OpenSearch nodes ...
            try {
                nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/start_actions", startActions);

            } catch (Exception ex) {
                LOG.error("Failed to send the replication job start actions to all nodes.", ex);
            }
            // ... to update the currently processed replication jobs
            currentReplicationJobs.updateWithStartActions(startActions, null);

            // Save the new current replication jobs
            writeReplicationJobsSetting(currentReplicationJobs);
        }

        /**
         * Process the received latest job information.
         * Will broadcast the relevant stop and start messages to all OpenSearch nodes.
         * Will save the currently processed replication jobs as settings.
         * @param latestJobs the new/latest replication jobs to process
         * @param thisIsTheMasterNode true when this OpenSearch node is the master node
         */
        private void processReplicationJobs(ReplicationJobs latestJobs, boolean thisIsTheMasterNode) {
            LOG.debug("processReplicationJobs latestJobs=" + latestJobs + ", thisIsTheMasterNode=" + thisIsTheMasterNode);

            if (!thisIsTheMasterNode) {
                return;
            }

            // Get the UUIDs of the servers which are available for replication
            Set<String> serversAvailable = connections.getServerUUIDsOfServersAvailableForReplication();

            ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(currentReplicationJobs);

            // Update the state of replication jobs of no longer connected servers
            orchestrator.updateStateOfReplicationJobsOfNoLongerConnectedServers(serversAvailable);

            // Stop replication jobs when required
            ReplicationJobActions stopActions = orchestrator.getReplicationJobStopActions(latestJobs, serversAvailable);
            // Send the stop actions to all OpenSearch nodes ...
            try {
                nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/stop_actions", stopActions);

            } catch (Exception ex) {
                LOG.error("Failed to send the replication job stop actions to all nodes.", ex);
            }
            // ... to update the currently processed replication jobs
            currentReplicationJobs.updateWithStopActions(stopActions, latestJobs);

            // Start replication jobs when required
            ReplicationJobActions startActions = orchestrator.getReplicationJobStartActions(latestJobs, serversAvailable);
            // Send the start actions to all OpenSearch nodes ...
            try {
                nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/start_actions", startActions);

            } catch (Exception ex) {
                LOG.error("Failed to send the replication job start actions to all nodes.", ex);
            }
            // ... to update the currently processed replication jobs
            currentReplicationJobs.updateWithStartActions(startActions, latestJobs);

            // Save the new current replication jobs
            writeReplicationJobsSetting(currentReplicationJobs);
        }
    }

    /**
     * Processes the received latest replication jobs.
     * Will broadcast the latest replication jobs to all OpenSearch nodes to process the newly received latest jobs later.
     * @param latestJobs the received latest jobs to be processed by this OpenSearch node
     */
    public void processReceivedReplicationJobs(ReplicationJobs latestJobs) {
        LOG.debug("processReceivedReplicationJobs latestJobs=" + latestJobs);

        // Broadcast the latest replication jobs to all OpenSearch nodes to process the newly received latest jobs later
        try {
            nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs", latestJobs);

        } catch (Exception ex) {
            LOG.error("Failed to send the replication jobs to all nodes.", ex);
        }
    }

    /**
     * Stops the given replication jobs on the connected servers given by the actions.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the stop actions
     * @param stopActions the received stop actions to be processed by the websocket sessions on this OpenSearch node
     */
    public void stopReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobActions stopActions) {
        LOG.debug("stopReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", stopActions=" + stopActions);

        // Stop the replication jobs on the connected servers given by the actions
        for (ReplicationJobAction stopAction : stopActions) {
            ReplicationJobActionWebsocketMessage replicationJobActionWebsocketMessage = new ReplicationJobActionWebsocketMessage(ReplicationJobActionWebsocketMessage.ACTION_STOP_JOB, stopAction.getReplicationJobId(), stopAction.getServerUUID());
            LOG.info("Sending a websocket message to the BPC server with the UUID '" + replicationJobActionWebsocketMessage.getServerUUID() + "' to stop the replication job with the ID '" + replicationJobActionWebsocketMessage.getJobId() + "'.");
            connections.sendWebsocketMessageToServerUUID(replicationJobActionWebsocketMessage, replicationJobActionWebsocketMessage.getServerUUID());
        }
    }

    /**
     * Starts the given replication jobs on the connected servers given by the actions.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the start actions
     * @param startActions the received start actions to be processed by the websocket sessions on this OpenSearch node
     */
    public void startReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobActions startActions) {
        LOG.debug("startReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", startActions=" + startActions);

        // Start the replication jobs on the connected servers given by the actions
        for (ReplicationJobAction startAction : startActions) {
            ReplicationJobActionWebsocketMessage replicationJobActionWebsocketMessage = new ReplicationJobActionWebsocketMessage(ReplicationJobActionWebsocketMessage.ACTION_START_JOB, startAction.getReplicationJobId(), startAction.getServerUUID());
            LOG.info("Sending a websocket message to the BPC server with the UUID '" + replicationJobActionWebsocketMessage.getServerUUID() + "' to start the replication job with the ID '" + replicationJobActionWebsocketMessage.getJobId() + "'.");
            connections.sendWebsocketMessageToServerUUID(replicationJobActionWebsocketMessage, replicationJobActionWebsocketMessage.getServerUUID());
        }
    }

    /**
     * Broadcasts the forced start of a replication job to all OpenSearch nodes.
     * @param forcedStartAction the forced start action with all relevant configuration data
     */
    public void onForcedStartOfReplicationJobAction(ReplicationJobForcedStartActionDTO forcedStartAction) {
        LOG.debug("onForcedStartOfReplicationJobAction forcedStartAction=" + forcedStartAction);

        try {
            nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/job/forced_start", forcedStartAction);

        } catch (Exception ex) {
            LOG.error("Failed to send the forced start of a replication job action to all nodes.", ex);
        }
    }

    /**
     * Forces the start of a replication jobs on a specific server.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the forced start of a replication job action
     * @param forcedStartAction the forced start of a replication job action to be processed by the websocket sessions on this OpenSearch node
     */
    public void forcedStartOfReplicationJobOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobForcedStartActionDTO forcedStartAction) {
        LOG.debug("forcedStartOfReplicationJobOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", forcedStartAction=" + forcedStartAction);

        // Send the ForcedStartOfReplicationJobWebsocketMessage to all connected servers and let the servers do their filtering when the message receives a connected server.
        ForcedStartOfReplicationJobWebsocketMessage forcedStartOfReplicationJobWebsocketMessage = new ForcedStartOfReplicationJobWebsocketMessage(forcedStartAction);
        connections.sendWebsocketMessage(forcedStartOfReplicationJobWebsocketMessage, null);
    }

    /**
     * Broadcasts the restart action of a replication job to all OpenSearch nodes.
     * @param restartAction the restart action with all relevant configuration data
     */
    public void onRestartOfReplicationJobAction(ReplicationJobRestartActionDTO restartAction) {
        LOG.debug("onRestartOfReplicationJobAction restartAction=" + restartAction);

        try {
            nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/job/restart", restartAction);

        } catch (Exception ex) {
            LOG.error("Failed to send the replication job restart action to all nodes.", ex);
        }
    }

    /**
     * Forces the restart of a replication jobs on a specific server.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the restart action
     * @param restartAction the restart action to be processed by the websocket sessions on this OpenSearch node
     */
    public void restartOfReplicationJobOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobRestartActionDTO restartAction) {
        LOG.debug("restartOfReplicationJobOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", restartAction=" + restartAction);

        // Send the RestartOfReplicationJobWebsocketMessage to all connected servers and let the servers do their filtering when the message receives a connected server.
        RestartOfReplicationJobWebsocketMessage restartOfReplicationJobWebsocketMessage = new RestartOfReplicationJobWebsocketMessage(restartAction);
        connections.sendWebsocketMessage(restartOfReplicationJobWebsocketMessage, null);
    }

    /**
     * Broadcasts the refresh lookup joins action of a replication job to all OpenSearch nodes.
     * @param refreshLookupJoinsAction the refresh lookup joins action with all relevant configuration data
     */
    public void onRefreshLookupJoinsOfReplicationJobAction(ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        LOG.debug("onRefreshLookupJoinsOfReplicationJobAction refreshLookupJoinsAction=" + refreshLookupJoinsAction);

        try {
            nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/job/refresh_lookupjoins", refreshLookupJoinsAction);

        } catch (Exception ex) {
            LOG.error("Failed to send the refresh lookup joins of replication job to all nodes.", ex);
        }
    }

    /**
     * Forces the refresh of the lookup joins of a replication jobs on a specific server.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the refresh lookup joins action
     * @param refreshLookupJoinsAction the refresh lookup joins of a replication job action to be processed by the websocket sessions on this OpenSearch node
     */
    public void refreshLookupJoinsOfReplicationJobOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        LOG.debug("refreshLookupJoinsOfReplicationJobOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", refreshLookupJoinsAction=" + refreshLookupJoinsAction);

        // Send the RefreshLookupJoinsOfReplicationJobWebsocketMessage to all connected servers and let the servers do their filtering when the message receives a connected server.
        RefreshLookupJoinsOfReplicationJobWebsocketMessage refreshLookupJoinsOfReplicationJobWebsocketMessage = new RefreshLookupJoinsOfReplicationJobWebsocketMessage(refreshLookupJoinsAction);
        connections.sendWebsocketMessage(refreshLookupJoinsOfReplicationJobWebsocketMessage, null);
    }

    /**
     * Broadcasts the refresh lookup joins action of all replication jobs to all OpenSearch nodes.
     * @param refreshLookupJoinsAction the refresh lookup joins action of all replication jobs with all relevant configuration data
     */
    public void onRefreshLookupJoinsOfAllReplicationJobsAction(ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        LOG.debug("onRefreshLookupJoinsOfAllReplicationJobsAction refreshLookupJoinsAction=" + refreshLookupJoinsAction);

        try {
            nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/refresh_lookupjoins", refreshLookupJoinsAction);

        } catch (Exception ex) {
            LOG.error("Failed to send the refresh lookup joins of all replication jobs to all nodes.", ex);
        }
    }

    /**
     * Forces the refresh of the lookup joins of all replication jobs on a specific server.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the refresh lookup joins action of all replication jobs action
     * @param refreshLookupJoinsAction the refresh lookup joins of all replication jobs action to be processed by the websocket sessions on this OpenSearch node
     */
    public void refreshLookupJoinsOfAllReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        LOG.debug("refreshLookupJoinsOfAllReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", refreshLookupJoinsAction=" + refreshLookupJoinsAction);

        // Send the RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage to all connected servers and let the servers do their filtering when the message receives a connected server.
        RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage refreshLookupJoinsOfAllReplicationJobsWebsocketMessage = new RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(refreshLookupJoinsAction);
        connections.sendWebsocketMessage(refreshLookupJoinsOfAllReplicationJobsWebsocketMessage, null);
    }

    /**
     * Broadcasts the clear lookup join caches action of the replication jobs to all OpenSearch nodes.
     * @param clearLookupJoinCachesAction the clear lookup join caches action with all relevant configuration data
     */
    public void onClearLookupJoinCachesOfReplicationJobsAction(ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction) {
        LOG.debug("onClearLookupJoinCachesOfReplicationJobsAction clearLookupJoinCachesAction=" + clearLookupJoinCachesAction);

        try {
            nodeBroadcaster.postToAllNodes("/_bpc/interplugin/replicationjobs/clear_lookupjoin_caches", clearLookupJoinCachesAction);

        } catch (Exception ex) {
            LOG.error("Failed to send the clear lookup join caches of replication jobs to all nodes.", ex);
        }
    }

    /**
     * Forces the clear lookup join caches action of the replication jobs on a specific server.
     * @param sendFromOpenSearchNode the name of the OpenSearch node which sent the clear lookup join caches action of all replication jobs action
     * @param clearLookupJoinCachesAction the clear lookup join caches of the replication jobs action to be processed by the websocket sessions on this OpenSearch node
     */
    public void clearLookupJoinCachesOfReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction) {
        LOG.debug("clearLookupJoinCachesOfReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", clearLookupJoinCachesAction=" + clearLookupJoinCachesAction);

        // Send the ClearLookupJoinCachesOfReplicationJobsWebsocketMessage to all connected servers and let the servers do their filtering when the message receives a connected server.
        ClearLookupJoinCachesOfReplicationJobsWebsocketMessage clearLookupJoinCachesOfReplicationJobsWebsocketMessage = new ClearLookupJoinCachesOfReplicationJobsWebsocketMessage(clearLookupJoinCachesAction);
        connections.sendWebsocketMessage(clearLookupJoinCachesOfReplicationJobsWebsocketMessage, null);
    }
    //endregion

    //region Methods used for the replication stats of all connected BPC servers
    /**
     * Gets the replication job stats from all servers and returns the combined result.
     * @return the replication job stats differentiated by each connected BPC server
     * @throws Exception thrown on any errors
     */
    public ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobsWithRuntimeStatsFromAllServers() throws Exception {
        LOG.debug("getReplicationJobsWithRuntimeStatsFromAllServers");

        ReplicationJobsWithRuntimeStatsFromAllServersDTO fromAllServers = new ReplicationJobsWithRuntimeStatsFromAllServersDTO();

        for (BpcConnection connection : connections.getAll()) {
            ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
            if (serverStateInfo != null) {
                ReplicationJobsWithRuntimeStatsFromServerDTO fromServer = getReplicationJobsWithRuntimeStatsFromServer(serverStateInfo);
                fromAllServers.add(fromServer);
            }
        }

        return fromAllServers;
    }

    /**
     * Gets the replication job stats from a specific server.
     * @param serverStateInfo the server state info which contains the base URL of the server from which the stats should be collected.
     * @return the replication job stats collected from the connected BPC server described by the given server state info
     * @throws Exception thrown on any errors
     */
    private ReplicationJobsWithRuntimeStatsFromServerDTO getReplicationJobsWithRuntimeStatsFromServer(ServerStateInfoDTO serverStateInfo) throws Exception {
        LOG.debug("getReplicationJobsWithRuntimeStatsFromServer serverStateInfo=" + serverStateInfo);

        // Send the request to the BPC endpoint of the BPC server of the given server state info.
        // The request is performed as a privileged action; a thrown exception is returned as the result and rethrown below.
        Object result = AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                String bpcEndpoint = serverStateInfo.getBpcUrl() + "/cxf/bpc-core/replication/jobs/stats";
                try {
                    try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                        HttpGet httpGet = new HttpGet(bpcEndpoint);
                        httpGet.setHeader("User-Agent", "os-bpc-plugin");
                        httpGet.setHeader("Content-Type", "application/json");
                        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            String responseAsString = EntityUtils.toString(response.getEntity());
                            if (response.getStatusLine().getStatusCode() != 200) {
                                throw new Exception("Failed to GET data from the BPC endpoint '" + bpcEndpoint + "'. Received the response code '" + response.getStatusLine().getStatusCode() + "' and message '" + responseAsString + "'.");
                            } else {
                                Map<String, Object> responseAsMap = JsonUtil.asMap(responseAsString);

                                return new ReplicationJobsWithRuntimeStatsFromServerDTO(responseAsMap);
                            }

                        }
                    }
                } catch (Exception ex) {
                    LOG.error("Failed to get the replication stats from the BPC server endpoint: " + bpcEndpoint, ex);
                    return ex;
                }
            }
        });
        if (result instanceof Exception) {
            throw (Exception)result;
        } else {
            return (ReplicationJobsWithRuntimeStatsFromServerDTO) result;
        }
    }
    //endregion
}
