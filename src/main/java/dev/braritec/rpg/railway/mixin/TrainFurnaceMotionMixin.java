/*
 * Replaces the furnace minecart's max speed, after the original method has computed it, with
 * whatever RailwayMotion.speedLimit returns for this cart given that original value.
 */
package dev.braritec.rpg.railway.mixin;

import dev.braritec.rpg.railway.RailwayMotion;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecartFurnace.class)
abstract class TrainFurnaceMotionMixin {
	@Inject(method = "getMaxSpeed", at = @At("RETURN"), cancellable = true)
	private void forest$trainTraction(ServerLevel level, CallbackInfoReturnable<Double> cir) {
		cir.setReturnValue(RailwayMotion.speedLimit((MinecartFurnace) (Object) this, cir.getReturnValue()));
	}
}
