/*
 * Hooks a plugin into an OpenSearch node. It declares node and dynamic cluster settings, hands the
 * injector the lifecycle services to run, keeps the node client and cluster service from
 * createComponents, and attaches listeners to each index module. The index listeners pass
 * successful index and delete operations to the Manager singleton as IndexOperationDTO objects,
 * and send index creation and removal to websocket connections as messages. They act only while
 * the Manager reports connections, and document changes also need a ChangesFilter found for the
 * index or its aliases. Each REST handler it returns is wrapped so its work runs on the generic
 * thread pool.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.config.RestGetConfigAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestAddChangesFilterAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestGetChangesFiltersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestRemoveAllChangesFilterAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestRemoveChangesFilterAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filters.RestAddFilterAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filters.RestGetFiltersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filters.RestRemoveFiltersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginBroadcastToAllWebsocketMessageReceivedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginBroadcastToWebsocketMessageReceivedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginChangesFilterAddAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginChangesFilterRemoveAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginChangesFilterRemoveAllAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginConnectionAddedOrUpdatedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginConnectionRemovedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginIndexOperationAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobForcedStartAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobRefreshLookupJoinsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobRestartAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobStartActionsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobStopActionsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobsClearLookupJoinCachesAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobsRefreshLookupJoinsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginReplicationJobsSetAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestClearLookupJoinCachesOfReplicationJobsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestForcedStartOfReplicationJobAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestGetReplicationJobsDetailsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestGetReplicationJobsWithRuntimeStatsFromAllServersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestRefreshLookupJoinsOfAllReplicationJobsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestRefreshLookupJoinsOfReplicationJobAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestRestartOfReplicationJobAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestSetReplicationJobsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.servers.RestGetConnectedMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.servers.RestGetConnectedServersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.servers.RestSetMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.opensearch.action.get.GetResponse;
import org.opensearch.client.Client;
import org.opensearch.client.node.NodeClient;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.component.LifecycleComponent;
import org.opensearch.common.io.stream.NamedWriteableRegistry;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsFilter;
import org.opensearch.common.xcontent.NamedXContentRegistry;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.index.Index;
import org.opensearch.index.IndexModule;
import org.opensearch.index.IndexService;
import org.opensearch.index.IndexSettings;
import org.opensearch.index.engine.Engine;
import org.opensearch.index.shard.IndexEventListener;
import org.opensearch.index.shard.IndexingOperationListener;
import org.opensearch.index.shard.ShardId;
import org.opensearch.indices.cluster.IndicesClusterStateService;
import org.opensearch.plugins.ActionPlugin;
import org.opensearch.plugins.ClusterPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestChannel;
import org.opensearch.rest.RestController;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

public class BpcPlugin extends Plugin implements ActionPlugin, ClusterPlugin {

    private static final Logger LOG = Loggers.getLogger(BpcPlugin.class, "os-bpc-plugin");

    /**
     * Keys of the node-level settings declared in getSettings; the password key is also the one
     * left out of the startup log in the constructor.
     */
    public static final String SETTING_WEBSOCKET_PORT = "os-bpc-plugin.websocket.port";
    /**
     * Port used when the node configuration does not set SETTING_WEBSOCKET_PORT.
     */
    public static final Integer DEFAULT_WEBSOCKET_PORT = 9201;
    public static final String SETTING_BASICAUTH_USERNAME = "os-bpc-plugin.basicauth.username";
    public static final String SETTING_BASICAUTH_PASSWORD = "os-bpc-plugin.basicauth.password";
    public static final String SETTING_TRUST_CERTIFICATES = "os-bpc-plugin.trust_certificates";

    /**
     * Set in createComponents and read by the index listeners in onIndexModule: the client serves
     * the GET in preIndex and the cluster service the alias lookup. Both stay null until
     * createComponents has run.
     */
    private Client client = null;
    private ClusterService clusterService = null;

    public BpcPlugin(Settings settings) {
        // The filter keeps every key except the password setting, so that value does not reach the
        // log, while the username and all other keys are logged.
        LOG.info("Starting the Example BPC Plugin settings=" + settings.filter(key -> !SETTING_BASICAUTH_PASSWORD.equals(key)));
    }

    @Override
    public void close() throws IOException {
        super.close();
        LOG.info("The Example BPC Plugin has been stopped.");
    }

    @Override
    public List<Setting<?>> getSettings() {
        // OpenSearch refuses settings that no plugin declares, so each key must be listed here.
        // The first four are read from the node configuration only. The last four are also
        // Dynamic, so they can be changed at runtime through the cluster settings API, and they
        // default to empty strings.
        return Arrays.asList(Setting.intSetting(SETTING_WEBSOCKET_PORT, DEFAULT_WEBSOCKET_PORT, Setting.Property.NodeScope),
                Setting.simpleString(SETTING_BASICAUTH_USERNAME, "", Setting.Property.NodeScope),
                Setting.simpleString(SETTING_BASICAUTH_PASSWORD, "", Setting.Property.NodeScope),
                Setting.boolSetting(SETTING_TRUST_CERTIFICATES, false, Setting.Property.NodeScope),
                //ClusterSettings
                Setting.simpleString(ClusterSettings.structuredSettingName("masterServer"), "", Setting.Property.Dynamic, Setting.Property.NodeScope),
                Setting.simpleString(ClusterSettings.structuredSettingName("connections"), "", Setting.Property.Dynamic, Setting.Property.NodeScope),
                Setting.simpleString(ClusterSettings.structuredSettingName("filters"), "", Setting.Property.Dynamic, Setting.Property.NodeScope),
                Setting.simpleString(ClusterSettings.structuredSettingName("replicationjobs"), "", Setting.Property.Dynamic, Setting.Property.NodeScope)
                );
    }

    @Override
    public Collection<org.opensearch.common.inject.Module> createGuiceModules() {
        LOG.debug("createGuiceModules");
        // The single module returned here is installed into the node's injector.
        return Collections.singletonList(new BpcPluginModule());
    }

    @Override
    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        LOG.debug("getGuiceServiceClasses");
        // Classes listed here are created by the node's injector and started and stopped with the
        // node's lifecycle.
        Collection<Class<? extends LifecycleComponent>> services = new ArrayList<>();
        services.add(NodesInfo.class);
        services.add(NodeBroadcaster.class);
        services.add(ClusterSettings.class);
        services.add(Manager.class);
        services.add(ClusterSettingsObserver.class);
        return services;
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool, ResourceWatcherService resourceWatcherService, ScriptService scriptService, NamedXContentRegistry xContentRegistry, Environment environment, NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry, IndexNameExpressionResolver indexNameExpressionResolver, Supplier<RepositoriesService> repositoriesServiceSupplier) {
        LOG.debug("createComponents");
        this.client = client;
        this.clusterService = clusterService;
        // The base implementation adds no components of its own; this override exists to capture
        // the client and cluster service.
        return super.createComponents(client, clusterService, threadPool, resourceWatcherService, scriptService, xContentRegistry,
                environment, nodeEnvironment, namedWriteableRegistry, indexNameExpressionResolver, repositoriesServiceSupplier);
    }

    /**
     * Walks the current thread's stack frames and returns true as soon as any frame's method is
     * named applyClusterState, whatever its class; if no frame matches, it returns false. The
     * result tells callers apart only by that method name.
     */
    private boolean uglyWorkaroundForMultipleOnIndexModuleCallsForTheSameIndex() {
        //checks whether we are called while the cluster state is applied
        //we use the stack trace for detection
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stacktrace) {
            String methodName = stackTraceElement.getMethodName();
            if (methodName.equals("applyClusterState")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onIndexModule(IndexModule indexModule) {
        LOG.debug("onIndexModule indexModule=" + indexModule + " (" + indexModule.getIndex().getName() + ")");

        //only register the index event listener when called while the cluster state is applied
        if (uglyWorkaroundForMultipleOnIndexModuleCallsForTheSameIndex()) {
            // Calls of onIndexModule outside applyClusterState get no event listener, so creation
            // and removal messages come only from modules built while the cluster state is
            // applied. The operation listener below is added on every call.
            indexModule.addIndexEventListener(new IndexEventListener() {
                @Override
                public void afterIndexRemoved(Index index, IndexSettings indexSettings, IndicesClusterStateService.AllocatedIndices.IndexRemovalReason reason) {
                    Manager manager = Manager.getInstance();
                    // The message is built only when the Manager has connections; with none,
                    // nothing is created or sent.
                    if (manager.getConnections().hasEntries()) {
                        IndexDeletedWebsocketMessage indexDeletedWebsocketMessage = new IndexDeletedWebsocketMessage(index.getName());
                        manager.getConnections().sendWebsocketMessage(indexDeletedWebsocketMessage, null);
                    }
                }
                @Override
                public void afterIndexCreated(IndexService indexService) {
                    Manager manager = Manager.getInstance();
                    if (manager.getConnections().hasEntries()) {
                        IndexCreatedWebsocketMessage indexCreatedWebsocketMessage = new IndexCreatedWebsocketMessage(indexService.index().getName());
                        manager.getConnections().sendWebsocketMessage(indexCreatedWebsocketMessage, null);
                    }
                }
            });
        }

        indexModule.addIndexOperationListener(new IndexingOperationListener() {
            // Shared by the write threads of all shards of the index. Each entry records whether
            // an operation's new source equals the stored one, and postIndex removes it, whether
            // the operation succeeded or failed. Entries are added only for filters with
            // sendIndexEventsOnlyForModifiedSources set.
            private final Map<Engine.Index, Boolean> identicalSourcesMap = new ConcurrentHashMap<>();

            // Reads the alias names of the index from the current cluster state metadata, which
            // must contain the index. The set serves both for the filter lookup and as the aliases
            // carried in the event.
            private Set<String> getAliasesOfIndex(String indexName) {
                return new HashSet<>(Arrays.asList(clusterService.state().metadata().index(indexName).getAliases().keys().toArray(String.class)));
            }

            @Override
            public Engine.Index preIndex(ShardId shardId, Engine.Index operation) {
                Manager manager = Manager.getInstance();
                if (manager.getConnections().hasEntries()) {
                    String indexName = shardId.getIndexName();
                    Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);

                    // The lookup receives both the index name and its aliases. A null result, or a
                    // filter without the modified-only flag, records no entry and skips the GET
                    // below.
                    ChangesFilter filter = manager.getChangesFilters().getFilter(indexName, aliasesOfIndex);

                    if (filter != null && filter.isSendIndexEventsOnlyForModifiedSources()) {
                        // If the new source cannot be parsed, currentSource stays null and the
                        // comparison below treats it as missing.
                        Map<String, Object> currentSource = null;
                        try {
                            currentSource = JsonUtil.asMap(operation.source());
                        } catch (IOException ex) {
                            LOG.error("Failed to convert the OpenSearch SOURCE as JSON. This should not be possible. Index: " + indexName + ", ID: " + operation.id(), ex);
                        }
                        Map<String, Object> previousSource = null;

                        try {
                            // The stored version is fetched by id through the node client, and
                            // this call blocks until the answer arrives. A missing document yields
                            // a null source, and a failed GET is logged and also leaves
                            // previousSource null.
                            GetResponse getResponse = client.prepareGet(indexName, operation.id()).execute().actionGet();
                            if (getResponse != null) {
                                previousSource = getResponse.getSource();
                            }
                        } catch (Exception ex) {
                            LOG.error("Could not get the current document.", ex);
                        }

                        // Both null counts as identical, exactly one null counts as changed, and
                        // otherwise map equality decides. For example, a first write of {"a":1}
                        // finds no stored document, so identicalSources is false and postIndex
                        // sends an event. Rewriting {"a":1} over a stored {"a":1} gives true, and
                        // no event is sent.
                        boolean identicalSources;
                        if (currentSource == null && previousSource == null) {
                            identicalSources = true;
                        } else if (currentSource != null && previousSource == null) {
                            identicalSources = false;
                        } else if (currentSource == null && previousSource != null) {
                            identicalSources = false;
                        } else {
                            identicalSources = currentSource.equals(previousSource);
                        }

                        identicalSourcesMap.put(operation, identicalSources);
                    }
                }

                return operation;
            }

            // Builds an INDEX event for a successful write and hands it to the Manager when a
            // filter is found for the index or its aliases.
            @Override
            public void postIndex(ShardId shardId, Engine.Index operation, Engine.IndexResult result) {
                // Removing the entry first keeps the map from growing with every indexed document,
                // also when the connections are gone by now or the operation failed.
                Boolean identicalSources = identicalSourcesMap.remove(operation);
                Manager manager = Manager.getInstance();
                // A failed operation, such as a create of an existing document, changed nothing.
                if (result.getResultType() == Engine.Result.Type.SUCCESS && manager.getConnections().hasEntries()) {
                    String indexName = shardId.getIndexName();
                    // Aliases and filter are looked up again here rather than reused from
                    // preIndex, so a filter added or removed between the two calls changes the
                    // outcome.
                    Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);

                    ChangesFilter filter = manager.getChangesFilters().getFilter(indexName, aliasesOfIndex);

                    if (filter != null) {
                        boolean sendChangesEvent;

                        // For a modified-only filter, a missing entry means preIndex recorded
                        // nothing for this operation, for instance because there were no
                        // connections or no such filter at that time. That case sends no event.
                        // Without the flag, every successful write is sent.
                        if (filter.isSendIndexEventsOnlyForModifiedSources()) {
                            if (identicalSources != null) {
                                //send changes event only if source has been changed
                                sendChangesEvent = !identicalSources;
                            } else {
                                sendChangesEvent = false;
                            }
                        } else {
                            sendChangesEvent = true;
                        }

                        if (sendChangesEvent) {
                            // The event carries the version from the result and the written source
                            // parsed as JSON into an unordered map; that map is built only when
                            // the event is sent.
                            IndexOperationDTO indexOperation = new IndexOperationDTO(indexName, aliasesOfIndex, operation.id(),
                                    IndexOperationDTO.Operation.INDEX, result.getVersion(),
                                    XContentHelper.convertToMap(operation.source(), false, XContentType.JSON).v2());
                            manager.processIndexOperation(indexOperation);
                        }
                    }
                }
            }

            // Called when the write throws instead of returning a result. The entry from preIndex
            // is dropped so it does not stay in the shared map.
            @Override
            public void postIndex(ShardId shardId, Engine.Index operation, Exception ex) {
                identicalSourcesMap.remove(operation);
            }

            // Deletes are never compared with the stored document. Every successful delete on an
            // index with a filter is sent, with a null source because there is none to carry.
            @Override
            public void postDelete(ShardId shardId, Engine.Delete delete, Engine.DeleteResult result) {
                Manager manager = Manager.getInstance();
                if (result.getResultType() == Engine.Result.Type.SUCCESS && manager.getConnections().hasEntries()) {
                    String indexName = shardId.getIndexName();
                    Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);

                    ChangesFilter filter = manager.getChangesFilters().getFilter(indexName, aliasesOfIndex);
                    if (filter != null) {
                        IndexOperationDTO indexOperation = new IndexOperationDTO(indexName, aliasesOfIndex,
                                delete.id(), IndexOperationDTO.Operation.DELETE, result.getVersion(), null);
                        manager.processIndexOperation(indexOperation);
                    }
                }
            }
        });
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController, org.opensearch.common.settings.ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter, IndexNameExpressionResolver indexNameExpressionResolver, Supplier<DiscoveryNodes> nodesInCluster) {
        List<RestHandler> result = new ArrayList<>();

        // Only this handler receives the node settings; all the others are built without
        // arguments.
        result.add(new RestGetConfigAction(settings));

        result.add(new RestAddChangesFilterAction());
        result.add(new RestGetChangesFiltersAction());
        result.add(new RestRemoveAllChangesFilterAction());
        result.add(new RestRemoveChangesFilterAction());

        result.add(new RestGetFiltersAction());
        result.add(new RestRemoveFiltersAction());
        result.add(new RestAddFilterAction());

        result.add(new RestGetConnectedServersAction());
        result.add(new RestGetConnectedMasterServerAction());
        result.add(new RestSetMasterServerAction());

        result.add(new InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction());
        result.add(new InterpluginBroadcastToAllWebsocketMessageReceivedAction());
        result.add(new InterpluginBroadcastToWebsocketMessageReceivedAction());
        result.add(new InterpluginChangesFilterAddAction());
        result.add(new InterpluginChangesFilterRemoveAction());
        result.add(new InterpluginChangesFilterRemoveAllAction());
        result.add(new InterpluginConnectionAddedOrUpdatedAction());
        result.add(new InterpluginConnectionRemovedAction());
        result.add(new InterpluginIndexOperationAction());
        result.add(new InterpluginReplicationJobForcedStartAction());
        result.add(new InterpluginReplicationJobRefreshLookupJoinsAction());
        result.add(new InterpluginReplicationJobRestartAction());
        result.add(new InterpluginReplicationJobsClearLookupJoinCachesAction());
        result.add(new InterpluginReplicationJobsRefreshLookupJoinsAction());
        result.add(new InterpluginReplicationJobsSetAction());
        result.add(new InterpluginReplicationJobStartActionsAction());
        result.add(new InterpluginReplicationJobStopActionsAction());

        result.add(new RestClearLookupJoinCachesOfReplicationJobsAction());
        result.add(new RestForcedStartOfReplicationJobAction());
        result.add(new RestGetReplicationJobsDetailsAction());
        result.add(new RestGetReplicationJobsWithRuntimeStatsFromAllServersAction());
        result.add(new RestRefreshLookupJoinsOfAllReplicationJobsAction());
        result.add(new RestRefreshLookupJoinsOfReplicationJobAction());
        result.add(new RestRestartOfReplicationJobAction());
        result.add(new RestSetReplicationJobsAction());

        // The handlers wait for the other nodes, for example while the cluster settings are written
        // or a message is posted to every node. Such a wait must not take place on the network
        // thread that received the request, because the network threads have to carry the answers
        // and requests that are waited for. So each request is handled on a generic thread.
        result.replaceAll(handler -> new RestHandler.Wrapper(handler) {
            // Returns at once after submitting the task, so the response is sent later from the
            // generic thread by the wrapped handler.
            @Override
            public void handleRequest(RestRequest request, RestChannel channel, NodeClient client) {
                client.threadPool().generic().execute(() -> {
                    try {
                        // An exception thrown while the wrapped handler runs is turned into an
                        // error response built from that exception; otherwise nothing would answer
                        // the channel. Only a failure to send that response is logged.
                        super.handleRequest(request, channel, client);
                    } catch (Exception ex) {
                        try {
                            channel.sendResponse(new BytesRestResponse(channel, ex));
                        } catch (IOException ioEx) {
                            LOG.error("Failed to send the error response.", ioEx);
                        }
                    }
                });
            }
        });

        return result;
    }

}
