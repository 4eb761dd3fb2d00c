// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: the play-time listener of one player.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private boolean clientLoaded = true;
    private int ackBlockChangesUpTo = -1;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void ackBlockChangesUpTo(int sequence) {
        ackBlockChangesUpTo = Math.max(ackBlockChangesUpTo, sequence);
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    public void markClientLoaded() {
        clientLoaded = true;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
