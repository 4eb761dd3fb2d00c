/*
 * Reads the private entity id of a clientbound move-entity packet, so a movement update can be
 * matched to its entity.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientboundMoveEntityPacket.class)
public interface ShipMovePacketAccess {
    @Accessor("entityId") int forestShipEntityId();
}
