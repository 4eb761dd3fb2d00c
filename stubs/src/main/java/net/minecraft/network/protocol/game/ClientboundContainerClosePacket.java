// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerClosePacket: closes a container screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Its handle does nothing here; Minecraft's calls the listener.
 */
public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    public ClientboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    @Override
    public String toString() {
        return "ClientboundContainerClosePacket[containerId=" + containerId + "]";
    }
}
