// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRotateHeadPacket: an entity's head rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this.entityId = entity.getId();
        this.yHeadRot = yHeadRot;
    }

    public int getEntityId() {
        return entityId;
    }

    public float getYHeadRot() {
        return yHeadRot * 360.0F / 256.0F;
    }
}
