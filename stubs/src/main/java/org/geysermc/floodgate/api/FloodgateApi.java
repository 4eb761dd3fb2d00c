// Stand-in for Floodgate's FloodgateApi: the Bedrock players a host example adds, and the transfers asked for them.
package org.geysermc.floodgate.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();
    private final List<String> transfers = new CopyOnWriteArrayList<>();

    protected FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public void addPlayer(FloodgatePlayer player) {
        players.put(player.getJavaUniqueId(), player);
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid != null && players.containsKey(uuid);
    }

    public FloodgatePlayer getPlayer(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    /**
     * Only records the request in this stub, unlike Floodgate, which tells the Bedrock client to
     * connect to that address and port.
     */
    public boolean transferPlayer(UUID uuid, String address, int port) {
        if (!isFloodgatePlayer(uuid)) return false;
        transfers.add(uuid + " -> " + address + ":" + port);
        return true;
    }

    public List<String> transfers() {
        return List.copyOf(transfers);
    }
}
