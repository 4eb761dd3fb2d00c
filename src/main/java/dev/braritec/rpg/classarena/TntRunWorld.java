/*
 * Describes and rebuilds a circular, multi-floor TNT-run arena in its own dimension. reset removes
 * non-player entities and rewrites the whole arena box. remove erases one floor block together
 * with the TNT below it, and intact checks that a floor cell still has both. All three share the
 * tile and floor geometry.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.official.OfficialLobbyBuilder;
import dev.braritec.rpg.official.OfficialLobbyLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TntRunWorld {
	public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
			Identifier.parse("braritec_rpg:official_tntrun"));
	public static final int RADIUS = 14;
	public static final int TOP = 96;
	public static final int BOTTOM = 72;
	public static final int STEP = 8;
	public static final String VERSION = "tntrun-classic-1";

	private TntRunWorld() {
	}

	public static boolean managed(Level level) {
		return level != null && LEVEL.equals(level.dimension());
	}

	/**
	 * Cells within RADIUS of the origin, since 196 is 14 squared; (10,10) gives 200 and is
	 * outside.
	 */
	public static boolean tile(int x, int z) {
		return x * x + z * z <= 196;
	}

	/**
	 * Floors lie every STEP blocks down from TOP, at y 96, 88, 80 and 72.
	 */
	public static boolean floor(int y) {
		return y >= BOTTOM && y <= TOP && (TOP - y) % STEP == 0;
	}

	/**
	 * Spreads players evenly on a circle of radius 10, one block above the top floor; index 0 of 4
	 * lands at (10.5, 97, 0.5). count must be nonzero.
	 */
	public static Vec3 start(int index, int count) {
		double angle = Math.TAU * index / count;
		return new Vec3(.5 + 10 * Math.cos(angle), TOP + 1, .5 + 10 * Math.sin(angle));
	}

	public static void reset(ServerLevel level) {
		for (Entity e : level.getEntities((Entity) null, new AABB(-20, 0, -20, 20, TOP + 20, 20),
				v -> !(v instanceof ServerPlayer)))
			e.discard();
		// Each floor is sand/gravel over a TNT layer, inside a tinted-glass ring.
		for (BlockPos pos : BlockPos.betweenClosed(-15, BOTTOM - 3, -15, 15, TOP + 5, 15)) {
			int x = pos.getX(), z = pos.getZ(), y = pos.getY();
			// Every other cell in the box defaults to air, which clears leftovers; x + z & 1
			// parses as (x + z) & 1, so sand and gravel alternate in a checkerboard.
			Block block = Blocks.AIR;
			if (tile(x, z)) {
				if (floor(y))
					block = (x + z & 1) == 0 ? Blocks.SAND : Blocks.GRAVEL;
				else if (floor(y + 1))
					block = Blocks.TNT;
			} else if (x * x + z * z <= 225)
				block = Blocks.TINTED_GLASS;
			// Writes only blocks that differ, with UPDATE_CLIENTS, so repeating a reset on an intact arena
			// changes nothing.
			if (!level.getBlockState(pos).is(block))
				level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	public static void remove(ServerLevel level, BlockPos pos) {
		// Anything that is not a floor tile is ignored, so only arena floor cells and the TNT
		// beneath them are ever cleared.
		if (!floor(pos.getY()) || !tile(pos.getX(), pos.getZ()))
			return;
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
		level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
	}

	public static boolean intact(ServerLevel level, BlockPos p) {
		return floor(p.getY()) && tile(p.getX(), p.getZ())
				&& (level.getBlockState(p).is(Blocks.SAND) || level.getBlockState(p).is(Blocks.GRAVEL))
				&& level.getBlockState(p.below()).is(Blocks.TNT);
	}

	public static void pedestal(ServerLevel lobby) {
		OfficialLobbyBuilder.pedestal(lobby, OfficialLobbyLayout.TNTRUN, Blocks.TNT);
	}
}
