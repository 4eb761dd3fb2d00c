/*
 * The target must be within 64 blocks (4096 squared) and inside the world border. Every chunk in
 * the rectangle spanning the mob and the target, padded by follow range plus 16 blocks, must be
 * present. move then asks for a path and starts it only when the path fully reaches the target.
 */
package dev.braritec.rpg.mobai.life;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Path;

/** Navegação permitida só quando os chunks ao redor da rota estão carregados. */
public final class LoadedMobNavigation {
	private LoadedMobNavigation() {}
	public static boolean loaded(Mob mob, BlockPos target) {
		if (!(mob.level() instanceof ServerLevel level) || mob.blockPosition().distSqr(target) > 4096 || !level.getWorldBorder().isWithinBounds(target)) return false;
		int padding = (int) Math.ceil(mob.getAttributeValue(Attributes.FOLLOW_RANGE)) + 16;
		// A follow range above 112 exceeds the 128-block padding limit and always refuses.
		if (padding > 128) return false;
		BlockPos from = mob.blockPosition();
		// An arithmetic shift turns block coordinates into chunk coordinates, flooring negatives
		// (-1 >> 4 is -1). From x 0 to 20 with follow range 16, padding 32 gives chunks -2 through
		// 3.
		int minX = (Math.min(from.getX(), target.getX()) - padding) >> 4, maxX = (Math.max(from.getX(), target.getX()) + padding) >> 4;
		int minZ = (Math.min(from.getZ(), target.getZ()) - padding) >> 4, maxZ = (Math.max(from.getZ(), target.getZ()) + padding) >> 4;
		for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (!level.getChunkSource().hasChunk(x, z)) return false;
		return true;
	}
	public static boolean move(Mob mob, BlockPos target, double speed) { return move(mob, target, speed, 1); }
	/**
	 * moveExact uses a reach of 0, so the path must end at the target block itself; move accepts
	 * ending within 1 block.
	 */
	public static boolean moveExact(Mob mob, BlockPos target, double speed) { return move(mob, target, speed, 0); }
	private static boolean move(Mob mob, BlockPos target, double speed, int reach) {
		if (!loaded(mob, target)) return false;
		Path path = mob.getNavigation().createPath(target, reach);
		// Partial paths that stop short are rejected and no movement starts.
		return path != null && path.canReach() && mob.getNavigation().moveTo(path, speed);
	}
}
