// Stand-in for Minecraft's ClientCommonPacketListenerImpl: records the packets sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;

public class ClientCommonPacketListenerImpl implements ClientCommonPacketListener {
    protected final Minecraft minecraft;
    protected final Connection connection = new Connection();
    private final List<Object> sent = new ArrayList<>();

    protected ClientCommonPacketListenerImpl(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public List<Object> sent() {
        return sent;
    }

    public void send(Object packet) {
        sent.add(packet);
    }

    public void handleResourcePackPush(ClientboundResourcePackPushPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, minecraft.packetProcessor());
        send(new ServerboundResourcePackPacket(packet.id(), ServerboundResourcePackPacket.Action.ACCEPTED));
    }
}
