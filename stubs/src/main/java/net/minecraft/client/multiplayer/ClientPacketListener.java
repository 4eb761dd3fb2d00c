// Stand-in for Minecraft's ClientPacketListener: keeps the player list and records commands sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();

    private Connection connection;

    public ClientPacketListener(Minecraft minecraft) {
        super(minecraft);
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void sendCommand(String command) {
        commands.add(command);
    }

    public List<String> commands() {
        return commands;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public void addPlayerInfo(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }
}
