/*
 * Gives every minecart its own RailwayMotion state, exposed through the Carrier interface, and
 * routes both its speed cap and its movement vector through RailwayMotion.
 */
package dev.braritec.rpg.railway.mixin;

import dev.braritec.rpg.railway.RailwayMotion;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractMinecart.class)
abstract class TrainMinecartMotionMixin implements RailwayMotion.Carrier {
	/**
	 * Created with each cart and never shared between carts.
	 */
	@Unique private final RailwayMotion motion = new RailwayMotion();

	@Override public RailwayMotion forest$railwayMotion() { return motion; }

	@Inject(method = "getMaxSpeed", at = @At("RETURN"), cancellable = true)
	private void forest$trainSpeed(ServerLevel level, CallbackInfoReturnable<Double> cir) {
		cir.setReturnValue(RailwayMotion.speedLimit((AbstractMinecart) (Object) this, cir.getReturnValue()));
	}

	/**
	 * Runs at the start of move, so the rest of move uses the vector RailwayMotion.railMovement
	 * returns for this mover type instead of the requested one.
	 */
	@ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
	private Vec3 forest$boundedRailMove(Vec3 requested, MoverType type, Vec3 original) {
		return RailwayMotion.railMovement((AbstractMinecart) (Object) this, type, requested);
	}
}
