/*
 * Invokes the armor stand's marker setter, so code outside the class can switch a stand into or
 * out of marker mode.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ArmorStand.class) public interface ShipSurfaceStandAccess {
    @Invoker("setMarker") void forestShipMarker(boolean marker);
}
