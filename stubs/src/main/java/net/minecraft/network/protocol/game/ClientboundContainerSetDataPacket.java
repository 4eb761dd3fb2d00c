// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket: one data value of a container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Handling it does nothing here, unlike Minecraft, which calls the listener.
 */
public class ClientboundContainerSetDataPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int id;
    private final int value;

    public ClientboundContainerSetDataPacket(int containerId, int id, int value) {
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return value;
    }
}
