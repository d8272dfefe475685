/*
 * Sends JSON messages over HTTP from this node to the REST endpoints of cluster nodes: to every
 * node, to every node but this one, or as a PUT to this node alone. Node addresses come from a
 * nodes-info request for the HTTP metric, made through the injected client. Each target URL is
 * built from a node's HTTP publish address, with the scheme taken from the security plugin's HTTPS
 * setting. Every request builds a fresh HTTP client, runs inside a privileged block and treats any
 * status other than 200 as a failure. Broadcasts log a failing node and go on to the next one,
 * while the single-node PUT rethrows the failure.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.node.info.NodeInfo;
import org.opensearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.opensearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.opensearch.client.Client;
import org.opensearch.common.component.AbstractLifecycleComponent;
import org.opensearch.common.inject.Inject;
import org.opensearch.common.inject.Provider;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;
import org.opensearch.http.HttpInfo;

public class NodeBroadcaster extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(NodeBroadcaster.class, "os-bpc-plugin");


    /**
     * Set only in doStart, so getInstance returns null until the component has started; doStop and
     * doClose leave it set.
     */
    private static NodeBroadcaster INSTANCE = null;


    private final Settings settings;

    private final Provider<Client> clientProvider;

    /**
     * Supplies the local node name that tags outgoing messages as fromNode and tells this node
     * apart from the others.
     */
    private final NodesInfo nodesInfo;


    @Inject
    public NodeBroadcaster(Settings settings, Provider<Client> clientProvider, NodesInfo nodesInfo) {
        LOG.debug("NodeBroadcaster settings=..., clientProvider=" + clientProvider + ", nodesInfo=" + nodesInfo);
        this.settings = settings;
        this.clientProvider = clientProvider;
        this.nodesInfo = nodesInfo;
    }

    public static NodeBroadcaster getInstance() {
        return INSTANCE;
    }

    @Override
    protected void doStart() {
        INSTANCE = this;
    }

    @Override
    protected void doStop() {

    }

    @Override
    protected void doClose() throws IOException {

    }


    /**
     * clear() drops the default metrics, so only the HTTP metric is requested, which carries the
     * HttpInfo that getURIBuilderForOpenSearchEndpoint reads. get() blocks the calling thread
     * until the cluster answers, and a failed request surfaces as ExecutionException.
     */
    private List<NodeInfo> getAllNodes() throws ExecutionException, InterruptedException {
        LOG.debug("getAllNodes");
        NodesInfoRequest nodesInfoRequest = new NodesInfoRequest().clear().addMetric(NodesInfoRequest.Metric.HTTP.metricName());
        NodesInfoResponse nodeInfos = clientProvider.get().admin().cluster().nodesInfo(nodesInfoRequest).get();
        return nodeInfos.getNodes();
    }

    /**
     * Matches nodes by name, not by id, so any node reporting the local node's name is left out as
     * well.
     */
    private List<NodeInfo> getAllOtherNodes() throws ExecutionException, InterruptedException {
        LOG.debug("getAllOtherNodes");
        List<NodeInfo> result = new ArrayList<>();
        String thisNodeName = nodesInfo.getLocalNodeName();
        for (NodeInfo nodeInfo : getAllNodes()) {
            String nodeName = nodeInfo.getNode().getName();
            if (!nodeName.equals(thisNodeName)) {
                result.add(nodeInfo);
            }
        }
        return result;
    }

    /**
     * Returns null both when no node carries the local name and when the lookup fails; only the
     * failure is logged.
     */
    private NodeInfo getLocalNodeInfo() {
        LOG.debug("getLocalNodeInfo");
        try {
            String thisNodeName = nodesInfo.getLocalNodeName();
            for (NodeInfo nodeInfo : getAllNodes()) {
                String nodeName = nodeInfo.getNode().getName();
                if (nodeName.equals(thisNodeName)) {
                    return nodeInfo;
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to get the local node info.", ex);
        }
        return null;
    }


    /**
     * Reads the security plugin's key; with the default false, URLs use http.
     */
    private boolean isHttpsEnabled() {
        return settings.getAsBoolean("plugins.security.ssl.http.enabled", false);
    }

    private boolean isTrustCertificatesEnabled() {
        return settings.getAsBoolean(BpcPlugin.SETTING_TRUST_CERTIFICATES, false);
    }

    private URIBuilder getURIBuilderForOpenSearchEndpoint(NodeInfo nodeInfo, String path) {
        return new URIBuilder()
                .setScheme(isHttpsEnabled() ? "https" : "http")
                .setHost(nodeInfo.getInfo(HttpInfo.class).getAddress().publishAddress().getAddress())
                .setPort(nodeInfo.getInfo(HttpInfo.class).getAddress().publishAddress().getPort())
                .setPath(path);
    }


    /**
     * Unlike postToNodes, this includes this node and has no guards on empty input. A failure to
     * list the nodes is thrown to the caller, while a failure for a single node is only logged.
     */
    public void sendWebsocketMessageToAllNodes(String websocketId, String serverUUID, String endpoint, WebsocketMessage websocketMessage) throws ExecutionException, InterruptedException {
        LOG.debug("sendWebsocketMessageToAllNodes websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", endpoint=" + endpoint + ", websocketMessage=" + websocketMessage);
        String thisNodeName = nodesInfo.getLocalNodeName();
        for (NodeInfo nodeInfo : getAllNodes()) {
            try {
                URIBuilder uriBuilder = getURIBuilderForOpenSearchEndpoint(nodeInfo, endpoint);
                // Lets the receiving node see which node sent the message; the websocketId and
                // serverUUID parameters travel the same way.
                uriBuilder.setParameter("fromNode", thisNodeName);
                uriBuilder.setParameter("websocketId", websocketId);
                uriBuilder.setParameter("serverUUID", serverUUID);
                postJsonMessage(uriBuilder.build(), websocketMessage.getMessageToSend());
            } catch (Exception ex) {
                LOG.error("Failed to broadcast a websocket message to node: " + nodeInfo.getNode(), ex);
            }
        }
    }

    public void postToAllNodes(String endpoint, OpenSearchPluginDTO dto) throws IOException, ExecutionException, InterruptedException {
        LOG.debug("postToAllNodes endpoint=" + endpoint + ", dto=...");
        postToNodes(getAllNodes(), endpoint, dto);
    }

    public void postToAllOtherNodes(String endpoint, OpenSearchPluginDTO dto) throws IOException, ExecutionException, InterruptedException {
        LOG.debug("postToAllOtherNodes endpoint=" + endpoint + ", dto=...");
        postToNodes(getAllOtherNodes(), endpoint, dto);
    }

    /**
     * Returns silently when there are no nodes, the endpoint is null or empty, or the DTO is null.
     * The DTO is serialized once, before the loop, and the same string goes to every node.
     */
    private void postToNodes(List<NodeInfo> nodeInfos, String endpoint, OpenSearchPluginDTO dto) throws IOException {
        LOG.debug("postToNodes nodeInfos=..., endpoint=" + endpoint + ", dto=...");
        if (nodeInfos == null || nodeInfos.isEmpty()) {
            return;
        }
        if (StringUtil.isNullOrEmpty(endpoint)) {
            return;
        }
        if (dto == null) {
            return;
        }
        String thisNodeName = nodesInfo.getLocalNodeName();
        String jsonMsg = dto.asJsonString();
        for (NodeInfo nodeInfo : nodeInfos) {
            try {
                URIBuilder uriBuilder = getURIBuilderForOpenSearchEndpoint(nodeInfo, endpoint);
                uriBuilder.setParameter("fromNode", thisNodeName);
                postJsonMessage(uriBuilder.build(), jsonMsg);
            } catch (Exception ex) {
                LOG.error("Failed to send the DTO '" + dto.getClass().getSimpleName() + "' to node: " + nodeInfo.getNode(), ex);
            }
        }
    }

    /**
     * The HTTP client setup for the calls to the nodes: timeouts, the basic auth user of the
     * settings, and with HTTPS and trust_certificates set, trust of any certificate.
     */
    private HttpClientBuilder createHttpClientBuilder() {
        // Both default to empty, so unless a username is configured no credentials are set; the
        // password may stay empty.
        String basicAuthUsername = settings.get(BpcPlugin.SETTING_BASICAUTH_USERNAME, "");
        String basicAuthPassword = settings.get(BpcPlugin.SETTING_BASICAUTH_PASSWORD, "");
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // RequestConfig takes milliseconds, so 30 becomes 30000 for connecting, for leasing a
        // connection and for socket reads.
        int timeoutInSeconds = 30;
        RequestConfig customHttpClientConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutInSeconds * 1000)
                .setConnectionRequestTimeout(timeoutInSeconds * 1000)
                .setSocketTimeout(timeoutInSeconds * 1000)
                .build();
        httpClientBuilder.setDefaultRequestConfig(customHttpClientConfig);
        // A username made only of whitespace counts as no username.
        if (basicAuthUsername != null && basicAuthUsername.trim().length() > 0) {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(basicAuthUsername, basicAuthPassword);
            CredentialsProvider provider = new BasicCredentialsProvider();
            provider.setCredentials(AuthScope.ANY, credentials);
            httpClientBuilder.setDefaultCredentialsProvider(provider);
        }
        // Both settings must be true. If building the SSL context fails, the error is logged and
        // the builder is returned with its default SSL setup.
        if (isHttpsEnabled() && isTrustCertificatesEnabled()) {
            try {
                SSLContext sslContext = SSLContextBuilder
                        .create()
                        .loadTrustMaterial(null, new TrustSelfSignedStrategy() {
                            @Override
                            public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                return true;
                            }
                        })
                        .build();
                httpClientBuilder.setSSLContext(sslContext);
                // Hostname checking is turned off as well, so a node reached by its publish IP is
                // accepted whatever name its certificate carries.
                httpClientBuilder.setSSLHostnameVerifier(new NoopHostnameVerifier());
            } catch (Exception e) {
                LOG.error("Failed to initialize the SSL context.", e);
            }
        }
        return httpClientBuilder;
    }

    /**
     * A PrivilegedAction cannot throw checked exceptions, so run returns any exception as its
     * result and this method rethrows it after doPrivileged returns. Any status other than 200,
     * including 201 or 204, becomes an exception whose message holds the response body. Each call
     * builds and closes its own HTTP client.
     */
    private void postJsonMessage(URI uri, String jsonMsg) throws Exception {
        LOG.debug("postJsonMessage uri=" + uri + ", jsonMsg=" + jsonMsg);
        // doPrivileged makes the network access be checked against this code's own permissions
        // rather than those of every caller on the stack.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
                    HttpPost httpPost = new HttpPost(uri);
                    httpPost.setEntity(new StringEntity(jsonMsg, "UTF-8"));
                    httpPost.setHeader("User-Agent", "os-bpc-plugin");
                    httpPost.setHeader("Content-Type", "application/json");
                    try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                        if (httpResponse.getStatusLine().getStatusCode() != 200) {
                            throw new Exception("Failed to POST the message '" + jsonMsg + "' to '" + uri
                                    + "'. Received the response code '" + httpResponse.getStatusLine().getStatusCode()
                                    + "' and message '" + EntityUtils.toString(httpResponse.getEntity()) + "'.");
                        }
                        return httpResponse;
                    }
                } catch (Exception ex) {
                    return ex;
                }
            }
        });
        if (result instanceof Exception) {
            throw (Exception) result;
        }
    }

    /**
     * Targets the node whose name equals the local node name in the nodes-info answer. Each params
     * entry is set with setParameter, which replaces any earlier value under the same name.
     * Failures are rethrown in the same way as in postJsonMessage.
     */
    public void httpPutJsonToLocalNode(String path, Map<String, String> params, String jsonMsg) throws Exception {
        LOG.debug("httpPutJsonToLocalNode path=" + path + ", params=" + params + ", jsonMsg=" + jsonMsg);
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
                    NodeInfo nodeInfo = getLocalNodeInfo();
                    URIBuilder uriBuilder = getURIBuilderForOpenSearchEndpoint(nodeInfo, path);
                    if (params != null) {
                        for (String paramName : params.keySet()) {
                            String paramValue = params.get(paramName);
                            uriBuilder.setParameter(paramName, paramValue);
                        }
                    }
                    URI uri = uriBuilder.build();
                    LOG.debug("httpPutJsonToLocalNode uri = " + uri);
                    HttpPut httpPut = new HttpPut(uri);
                    httpPut.setEntity(new StringEntity(jsonMsg, "UTF-8"));
                    httpPut.setHeader("User-Agent", "os-bpc-plugin");
                    httpPut.setHeader("Content-Type", "application/json");
                    try (CloseableHttpResponse httpResponse = httpClient.execute(httpPut)) {
                        if (httpResponse.getStatusLine().getStatusCode() != 200) {
                            throw new Exception("Failed to HTTP PUT the message '" + jsonMsg + "' to '" + uri
                                    + "'. Received the response code '" + httpResponse.getStatusLine().getStatusCode()
                                    + "' and message '" + EntityUtils.toString(httpResponse.getEntity()) + "'.");
                        }
                        return httpResponse;
                    }
                } catch (Exception ex) {
                    return ex;
                }
            }
        });
        if (result instanceof Exception) {
            throw (Exception) result;
        }
    }


}
