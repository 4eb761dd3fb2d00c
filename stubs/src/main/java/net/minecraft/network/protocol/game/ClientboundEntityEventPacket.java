// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundEntityEventPacket: an event of one entity (an item breaking in a slot, a totem...) told to the clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.getId();
        this.eventId = eventId;
    }

    public int getEntityId() {
        return entityId;
    }

    public byte getEventId() {
        return eventId;
    }
}
