/*
 * After vanilla handles a projectile striking a target block, this takes the launch record of an
 * arrow or spectral arrow owned by a server player. If the record belongs to that same player, it
 * is passed with the hit to FletchingService.hit.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.fletching.FletchingService;
import dev.braritec.rpg.settlement.fletching.FletchingShot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TargetBlock.class)
abstract class FletchingTargetMixin {
	@Inject(method = "onProjectileHit", at = @At("TAIL"))
	private void fletchingImpact(Level level, BlockState state, BlockHitResult hit,
			Projectile shot, CallbackInfo callback) {
		// Other projectiles and non-player owners return before takeShot, so any record they carry
		// stays in place.
		if (!(shot instanceof Arrow) && !(shot instanceof SpectralArrow)
				|| !(shot.getOwner() instanceof ServerPlayer player))
			return;
		FletchingShot.Launch launch = ((FletchingShot) shot).forest$takeShot();
		// The UUID check rejects a record made for a different player than the arrow's current
		// owner. The record is consumed either way.
		if (launch != null && launch.owner().equals(player.getUUID()))
			FletchingService.hit(player, hit, launch.position(), launch.tick());
	}
}
