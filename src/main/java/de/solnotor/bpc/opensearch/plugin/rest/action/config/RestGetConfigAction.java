/*
 * Serves GET /_bpc/config, reporting the configured websocket port together with the plugin's name
 * and version. On each request, prepareRequest reloads plugin-descriptor.properties from the
 * classpath and reads the port from the node settings. It then builds a ConfigDTO and renders it
 * as JSON before returning the consumer that sends it.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.config;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestStatus;

import static org.opensearch.rest.RestRequest.Method.GET;

public class RestGetConfigAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetConfigAction.class,"os-bpc-plugin");

    /**
     * Node settings handed in at registration; read on each request for the websocket port.
     */
    private Settings settings;

    public RestGetConfigAction(Settings settings) {
        this.settings = settings;
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(GET, "/_bpc/config")
        );
    }

    @Override
    public String getName() {
        return "get_config_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request="+request+", nodeClient="+nodeClient);

        var props = new Properties();
        // try-with-resources closes the stream after loading, including when load throws.
        try (InputStream stream = this.getClass().getResourceAsStream("/plugin-descriptor.properties")) {
            props.load(stream);
        }

        // The port falls back to BpcPlugin.DEFAULT_WEBSOCKET_PORT when the setting is absent; the
        // name and version come from the descriptor file.
        ConfigDTO config = new ConfigDTO(settings.getAsInt(BpcPlugin.SETTING_WEBSOCKET_PORT, BpcPlugin.DEFAULT_WEBSOCKET_PORT), (String)props.get("name"), (String)props.get("version"));
        // The JSON is built here rather than inside the consumer, so a rendering error surfaces
        // from prepareRequest itself.
        XContentBuilder jsonResponse = config.asJson();

        return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, jsonResponse));
    }
}
