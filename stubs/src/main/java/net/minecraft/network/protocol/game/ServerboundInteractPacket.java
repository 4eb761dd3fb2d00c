// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundInteractPacket: the player uses or attacks an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean usingSecondaryAction;
    /** The hand of a use, null for an attack. */
    private final InteractionHand hand;
    /** Where a use touches the entity. */
    private final Vec3 location;

    private ServerboundInteractPacket(int entityId, boolean usingSecondaryAction, InteractionHand hand, Vec3 location) {
        this.entityId = entityId;
        this.usingSecondaryAction = usingSecondaryAction;
        this.hand = hand;
        this.location = location;
    }

    public static ServerboundInteractPacket createAttackPacket(Entity entity, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity.getId(), usingSecondaryAction, null, null);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction, InteractionHand hand, Vec3 location) {
        return new ServerboundInteractPacket(entity.getId(), usingSecondaryAction, hand, location);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isUsingSecondaryAction() {
        return usingSecondaryAction;
    }

    public boolean isAttack() {
        return hand == null;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Vec3 getLocation() {
        return location;
    }
}
