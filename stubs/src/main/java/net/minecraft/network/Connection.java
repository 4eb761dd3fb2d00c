// Stand-in for Minecraft's net.minecraft.network.Connection: a player's connection; keeps the packets sent on it.
package net.minecraft.network;

import io.netty.channel.ChannelFutureListener;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;
    private Component disconnectReason;

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        send(packet, listener, true);
    }

    /**
     * Only stores the packet in the list and ignores the listener and the flush flag; nothing is
     * written to a netty channel, unlike Minecraft's Connection.
     */
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (connected) {
            synchronized (sent) {
                sent.add(packet);
            }
        }
    }

    public List<Packet<?>> takeSentPackets() {
        synchronized (sent) {
            List<Packet<?>> out = new ArrayList<>(sent);
            sent.clear();
            return out;
        }
    }

    public void disconnect(Component reason) {
        connected = false;
        disconnectReason = reason;
    }

    public void disconnect(DisconnectionDetails details) {
        disconnect(details.reason());
    }

    public boolean isConnected() {
        return connected;
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
