package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

/**
 * Connected Server class.
 * <br>
 * ConnectedServer Example:
 * <pre>{@code
 * {
 * "nodeName":"node-name",
 * "websocketId":"websocket-session-id",
 * "serverUUID":"server-uuid",
 * "serverHostname":"bpc-host-name",
 * "serverAddress":"bpc-server-address",
 * "serverHttpPort":"80",
 * "serverHttpsPort":"443",
 * "bpcName":"bpc-instance-name",
 * "bpcUrl":"bpc-url",
 * "maintenanceModeEnabled":true,
 * "availableForReplication":true,
 * "masterServer":true,
 * "lastStateUpdate":"1970-01-01T00:00:00.000Z",
 * "loadedModules":[]
 * }
 * }</pre>
 */
public class ConnectedServerDTO {

    /**
     * nodeName, websocketId and loadedModules are final; the server fields are assigned only in
     * the constructors.
     */
    private final String nodeName;
    private final String websocketId;
    private String serverUUID;
    private String serverHostname;
    private String serverAddress;
    private String serverHttpPort;
    private String serverHttpsPort;
    private String bpcName;
    private String bpcUrl;
    private boolean maintenanceModeEnabled;
    private boolean availableForReplication;
    private boolean masterServer;
    private Instant lastStateUpdateInUtc;

    private final LoadedModulesDTO loadedModules;

    /**
     * Creates a new ConnectedServer object.
     *
     * @param bpcConnection connected server information
     */
    public ConnectedServerDTO(BpcConnection bpcConnection) {
        this.nodeName = bpcConnection.getConnectedNode();
        this.websocketId = bpcConnection.getWebsocketId();
        // Before any state info has arrived, the server fields keep Java defaults: strings and
        // lastStateUpdateInUtc stay null and all flags stay false.
        ServerStateInfoDTO serverStateInfo = bpcConnection.getServerStateInfo();
        if (serverStateInfo != null) {
            this.serverUUID = serverStateInfo.getServerUUID();
            this.serverHostname = serverStateInfo.getServerHostname();
            this.serverAddress = serverStateInfo.getServerAddress();
            this.serverHttpPort = serverStateInfo.getServerHttpPort();
            this.serverHttpsPort = serverStateInfo.getServerHttpsPort();
            this.bpcName = serverStateInfo.getBpcName();
            this.bpcUrl = serverStateInfo.getBpcUrl();
            this.maintenanceModeEnabled = serverStateInfo.isMaintenanceModeEnabled();
            this.availableForReplication = serverStateInfo.isAvailableForReplication();
            this.masterServer = serverStateInfo.isMasterServer();
            // The server's own send time, not the time of receipt, becomes the last state update.
            this.lastStateUpdateInUtc = serverStateInfo.getSendedAtInUtc();
        }
        LoadedModulesDTO serverLoadedModules = bpcConnection.getServerLoadedModules();
        // loadedModules is never null, so serialization always writes a loadedModules array, which
        // is empty when nothing was reported.
        loadedModules = serverLoadedModules != null ? serverLoadedModules : new LoadedModulesDTO();
    }

    /**
     * Creates a new ConnectedServer object.
     *
     * @param serverData  server data map
     */
    public ConnectedServerDTO(Map<String, Object> serverData) {
        this.nodeName = MapUtil.getValueAsString(serverData, "nodeName", null);
        this.websocketId = MapUtil.getValueAsString(serverData, "websocketId", null);
        this.serverUUID = MapUtil.getValueAsString(serverData, "serverUUID", null);
        this.serverHostname = MapUtil.getValueAsString(serverData, "serverHostname", null);
        this.serverAddress = MapUtil.getValueAsString(serverData, "serverAddress", null);
        this.serverHttpPort = MapUtil.getValueAsString(serverData, "serverHttpPort", null);
        this.serverHttpsPort = MapUtil.getValueAsString(serverData, "serverHttpsPort", null);
        this.bpcName = MapUtil.getValueAsString(serverData, "bpcName", null);
        this.bpcUrl = MapUtil.getValueAsString(serverData, "bpcUrl", null);
        // Map defaults are maintenance and master false and availableForReplication true, unlike
        // the false the connection constructor leaves when no state info exists.
        this.maintenanceModeEnabled = MapUtil.getValueAsBoolean(serverData, "maintenanceModeEnabled", false);
        this.availableForReplication = MapUtil.getValueAsBoolean(serverData, "availableForReplication", true);
        this.masterServer = MapUtil.getValueAsBoolean(serverData, "masterServer", false);
        // A missing lastStateUpdate is replaced with the current time, so a DTO rebuilt from such
        // a map shows the time it was built.
        this.lastStateUpdateInUtc = MapUtil.getValueAsInstant(serverData, "lastStateUpdate", TimestampUtil.nowInUtc());
        // loaded modules
        List<Map<String, Object>> loadedModulesList = MapUtil.getValueAsList(serverData, "loadedModules", null);
        // Without a loadedModules list, an empty LoadedModulesDTO is used, the same as in the
        // connection constructor.
        if (loadedModulesList != null) {
            this.loadedModules = new LoadedModulesDTO(loadedModulesList);
        } else {
            this.loadedModules = new LoadedModulesDTO();
        }
    }

