package de.solnotor.bpc.stubs;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageFactory;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for a BPC server, which cannot be had here. It is not the real server: it only plays
 * one towards the plugin. It connects to the plugin's websocket, reports its state info and
 * loaded modules, follows SetAsMasterServer and the StartJob/StopJob messages addressed to it,
 * and serves the replication job stats endpoint that the plugin calls, built from the jobs it was
 * told to run. Every received message is printed on its own line, and every line typed on
 * standard input is sent as a websocket text.
 *
 * <pre>
 * options: --port 9201 --uuid UUID --name NAME --modules id1,id2
 *          --maintenance false --available true
 * </pre>
 */
public class BpcServerStandIn implements WebSocket.Listener, AutoCloseable {

    private final String serverUUID;
    private final String name;
    private final boolean maintenanceModeEnabled;
    private final boolean availableForReplication;
    private final List<String> moduleIds;

    private volatile boolean masterServer = false;
    /** The jobs this server was told to run, by id, with the time each was started. */
    private final Map<String, Instant> runningJobs = new TreeMap<>();
    /** Every received message, for callers that drive the stand-in from code. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> closed = new CompletableFuture<>();
    private final StringBuilder partialText = new StringBuilder();
    private boolean printReceived = false;

    private HttpServer statsServer;
    private WebSocket webSocket;

    public BpcServerStandIn(String serverUUID, String name, boolean maintenanceModeEnabled, boolean availableForReplication, List<String> moduleIds) {
        this.serverUUID = serverUUID;
        this.name = name;
        this.maintenanceModeEnabled = maintenanceModeEnabled;
        this.availableForReplication = availableForReplication;
        this.moduleIds = moduleIds;
    }

    /**
     * Starts the stats endpoint on 127.0.0.1, connects to the plugin's websocket on this machine,
     * and sends the state info and the loaded modules.
     */
    public void connect(int websocketPort) throws Exception {
        statsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statsServer.createContext("/cxf/bpc-core/replication/jobs/stats", this::serveStats);
        statsServer.start();
        webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + websocketPort + "/ws/_bpc"), this).join();
        sendStateInfo();
        List<Map<String, Object>> modules = new ArrayList<>();
        for (String moduleId : moduleIds) {
            modules.add(MapUtil.mapOf("id", moduleId));
        }
        send(new ServerLoadedModulesWebsocketMessage(new LoadedModulesDTO(modules)).getMessageToSend());
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getBpcUrl() {
        return "http://127.0.0.1:" + statsServer.getAddress().getPort();
    }

    /** The received messages, oldest first. */
    public BlockingQueue<String> received() {
        return received;
    }

    public synchronized void send(String text) {
        webSocket.sendText(text, true).join();
    }

    @Override
    public void close() {
        try {
            if (webSocket != null && !webSocket.isOutputClosed()) {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
            }
        } catch (Exception ignored) {
            // the connection is already gone
        }
        if (statsServer != null) {
            statsServer.stop(0);
        }
        closed.complete(null);
    }

    private void sendStateInfo() throws Exception {
        ServerStateInfoDTO stateInfo = new ServerStateInfoDTO(serverUUID, "localhost", "127.0.0.1",
                String.valueOf(statsServer.getAddress().getPort()), null, name, getBpcUrl(),
                maintenanceModeEnabled, availableForReplication, masterServer);
        send(new ServerStateInfoWebsocketMessage(stateInfo).getMessageToSend());
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partialText.append(data);
        if (last) {
            String text = partialText.toString();
            partialText.setLength(0);
            try {
                process(text);
            } catch (Exception ex) {
                System.err.println("Failed to process the message: " + ex);
            }
        }
        webSocket.request(1);
        return null;
    }

    private void process(String text) throws Exception {
        if (printReceived) {
            System.out.println(text);
        }
        WebsocketMessage message = WebsocketMessageFactory.create(text);
        if (message instanceof SetAsMasterServerWebsocketMessage) {
            boolean master = serverUUID.equals(((SetAsMasterServerWebsocketMessage) message).getServerUUID());
            if (master != masterServer) {
                masterServer = master;
                sendStateInfo();
            }
        } else if (message instanceof ReplicationJobActionWebsocketMessage) {
            ReplicationJobActionWebsocketMessage jobAction = (ReplicationJobActionWebsocketMessage) message;
            if (serverUUID.equals(jobAction.getServerUUID())) {
                synchronized (runningJobs) {
                    if (jobAction.isStartJobAction()) {
                        runningJobs.put(jobAction.getJobId(), TimestampUtil.nowInUtc());
                    } else if (jobAction.isStopJobAction()) {
                        runningJobs.remove(jobAction.getJobId());
                    }
                }
            }
        }
        received.add(text);
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> jobs = new ArrayList<>();
        synchronized (runningJobs) {
            for (Map.Entry<String, Instant> job : runningJobs.entrySet()) {
                jobs.add(MapUtil.mapOf("id", job.getKey(), "state", "RUNNING",
                        "startedAt", TimestampUtil.formatAsIsoInstantString(job.getValue())));
            }
        }
        byte[] body = JsonUtil.asJsonString(MapUtil.mapOf("serverUUID", serverUUID, "replicationJobs", jobs))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        closed.complete(null);
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        System.err.println("The websocket failed: " + error);
        closed.complete(null);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new TreeMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        String serverUUID = options.getOrDefault("uuid", UUID.randomUUID().toString());
        BpcServerStandIn server = new BpcServerStandIn(serverUUID,
                options.getOrDefault("name", "bpc-" + serverUUID),
                Boolean.parseBoolean(options.getOrDefault("maintenance", "false")),
                Boolean.parseBoolean(options.getOrDefault("available", "true")),
                StringUtil.explode(options.getOrDefault("modules", ""), ","));
        server.printReceived = true;
        server.connect(Integer.parseInt(options.getOrDefault("port", "9201")));
        System.err.println("Connected as " + serverUUID + ", stats at " + server.getBpcUrl());

        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    server.send(line);
                }
            } catch (Exception ex) {
                System.err.println("Failed to send: " + ex);
            }
            server.close();
        });
        stdin.setDaemon(true);
        stdin.start();

        server.closed.join();
        server.close();
        System.exit(0);
    }
}
