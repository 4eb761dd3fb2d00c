/*
 * Makes a furnace minecart whose UUID ColonyCommit has locked ignore server-side damage by
 * returning false from hurtServer before the vanilla body runs.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VehicleEntity.class)
abstract class ColonyVehicleFenceMixin {
	@Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
	private void checkpointFence(ServerLevel level, DamageSource source, float amount,
			CallbackInfoReturnable<Boolean> callback) {
		// The mixin applies to every VehicleEntity, so the instanceof test limits the fence to
		// furnace minecarts. All other vehicles always fall through to vanilla damage handling.
		if ((Object) this instanceof MinecartFurnace cart && ColonyCommit.entityLocked(level, cart.getUUID()))
			callback.setReturnValue(false);
	}
}
