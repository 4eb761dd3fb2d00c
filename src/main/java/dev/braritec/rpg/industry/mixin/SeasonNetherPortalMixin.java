/*
 * Routes Nether portals inside season dimensions between that season's own overworld and nether,
 * and disables them in the season's end; non-season dimensions keep vanilla. The arrival position
 * is scaled by the dimension ratio, clamped into the target's world border, and then handed to
 * vanilla's shadowed exit-portal search.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.season.SeasonMode;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NetherPortalBlock.class)
abstract class SeasonNetherPortalMixin {
	@Shadow private TeleportTransition getExitPortal(ServerLevel level, Entity entity, BlockPos source, BlockPos target, boolean netherSource, WorldBorder border) { throw new AssertionError(); }
	@Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
	private void forest$destination(ServerLevel level, Entity entity, BlockPos pos, CallbackInfoReturnable<TeleportTransition> ci) {
		SeasonMode mode = SeasonMode.of(level.dimension());
		if (mode == null) return;
		if (level.dimension().equals(mode.world("end"))) {
			ci.setReturnValue(null);
			return;
		}
		// True means the trip goes to the nether: any season world other than its nether sends
		// there, and the nether sends to the season overworld.
		boolean nether = !level.dimension().equals(mode.world("nether"));
		ServerLevel target = level.getServer().getLevel(mode.world(nether ? "nether" : "overworld"));
		// A missing target world cancels the teleport instead of falling back to vanilla
		// dimensions.
		if (target == null) {
			ci.setReturnValue(null);
			return;
		}
		// Between an overworld and a nether the vanilla ratio is 8: an entity at x=800 arrives
		// near x=100, and the reverse trip multiplies by 8.
		double scale = DimensionType.getTeleportationScale(level.dimensionType(), target.dimensionType());
		WorldBorder border = target.getWorldBorder();
		// Only X and Z are scaled; Y is passed unchanged, and clamping keeps the point inside the
		// target world's border.
		BlockPos destination = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
		ci.setReturnValue(this.getExitPortal(target, entity, pos, destination, nether, border));
	}
}
