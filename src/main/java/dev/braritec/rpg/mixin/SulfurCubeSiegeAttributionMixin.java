/*
 * Watches damage dealt to sulfur cubes and, when a hit is of a kind that can ignite one, records
 * the cube, the damage source and the current wall-clock time in SiegeExplosionService. It never
 * cancels or changes the damage; it only observes at the start of hurtServer.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.territory.SiegeExplosionService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.cubemob.SulfurCube;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SulfurCube.class)
abstract class SulfurCubeSiegeAttributionMixin {
	@Inject(method = "hurtServer", at = @At("HEAD"))
	private void braritecRpg$captureSulfurCubeIgniter(
			ServerLevel level,
			DamageSource source,
			float amount,
			CallbackInfoReturnable<Boolean> callback) {
		SulfurCube cube = (SulfurCube) (Object) this;
		// Cubes that cannot explode or are already primed are skipped, so hits after priming are
		// never recorded.
		if (!cube.canExplode() || cube.isPrimed()) {
			return;
		}

		boolean burningArrow = source.getDirectEntity() instanceof AbstractArrow arrow && arrow.isOnFire();
		// Fire damage, explosion damage, or an arrow that is itself burning counts as igniting,
		// while a hit from an unlit arrow is not recorded.
		if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_EXPLOSION) || burningArrow) {
			SiegeExplosionService.recordSulfurCubeIgnition(cube, source, System.currentTimeMillis());
		}
	}
}
