/*
 * Holds an ordered list of ConnectedServerDTO entries, built either from live BpcConnection
 * objects or from a parsed map, and writes them back out as an object with a "servers" array. The
 * map constructor and addAsObject use the same "servers" key, so a map parsed from asJson output
 * gives back entries in the same order. Lookups scan the list from the start and compare node name
 * and server UUID with equals.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ConnectedServersDTO
    implements Iterable<ConnectedServerDTO> {

    private final List<ConnectedServerDTO> servers;

    /**
     * A null set gives an empty list; entries follow the iteration order of the given set.
     */
    public ConnectedServersDTO(Set<BpcConnection> bpcConnections)
        throws IOException {
        servers = new ArrayList<>();
        if (bpcConnections != null) {
            for (BpcConnection bpcConnection : bpcConnections) {
                servers.add(new ConnectedServerDTO(bpcConnection));
            }
        }
    }

    /**
     * The parse is tolerant: a null map, a missing "servers" key, a non-list value or list
     * elements that are not maps are skipped rather than rejected. Malformed input therefore
     * yields fewer entries, possibly none, instead of an exception.
     */
    public ConnectedServersDTO(Map<String, Object> connectedServersData) {
        servers = new ArrayList<>();

        if (connectedServersData != null) {
            if (connectedServersData.containsKey("servers")) {
                Object serversObject = connectedServersData.get("servers");
                if (serversObject instanceof List) {
                    List serversList = (List) serversObject;
                    for (Object serversListObject : serversList) {
                        if (serversListObject instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> serversListObjectAsMap = (Map<String, Object>) serversListObject;
                            servers.add(new ConnectedServerDTO(serversListObjectAsMap));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the builder holding one complete object, ready for the caller to read.
     */
    public XContentBuilder asJson()
        throws IOException {
        XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
        addAsObject(jsonBuilder);
        return jsonBuilder;
    }

    /**
     * Opens and closes its own object around the array, so the caller must be at a position where
     * a value is allowed, such as after a field name or inside an array.
     */
    public void addAsObject(XContentBuilder builder)
        throws IOException {
        builder.startObject();
        builder.startArray("servers");
        for (ConnectedServerDTO server : servers) {
            server.addAsObject(builder);
        }
        builder.endArray();
        builder.endObject();
    }

    public boolean isEmpty() {
        return servers.isEmpty();
    }

    public int size() {
        return servers.size();
    }

    public ConnectedServerDTO get(int index) {
        return servers.get(index);
    }

    /**
     * Returns a copy, so adding or removing items in it does not change this holder; the entries
     * themselves are shared.
     */
    public List<ConnectedServerDTO> getServers() {
        return new ArrayList<>(servers);
    }

    /**
     * Both values must match on the same entry, not on two different ones; a null argument returns
     * false without scanning.
     */
    public boolean isConnectedTo(String nodeName, String serverUUID) {
        if (nodeName == null || serverUUID == null) {
            return false;
        }
        for (ConnectedServerDTO server : servers) {
            if (nodeName.equals(server.getNodeName()) && serverUUID.equals(server.getServerUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null check here guards getConnectedServerByUUID, which calls equals on its argument.
     */
    public boolean isConnectedServerUUID(String serverUUID) {
        return serverUUID != null && getConnectedServerByUUID(serverUUID) != null;
    }

    /**
     * Returns the first entry whose UUID matches, or null when none does; serverUUID must not be
     * null because equals is called on it.
     */
    public ConnectedServerDTO getConnectedServerByUUID(String serverUUID) {
        for (ConnectedServerDTO server : servers) {
            if (serverUUID.equals(server.getServerUUID())) {
                return server;
            }
        }
        return null;
    }

    /**
     * Keeps list order and duplicates; an entry without a UUID contributes a null element.
     */
    public List<String> getUUIDs() {
        List<String> result = new ArrayList<>();
        for (ConnectedServerDTO server : servers) {
            result.add(server.getServerUUID());
        }
        return result;
    }

    @Override
    public Iterator<ConnectedServerDTO> iterator() {
        // The iterator runs over the internal list, so removing through it changes this holder.
        return servers.iterator();
    }

    @Override
    public String toString() {
        return "ConnectedServers{" + "servers=" + servers + '}';
    }
}
