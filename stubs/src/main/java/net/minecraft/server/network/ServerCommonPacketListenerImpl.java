// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl: the server side of a player's connection; sends go to the Connection.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import io.netty.channel.ChannelFutureListener;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;

public class ServerCommonPacketListenerImpl implements net.minecraft.network.protocol.common.ServerCommonPacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final GameProfile profile;
    private final int latency;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.profile = cookie.gameProfile();
        this.latency = cookie.latency();
    }

    protected GameProfile playerProfile() {
        return profile;
    }

    public GameProfile getOwner() {
        return profile;
    }

    public int latency() {
        // Fixed at the cookie's value; Minecraft updates it from keep-alive replies.
        return latency;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        connection.send(packet, listener);
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        // The listener hears of a closed connection once, as the connection's own disconnection handling tells it once.
        boolean open = connection.isConnected();
        connection.send(new ClientboundDisconnectPacket(details.reason()));
        // Closes straight after queuing the packet; Minecraft closes once it is sent.
        connection.disconnect(details);
        if (open) onDisconnect(details);
    }

    /**
     * Empty; Minecraft's halts a singleplayer server whose owner leaves.
     */
    public void onDisconnect(DisconnectionDetails details) {
    }
}
