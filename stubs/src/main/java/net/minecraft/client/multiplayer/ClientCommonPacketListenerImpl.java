// Stand-in for Minecraft's ClientCommonPacketListenerImpl: records the packets sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public class ClientCommonPacketListenerImpl implements ClientCommonPacketListener {
    protected final Minecraft minecraft;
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
}
