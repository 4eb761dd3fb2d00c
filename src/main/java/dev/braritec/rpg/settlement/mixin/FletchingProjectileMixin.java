/*
 * Gives every projectile a single-use launch record for fletching. Shoot stores where, when and by
 * whom the shot was fired, deflection clears the record, and forest$takeShot hands it out once.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.settlement.fletching.FletchingService;
import dev.braritec.rpg.settlement.fletching.FletchingShot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
abstract class FletchingProjectileMixin implements FletchingShot {
	@Unique
	private FletchingShot.Launch forest$launch;

	@Inject(method = "shoot", at = @At("TAIL"))
	private void fletchingLaunch(double x, double y, double z, float speed, float uncertainty,
			CallbackInfo callback) {
		Projectile shot = (Projectile) (Object) this;
		// A record is made only for a server player who passes PetService.access at their own
		// position and whose fletching contract is zero or more. Any other shoot call replaces an
		// earlier record with null.
		forest$launch = shot.getOwner() instanceof ServerPlayer player
				&& PetService.access(player, player.blockPosition())
				&& FletchingService.record(player).contract() >= 0
				? new FletchingShot.Launch(shot.position(), player.level().getGameTime(), player.getUUID()) : null;
	}

	// A deflected shot drops its recorded launch.
	@Inject(method = "onDeflection", at = @At("HEAD"))
	private void fletchingDeflected(boolean byPlayer, CallbackInfo callback) {
		forest$launch = null;
	}

	@Override
	public FletchingShot.Launch forest$takeShot() {
		// Clearing on read means a second impact of the same projectile gets null.
		FletchingShot.Launch result = forest$launch;
		forest$launch = null;
		return result;
	}
}
