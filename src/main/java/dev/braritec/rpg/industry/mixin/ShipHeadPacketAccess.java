/*
 * Mixin accessor that reads the private entityId of a head rotation packet, so ship code can tell
 * which entity the packet targets.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the entity id of a head rotation packet. */
@Mixin(ClientboundRotateHeadPacket.class)
public interface ShipHeadPacketAccess {
    @Accessor("entityId") int forestShipHeadEntityId();
}
