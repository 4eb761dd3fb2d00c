/*
 * Builds a small fixed stone-and-decoration landmark in at most one chunk per 8x8-chunk cell. It
 * runs only before terrain status and only where LinkedTerrain reports no structures. apply picks
 * the chunk from a seeded hash and finds a floor height. It reads the mod biome there and checks a
 * clear, solid 5x5 footprint. It then lays out a region-specific plan of blocks and writes them
 * straight into the chunk. The return value tells whether anything was built.
 */
package dev.braritec.rpg.worldgen;

import dev.braritec.rpg.industry.linked.LinkedTerrain;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public final class IdentityRegionLandmarks {
	private static String region(ChunkAccess chunk, BlockPos p) {
		// Block coordinates shift right by two into quart coordinates. Biomes from any other
		// namespace, or without a key, give "".
		return chunk.getNoiseBiome(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2).unwrapKey()
				.map(key -> key.identifier().getNamespace().equals("braritec_rpg") ? key.identifier().getPath() : "")
				.orElse("");
	}

	private static BlockState decor(String id) {
		return BuiltInRegistries.BLOCK
				.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", id)).defaultBlockState();
	}

	public static boolean apply(ChunkAccess chunk, WorldGenRegion world) {
		if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN) || LinkedTerrain.hasStructures(chunk))
			return false;
		ChunkPos cp = chunk.getPos();
		// Every chunk in the same 8x8-chunk cell gets the same mixed value, so exactly one chunk
		// per cell can match below.
		long field = ProgressBiomes
				.mix(world.getSeed() ^ Math.floorDiv(cp.x(), 8) * 341873128712L
						^ Math.floorDiv(cp.z(), 8) * 132897987541L ^ 0x4944454e54495459L);
		// Each offset lies in 2..5. If field mod 4 is 1, the chunk's x mod 8 must be 3, and
		// floorMod maps cp.x -5 to 3 as well.
		if (Math.floorMod(cp.x(), 8) != 2 + Math.floorMod(field, 4)
				|| Math.floorMod(cp.z(), 8) != 2 + Math.floorMod(field >>> 8, 4))
			return false;
		int x = cp.getMinBlockX() + 8;
		int z = cp.getMinBlockZ() + 8;
		// The surface is read at the chunk's centre column (local 8, 8).
		int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, 8, 8);
		// In the Nether the heightmap is not used. The scan runs from 96 down to 34 for a solid
		// block with air one and four blocks above it. If none is found, y stays -1 and the bounds
		// check rejects it.
		if (world.getLevel().dimension() == Level.NETHER) {
			y = -1;
			for (int n = 96; n >= 34; n--) {
				BlockPos p = new BlockPos(x, n, z);
				if (chunk.getBlockState(p).isSolid() && chunk.getBlockState(p.above()).isAir()
						&& chunk.getBlockState(p.above(4)).isAir()) {
					y = n;
					break;
				}
			}
		} else {
			// Otherwise y moves down at most three blocks while the block at y is air.
			for (int n = 0; n < 3 && chunk.getBlockState(new BlockPos(x, y, z)).isAir(); y--, n++)
				;
		}
		// Requires at least four blocks below the floor and room for pieces up to y + 6 below the
		// chunk top.
		if (y < chunk.getMinY() + 4 || y + 6 >= chunk.getMaxY())
			return false;
		BlockPos floor = new BlockPos(x, y, z);
		String id = region(chunk, floor);
		BlockState stone;
		BlockState feature;
		// Only these four region paths produce a landmark. Every other biome, including a "" key,
		// stops here.
		switch (id) {
			case "living_thermal_basins" -> {
				stone = Blocks.CALCITE.defaultBlockState();
				feature = decor("living_thermal_channel");
			}
			case "living_suspended_vaults" -> {
				stone = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
				feature = decor("living_suspended_anchor");
			}
			case "living_hollow_horizon_islands" -> {
				stone = Blocks.END_STONE_BRICKS.defaultBlockState();
				feature = decor("living_end_waymark");
			}
			case "living_nacre_coast" -> {
				// The coast variant is skipped when its floor lies below sea level.
				if (y < world.getSeaLevel())
					return false;
				stone = Blocks.CALCITE.defaultBlockState();
				feature = decor("living_port_dock_rail");
			}
			default -> {
				return false;
			}
		}
		// If the decoration block resolved to air, nothing is built.
		if (feature.isAir())
			return false;
		// Every cell of the 5x5 footprint must be solid at floor level, fluid-free above, and air
		// for four blocks up. One failing cell aborts the whole landmark.
		for (int dx = -2; dx <= 2; dx++)
			for (int dz = -2; dz <= 2; dz++) {
				BlockPos p = floor.offset(dx, 0, dz);
				if (!chunk.getBlockState(p).isSolid() || !chunk.getFluidState(p.above()).isEmpty())
					return false;
				for (int h = 1; h <= 4; h++) {
					if (!chunk.getBlockState(p.above(h)).isAir())
						return false;
				}
			}
		// Insertion order fixes the write order, and a later put at the same position would
		// replace an earlier one.
		Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
		// The pillar at x -2 is three tall for vaults, otherwise two. The pillar at x +2 is three
		// tall for the island region, otherwise one. The decoration sits on top of the left
		// pillar.
		int left = id.equals("living_suspended_vaults") ? 3 : 2;
		int right = id.equals("living_hollow_horizon_islands") ? 3 : 1;
		for (int n = 1; n <= left; n++)
			plan.put(floor.offset(-2, n, 0), stone);
		for (int n = 1; n <= right; n++)
			plan.put(floor.offset(2, n, 0), stone);
		plan.put(floor.offset(-2, left + 1, 0), feature);
		if (id.equals("living_nacre_coast"))
			plan.put(floor.offset(2, 2, 0), Blocks.SPRUCE_SLAB.defaultBlockState());
		else if (id.equals("living_thermal_basins")) {
			plan.put(floor.offset(1, 1, 2), feature);
			plan.put(floor.offset(-1, 1, 2), feature);
		} else if (id.equals("living_suspended_vaults")) {
			plan.put(floor.offset(-1, 3, 0), stone);
			plan.put(floor.offset(1, 2, 0), stone);
		} else {
			plan.put(floor.offset(2, right + 1, 0), feature);
			plan.put(floor.offset(-2, 1, 1), Blocks.PURPUR_BLOCK.defaultBlockState());
		}
		if (id.equals("living_nacre_coast"))
			for (int side : new int[] { -1, 1 })
				plan.put(floor.offset(side, 1, 2), Blocks.SPRUCE_SLAB.defaultBlockState());
		else if (id.equals("living_thermal_basins"))
			for (int side : new int[] { -2, 2 })
				plan.put(floor.offset(side, 1, 2), Blocks.CALCITE.defaultBlockState());
		else if (id.equals("living_suspended_vaults"))
			for (int dx = -1; dx <= 1; dx++)
				plan.put(floor.offset(dx, 4, 0), Blocks.POLISHED_BLACKSTONE.defaultBlockState());
		else
			plan.put(floor.offset(0, 1, 2), Blocks.PURPUR_SLAB.defaultBlockState());
		for (var entry : plan.entrySet())
			chunk.setBlockState(entry.getKey(), entry.getValue(), 0);
		// true tells the caller the landmark was written to this chunk.
		return true;
	}

	private IdentityRegionLandmarks() {
	}
}
