/*
 * Writes and reads this plugin's transient cluster settings, all namespaced under
 * TRANSIENT_SETTINGS_PREFIX plus a dot. structuredSettingName adds the prefix and
 * extractSettingName strips it, so callers may pass either form. setTransientSetting writes either
 * through an HTTP PUT to the local node, when the node setting xpack.security.enabled is true, or
 * through the cluster admin Client. getTransientSettings reads cluster state metadata and returns
 * the prefix group with unprefixed names. Writes and reads both hold the static
 * CLUSTER_SETTINGS_LOCK, and getInstance stays null until doStart runs.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.opensearch.action.admin.cluster.state.ClusterStateRequest;
import org.opensearch.action.admin.cluster.state.ClusterStateResponse;
import org.opensearch.client.Client;
import org.opensearch.client.Requests;
import org.opensearch.common.component.AbstractLifecycleComponent;
import org.opensearch.common.inject.Inject;
import org.opensearch.common.inject.Provider;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

/**
 * this class sets and reads the transient cluster settings of this plugin
 */
public class ClusterSettings extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(ClusterSettings.class, "os-bpc-plugin");


    // -------------------------------------------------------------------------------------------
    // constants
    // -------------------------------------------------------------------------------------------

    public static String TRANSIENT_SETTINGS_PREFIX = "os-bpc-plugin";


    // -------------------------------------------------------------------------------------------
    // attributes
    // -------------------------------------------------------------------------------------------

    private static ClusterSettings INSTANCE = null;
    /**
     * Node settings given at injection; only the xpack.security.enabled flag is read from them, on
     * every write.
     */
    private final Settings settings;
    /**
     * Resolved with get() on each call instead of once in the constructor, so the Client is looked
     * up only when a request is made.
     */
    private final Provider<Client> clientProvider;

    private static final Object CLUSTER_SETTINGS_LOCK = new Object();


    // -------------------------------------------------------------------------------------------
    // constructors
    // -------------------------------------------------------------------------------------------

    @Inject
    public ClusterSettings(final Settings settings,
                           final Provider<Client> clientProvider) {
        super();
        LOG.debug("ClusterSettings settings=" + settings + ", clientProvider=" + clientProvider);
        this.settings = settings;
        this.clientProvider = clientProvider;
    }

    /**
     * Returns null before doStart has run, so callers must not use it during construction.
     */
    public static ClusterSettings getInstance() {
        return INSTANCE;
    }


    // -------------------------------------------------------------------------------------------
    // plugin lifecycle methods
    // -------------------------------------------------------------------------------------------

    @Override
    protected void doStart() {
        ClusterSettings.INSTANCE = this;
    }

    @Override
    protected void doStop() {
    }

    @Override
    protected void doClose() throws IOException {
    }


    // -------------------------------------------------------------------------------------------
    // set/get cluster settings
    // -------------------------------------------------------------------------------------------

    public static String structuredSettingName(final String name) {
        // Adds the prefix only when it is missing, so it is safe to apply twice: "filters" becomes
        // "os-bpc-plugin.filters", and "os-bpc-plugin.filters" stays unchanged. A null name throws
        // NullPointerException.
        if (name.startsWith(TRANSIENT_SETTINGS_PREFIX + ".")) {
            return name;
        } else {
            return TRANSIENT_SETTINGS_PREFIX + "." + name;
        }
    }

    public static String extractSettingName(final String structuredSettingName) {
        if (structuredSettingName.startsWith(TRANSIENT_SETTINGS_PREFIX + ".")) {
            // Cuts off the prefix and the dot: "os-bpc-plugin.connections" gives "connections".
            // Names without the prefix are returned unchanged.
            return structuredSettingName.substring((TRANSIENT_SETTINGS_PREFIX + ".").length());
        } else {
            return structuredSettingName;
        }
    }

    /**
     * @see org.opensearch.client.ClusterAdminClient#updateSettings(ClusterUpdateSettingsRequest)
     */
    public void setTransientSetting(final String name, final Object value) throws Exception {
        LOG.debug("setTransientSetting name=" + name + ", value=" + value);
        synchronized (CLUSTER_SETTINGS_LOCK) {

            final String structuredSettingName = structuredSettingName(name);

            // Defaults to false when the setting is absent, so the Client path is the normal case.
            @SuppressWarnings("deprecation") boolean xpackSecurityEnabled = settings.getAsBoolean("xpack.security.enabled", false);

            if (xpackSecurityEnabled) {
                // in security mode the settings update goes over the HTTP REST API of the local node

                final String path = "/_cluster/settings";

                final Map<String, String> params = new HashMap<>();
                // Asks the REST API to use dotted flat keys, matching the single dotted field
                // written below.
                params.put("flat_settings", "true");

                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.startObject();
                builder.startObject("transient");
                // The body becomes {"transient":{"os-bpc-plugin.<name>": value}}; the prefixed
                // name is needed because the reader groups settings by that prefix.
                builder.field(structuredSettingName, value);
                builder.endObject();
                builder.endObject();
                final String jsonMsg = JsonUtil.asJsonString(builder);

                Manager.getInstance().getNodeBroadcaster().httpPutJsonToLocalNode(path, params, jsonMsg);

            } else {
                // using the Client interface

                Map<String, Object> settingsMap = new HashMap<>();
                settingsMap.put(structuredSettingName, value);

                ClusterUpdateSettingsRequest settingsUpdateRequest = new ClusterUpdateSettingsRequest();
                settingsUpdateRequest.transientSettings(settingsMap);

                // get() blocks the calling thread, and also any other thread waiting on the lock,
                // until the cluster answers; failures surface as exceptions from the future.
                ClusterUpdateSettingsResponse clusterUpdateSettingsResponse = clientProvider.get().admin().cluster().updateSettings(settingsUpdateRequest).get();

                // An unacknowledged update is only logged at debug level and not thrown, so the
                // caller cannot tell it apart from success.
                if (clusterUpdateSettingsResponse.isAcknowledged()) {
                    LOG.debug("Transient cluster setting '" + structuredSettingName + "' set to '" + value + "'");
                } else {
                    LOG.debug("Failed to set the transient setting '" + structuredSettingName + "' to '" + value + "'");
                }
            }
        }
    }

    public Object getTransientSetting(final String name) throws ExecutionException, InterruptedException {
        LOG.debug("getTransientSetting name=" + name);
        // The name is stripped first because the map returned by getTransientSettings uses
        // unprefixed keys; a missing setting gives null. Each call fetches the cluster state
        // again.
        return this.getTransientSettings().get(extractSettingName(name));
    }

    /**
     * @return a map of all transient settings of this plugin. The returned settings names are not 'structured', means, without the prefix.
     * @see org.opensearch.client.ClusterAdminClient#state(ClusterStateRequest)
     */
    public Map<String, Object> getTransientSettings() throws ExecutionException, InterruptedException {
        LOG.debug("getTransientSettings");

        synchronized (CLUSTER_SETTINGS_LOCK) {
            Map<String, Object> result = new HashMap<>();

            // read the transient settings from the current cluster state
            ClusterStateRequest clusterStateRequest = Requests.clusterStateRequest().metadata(true).customs(false).routingTable(false).nodes(false);
            ClusterStateResponse clusterStateResponse = clientProvider.get().admin().cluster().state(clusterStateRequest).get();
            Settings allTransientSettings = clusterStateResponse.getState().metadata().transientSettings();

            // getAsGroups splits keys at the first dot, so "os-bpc-plugin.filters" appears in this
            // group as "filters". The group is null when no key carries the prefix.
            Settings esBpcPluginSettings = allTransientSettings.getAsGroups().get(TRANSIENT_SETTINGS_PREFIX); // remove prefix
            if (esBpcPluginSettings != null) {
                if (!esBpcPluginSettings.isEmpty()) {
                    for (String name : esBpcPluginSettings.names()) {
                        // Settings.get returns strings, so every value in the result is a String
                        // even though the map type allows any Object.
                        result.put(name, esBpcPluginSettings.get(name));
                    }
                }
            }
            return result;
        }
    }


}