    /**
     * Returns the connected server as json.
     *
     * @return the connected server as json
     * @throws IOException Exception when reading the data fails
     */
    public XContentBuilder asJson() throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        addAsObject(jsonBuilder);
        return jsonBuilder;
    }

    /**
     * Adds the object to a json builder.
     *
     * @param builder json builder
     * @throws IOException Exception when reading the data fails
     */
    public void addAsObject(XContentBuilder builder) throws IOException {
        // Keys match those the map constructor reads. lastStateUpdate is written as an ISO instant
        // string, e.g. 1970-01-01T00:00:00.000Z.
        builder.startObject();
        builder.field("nodeName", getNodeName());
        builder.field("websocketId", getWebsocketId());
        builder.field("serverUUID", getServerUUID());
        builder.field("serverHostname", getServerHostname());
        builder.field("serverAddress", getServerAddress());
        builder.field("serverHttpPort", getServerHttpPort());
        builder.field("serverHttpsPort", getServerHttpsPort());
        builder.field("bpcName", getBpcName());
        builder.field("bpcUrl", getBpcUrl());
        builder.field("maintenanceModeEnabled", isMaintenanceModeEnabled());
        builder.field("availableForReplication", isAvailableForReplication());
        builder.field("masterServer", isMasterServer());
        builder.field("lastStateUpdate", TimestampUtil.formatAsIsoInstantString(getLastStateUpdateInUtc()));
        if (loadedModules != null) {
            loadedModules.addAsArray("loadedModules", builder);
        }
        builder.endObject();
    }

    /**
     * Returns the node name.
     *
     * @return the node name
     */
    public String getNodeName() {
        return nodeName;
    }

    /**
     * Returns the websocket id.
     *
     * @return the websocket id
     */
    public String getWebsocketId() {
        return websocketId;
    }

    /**
     * Returns the server uuid.
     *
     * @return the server uuid
     */
    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * Returns the server hostname.
     *
     * @return the server hostname
     */
    public String getServerHostname() {
        return serverHostname;
    }

    /**
     * Returns the server address.
     *
     * @return the server address
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Returns the http port of the server.
     *
     * @return the http port of the server
     */
    public String getServerHttpPort() {
        return serverHttpPort;
    }

    /**
     * Returns the https port of the server.
     *
     * @return the https port of the server
     */
    public String getServerHttpsPort() {
        return serverHttpsPort;
    }

    /**
     * Returns the name of the BPC instance.
     *
     * @return the name of the BPC instance
     */
    public String getBpcName() {
        return bpcName;
    }

    /**
     * Returns the BPC Url.
     *
     * @return the BPC Url
     */
    public String getBpcUrl() {
        return bpcUrl;
    }

    /**
     * Returns if the BPC server has maintenance mode enabled.
     *
     * @return <code>true</code> if the BPC server has maintenance mode enabled, otherwise <code>false</code>
     */
    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    /**
     * Returns if the BPC server is available for replication.
     *
     * @return <code>true</code> if the BPC server is available for replication, otherwise <code>false</code>
     */
    public boolean isAvailableForReplication() {
        return availableForReplication;
    }

    /**
     * Returns if the BPC server is the master server.
     *
     * @return <code>true</code> if the BPC server is the master server, otherwise <code>false</code>
     */
    public boolean isMasterServer() {
        return masterServer;
    }

    /**
     * Returns the UTC timestamp of the last update of the status data.
     *
     * @return the UTC timestamp of the last update of the status data
     */
    public Instant getLastStateUpdateInUtc() {
        return lastStateUpdateInUtc;
    }

    /**
     * Returns the last update of the status data as LocalDateTime.
     *
     * @return the last update of the status data as LocalDateTime
     */
    public LocalDateTime getLastStateUpdateInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(lastStateUpdateInUtc);
    }

    /**
     * Returns the loaded modules.
     *
     * @return the loaded modules
     */
    public LoadedModulesDTO getLoadedModules() {
        return loadedModules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectedServerDTO that = (ConnectedServerDTO) o;

        // Identity rests on serverUUID alone: entries for the same server from different nodes or
        // websockets are equal, and a hash set keeps only one of them. serverUUID is null until
        // the server has sent its state info.
        return Objects.equals(serverUUID, that.serverUUID);
    }

    @Override
    public int hashCode() {
        // Hashes only serverUUID, consistent with equals.
        return Objects.hashCode(serverUUID);
    }

    @Override
    public String toString() {
        return "ConnectedServer{" +
                "nodeName='" + nodeName + '\'' +
                ", websocketId='" + websocketId + '\'' +
                ", serverUUID='" + serverUUID + '\'' +
                ", serverHostname='" + serverHostname + '\'' +
                ", serverAddress='" + serverAddress + '\'' +
                ", serverHttpPort='" + serverHttpPort + '\'' +
                ", serverHttpsPort='" + serverHttpsPort + '\'' +
                ", bpcName='" + bpcName + '\'' +
                ", bpcUrl='" + bpcUrl + '\'' +
                ", maintenanceModeEnabled=" + maintenanceModeEnabled +
                ", availableForReplication=" + availableForReplication +
                ", masterServer=" + masterServer +
                ", lastStateUpdateInUtc=" + lastStateUpdateInUtc +
                ", loadedModules=" + loadedModules +
                '}';
    }
}
