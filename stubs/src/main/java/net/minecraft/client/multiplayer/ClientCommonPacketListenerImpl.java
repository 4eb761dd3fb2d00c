// Stand-in for Minecraft's ClientCommonPacketListenerImpl: the client side of a connection; what it sends goes to its Connection.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;

public class ClientCommonPacketListenerImpl implements ClientCommonPacketListener {
    protected final Minecraft minecraft;
    protected final Connection connection;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft) {
        this(minecraft, new Connection());
    }

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void handleResourcePackPush(ClientboundResourcePackPushPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, minecraft.packetProcessor());
        // This answers ACCEPTED at once and fetches nothing, while Minecraft's client hands the
        // pack to its download manager, which sends its own status replies.
        send(new ServerboundResourcePackPacket(packet.id(), ServerboundResourcePackPacket.Action.ACCEPTED));
    }
}
