// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundMoveEntityPacket: a small relative move of an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * This stub has no getter for the entity id or the two rotation bytes, unlike Minecraft's packet,
 * which reads them back.
 */
public class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected final int entityId;
    protected final short xa;
    protected final short ya;
    protected final short za;
    protected final byte yRot;
    protected final byte xRot;
    protected final boolean onGround;
    protected final boolean hasRot;
    protected final boolean hasPos;

    protected ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround, boolean hasRot, boolean hasPos) {
        this.entityId = entityId;
        this.xa = xa;
        this.ya = ya;
        this.za = za;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.hasRot = hasRot;
        this.hasPos = hasPos;
    }

    public short getXa() {
        return xa;
    }

    public short getYa() {
        return ya;
    }

    public short getZa() {
        return za;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean hasRotation() {
        return hasRot;
    }

    public boolean hasPosition() {
        return hasPos;
    }
}
