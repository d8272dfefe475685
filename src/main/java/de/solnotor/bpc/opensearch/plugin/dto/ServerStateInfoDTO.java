/*
 * Carries one server's identity, network ports, BPC name and URL, three status flags and a send
 * timestamp, and converts these to and from a string-keyed map. Two constructors take the fields
 * explicitly and differ only in whether the timestamp can be supplied. The third reads each field
 * from a map under the same keys that asMap writes. All fields are final, so an instance does not
 * change once built, and each constructor falls back to the current UTC time when no timestamp is
 * given.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

/**
 * State information of a server, exchangeable as a map.
 */
public class ServerStateInfoDTO {

    private final String serverUUID;
    private final String serverHostname;
    private final String serverAddress;
    private final String serverHttpPort;
    private final String serverHttpsPort;

    private final String bpcName;
    private final String bpcUrl;

    private final boolean maintenanceModeEnabled;
    private final boolean availableForReplication;

    private final boolean masterServer;

    /**
     * Moment the state was sent; it travels under the map key "sendedAt", not under the field
     * name.
     */
    private final Instant sendedAtInUtc;


    /**
     * A null timestamp is replaced by the current UTC instant, so callers can pass null to mean
     * "now".
     */
    public ServerStateInfoDTO(String serverUUID, String serverHostname, String serverAddress, String serverHttpPort, String serverHttpsPort, String bpcName, String bpcUrl, boolean maintenanceModeEnabled, boolean availableForReplication, boolean masterServer, Instant sendedAtInUtc) {
        this.serverUUID = serverUUID;
        this.serverHostname = serverHostname;
        this.serverAddress = serverAddress;
        this.serverHttpPort = serverHttpPort;
        this.serverHttpsPort = serverHttpsPort;
        this.bpcName = bpcName;
        this.bpcUrl = bpcUrl;
        this.maintenanceModeEnabled = maintenanceModeEnabled;
        this.availableForReplication = availableForReplication;
        this.masterServer = masterServer;
        this.sendedAtInUtc = sendedAtInUtc!=null?sendedAtInUtc:TimestampUtil.nowInUtc();
    }

    /**
     * Behaves like the full constructor with the timestamp set to the current UTC instant at
     * construction.
     */
    public ServerStateInfoDTO(String serverUUID, String serverHostname, String serverAddress, String serverHttpPort, String serverHttpsPort, String bpcName, String bpcUrl, boolean maintenanceModeEnabled, boolean availableForReplication, boolean masterServer) {
        this.serverUUID = serverUUID;
        this.serverHostname = serverHostname;
        this.serverAddress = serverAddress;
        this.serverHttpPort = serverHttpPort;
        this.serverHttpsPort = serverHttpsPort;
        this.bpcName = bpcName;
        this.bpcUrl = bpcUrl;
        this.maintenanceModeEnabled = maintenanceModeEnabled;
        this.availableForReplication = availableForReplication;
        this.masterServer = masterServer;
        this.sendedAtInUtc = TimestampUtil.nowInUtc();
    }

    /**
     * A missing key yields null for each string field. For the flags, maintenanceModeEnabled and
     * masterServer default to false while availableForReplication defaults to true, so a message
     * that omits it marks the server as available.
     */
    public ServerStateInfoDTO(Map<String,Object> stateInfoMessage) {
        this.serverUUID = MapUtil.getValueAsString(stateInfoMessage, "serverUUID", null);
        this.serverHostname = MapUtil.getValueAsString(stateInfoMessage, "serverHostname", null);
        this.serverAddress = MapUtil.getValueAsString(stateInfoMessage, "serverAddress", null);
        this.serverHttpPort = MapUtil.getValueAsString(stateInfoMessage, "serverHttpPort", null);
        this.serverHttpsPort = MapUtil.getValueAsString(stateInfoMessage, "serverHttpsPort", null);
        this.bpcName = MapUtil.getValueAsString(stateInfoMessage, "bpcName", null);
        this.bpcUrl = MapUtil.getValueAsString(stateInfoMessage, "bpcUrl", null);
        this.maintenanceModeEnabled = MapUtil.getValueAsBoolean(stateInfoMessage, "maintenanceModeEnabled", false);
        this.availableForReplication = MapUtil.getValueAsBoolean(stateInfoMessage, "availableForReplication", true);
        this.masterServer = MapUtil.getValueAsBoolean(stateInfoMessage, "masterServer", false);
        // The default argument is evaluated before the call, so the current time is computed even
        // when "sendedAt" is present in the map.
        this.sendedAtInUtc = MapUtil.getValueAsInstant(stateInfoMessage,"sendedAt", TimestampUtil.nowInUtc());
    }

    /**
     * The key names match those read by the map constructor; the timestamp is written as an ISO
     * instant string rather than as an Instant.
     */
    public Map<String, Object> asMap() {
        return MapUtil.mapOf(
                "serverUUID",serverUUID,
                "serverHostname",serverHostname,
                "serverAddress",serverAddress,
                "serverHttpPort",serverHttpPort,
                "serverHttpsPort",serverHttpsPort,
                "bpcName",bpcName,
                "bpcUrl",bpcUrl,
                "maintenanceModeEnabled",maintenanceModeEnabled,
                "availableForReplication",availableForReplication,
                "masterServer",masterServer,
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc)
        );
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getServerHttpPort() {
        return serverHttpPort;
    }

    public String getServerHttpsPort() {
        return serverHttpsPort;
    }

    public String getBpcName() {
        return bpcName;
    }

    public String getBpcUrl() {
        return bpcUrl;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public boolean isAvailableForReplication() {
        return availableForReplication;
    }

    public boolean isMasterServer() {
        return masterServer;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    /**
     * Derives the local date-time from the stored UTC instant through TimestampUtil instead of
     * keeping a second field.
     */
    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerStateInfoDTO that = (ServerStateInfoDTO) o;
        // The timestamp takes part in equality, so two snapshots of the same server sent at
        // different moments are unequal.
        return maintenanceModeEnabled == that.maintenanceModeEnabled && availableForReplication == that.availableForReplication && masterServer == that.masterServer && Objects.equals(sendedAtInUtc, that.sendedAtInUtc) && Objects.equals(serverUUID, that.serverUUID) && Objects.equals(serverHostname, that.serverHostname) && Objects.equals(serverAddress, that.serverAddress) && Objects.equals(serverHttpPort, that.serverHttpPort) && Objects.equals(serverHttpsPort, that.serverHttpsPort) && Objects.equals(bpcName, that.bpcName) && Objects.equals(bpcUrl, that.bpcUrl);
    }

    @Override
    public int hashCode() {
        // Hashes only the UUID. This stays consistent with equals because equal objects always
        // share a UUID, though all snapshots of one server fall into the same hash bucket.
        return Objects.hash(serverUUID);
    }

    @Override
    public String toString() {
        return "ServerStateInfoDTO{" +
               "serverUUID='" + serverUUID + '\'' +
               ", serverHostname='" + serverHostname + '\'' +
               ", serverAddress='" + serverAddress + '\'' +
               ", serverHttpPort='" + serverHttpPort + '\'' +
               ", serverHttpsPort='" + serverHttpsPort + '\'' +
               ", bpcName='" + bpcName + '\'' +
               ", bpcUrl='" + bpcUrl + '\'' +
               ", maintenanceModeEnabled=" + maintenanceModeEnabled +
               ", availableForReplication=" + availableForReplication +
               ", masterServer=" + masterServer +
               ", sendedAtInUtc=" + sendedAtInUtc +
               '}';
    }
}
