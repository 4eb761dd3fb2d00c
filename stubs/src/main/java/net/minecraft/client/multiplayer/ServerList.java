// Stand-in for Minecraft's ServerList: the saved servers, in order.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;

/**
 * Saves and loads through one static in-memory list, not a file as Minecraft does; add ignores
 * hidden.
 */
public class ServerList {
    private static final List<ServerData> SAVED = new ArrayList<>();
    private final Minecraft minecraft;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void load() {
        servers.clear();
        servers.addAll(SAVED);
    }

    public void save() {
        SAVED.clear();
        SAVED.addAll(servers);
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public ServerData get(String ip) {
        for (ServerData server : servers) {
            if (server.ip.equals(ip)) {
                return server;
            }
        }
        return null;
    }

    public void add(ServerData server, boolean hidden) {
        servers.add(server);
    }

    public void swap(int a, int b) {
        Collections.swap(servers, a, b);
    }

    public int size() {
        return servers.size();
    }
}
