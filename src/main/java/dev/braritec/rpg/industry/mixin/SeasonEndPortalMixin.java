/*
 * Redirects End portals in season dimensions, while non-season dimensions keep vanilla. In the
 * season's end, no portal leads anywhere, but stepping into the central exit portal after the
 * dragon has been killed awards victory. From any other season world, the portal leads to that
 * season's end, and a platform is built first.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.season.SeasonMode;
import dev.braritec.rpg.industry.season.SeasonService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EndPortalBlock.class)
abstract class SeasonEndPortalMixin {
	@Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
	private void forest$destination(ServerLevel level, Entity entity, BlockPos pos, CallbackInfoReturnable<TeleportTransition> ci) {
		SeasonMode mode = SeasonMode.of(level.dimension());
		if (mode == null) {
			return;
		}
		// Only the season's own end takes this branch; any other world of the same season goes to
		// the else.
		if (level.dimension().equals(mode.world("end")) ) {
			// The 16-block box around the origin limits victory to portal blocks near the centre.
			// The null check on the dragon fight keeps worlds without a fight from failing.
			if (entity instanceof ServerPlayer player
					&& Math.abs(pos.getX()) <= 16 && Math.abs(pos.getZ()) <= 16
					&& level.getBlockState(pos).is(Blocks.END_PORTAL)
					&& level.getDragonFight() != null && level.getDragonFight().hasPreviouslyKilledDragon()) {
				SeasonService.victory(player);
			}
			// A null destination cancels the teleport for every entity, so nothing leaves the
			// season end by portal, whether or not victory was awarded.
			ci.setReturnValue(null);
		} else {
			ServerLevel target = level.getServer().getLevel(mode.world("end"));
			if (target == null) {
				// If the season's end world is not loaded, the portal does nothing instead of
				// falling back to the vanilla End.
				ci.setReturnValue(null);
				return;
			}
			BlockPos spawnPoint = ServerLevel.END_SPAWN_POINT;
			// The platform is created under the spawn point before the transition is returned. The
			// arrival is the bottom centre of the spawn point, lowered by one, with yaw 90 and no
			// velocity.
			EndPlatformFeature.createEndPlatform(target, spawnPoint.below(), true);
			ci.setReturnValue(new TeleportTransition(target, Vec3.atBottomCenterOf(spawnPoint).subtract(0.0, 1.0, 0.0),
					Vec3.ZERO, 90.0F, 0.0F, TeleportTransition.DO_NOTHING));
		}
	}
}
