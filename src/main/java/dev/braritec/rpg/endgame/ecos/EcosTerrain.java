/*
 * Reshapes, re-biomes and decorates chunks in the outer End while their status is still before
 * TERRAIN. apply is the single entry point. It checks dimension, status and position, then calls
 * sculpt only for chunks without structures. Next it rewrites the biome of each 4x4 column and
 * finally calls decorate, which works from the new biomes. Heightmaps are re-primed after each
 * step that changes blocks, because each later step reads surface heights through them. All
 * variation comes from the world seed and block coordinates, so a given seed always shapes a given
 * chunk the same way.
 */
package dev.braritec.rpg.endgame.ecos;

import dev.braritec.rpg.endgame.EndEcosystem;
import dev.braritec.rpg.industry.linked.LinkedTerrain;
import dev.braritec.rpg.worldgen.LandscapeRhythm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** Sculpts, re-biomes and decorates outer End chunks with the ecosystem biomes. */
public final class EcosTerrain {
	public static ChunkAccess apply(ChunkAccess chunk, WorldGenRegion level) {
		// Chunks outside the End, chunks already at or past TERRAIN, and chunks not in the outer
		// End are returned untouched; otherwise the same instance is edited in place and returned.
		if (level.getLevel().dimension() != Level.END
				|| chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)
				|| !EndEcosystem.isOuterEnd(chunk.getPos())) return chunk;
		long seed = level.getSeed();
		ChunkPos cp = chunk.getPos();
		// Chunks that already hold structures keep all their blocks and only get new biomes, so
		// sculpting and decoration never run under a structure.
		boolean natural = !LinkedTerrain.hasStructures(chunk);
		if (natural) sculpt(chunk, seed);
		Map<Long, Holder<Biome>> columns = new HashMap<>();
		// Loops in quart coordinates (block >> 2), four per axis: a chunk at x 1 spans blocks
		// 16..31, so quarts 4..7.
		for (int x = cp.getMinBlockX() >> 2; x <= cp.getMaxBlockX() >> 2; x++) {
			for (int z = cp.getMinBlockZ() >> 2; z <= cp.getMaxBlockZ() >> 2; z++) {
				// The existing biome is sampled once per column at quart y 16 (block y 64) and
				// stands for the whole column.
				Holder<Biome> old = chunk.getNoiseBiome(x, 16, z), selected = old;
				int bx = x * 4, bz = z * 4;
				// The old biome is kept for linked_ and progress_ biomes, for spots the catalog
				// does not enrich, and where the generation surface at the column's first block is
				// at or below 40. bx & 15 turns that block coordinate into the chunk-local one the
				// heightmap needs.
				if (old.unwrapKey().map(k -> k.identifier().getPath().startsWith("linked_") || k.identifier().getPath().startsWith("progress_")).orElse(false)
						|| !EcosCatalog.enriched(seed, bx, bz)
						|| chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, bx & 15, bz & 15) <= 40) {
				} else {
					ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME,
							EcosCatalog.id(EcosCatalog.biome(seed, bx, bz).id));
					// lookupOrThrow and getOrThrow throw if the catalog names a biome that is not
					// in the registry.
					selected = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(key);
				}
				// Keyed by packed quart x and z, so the resolver below finds the column from its
				// own quart arguments.
				columns.put(ChunkPos.pack(x, z), selected);
			}
		}
		// The resolver ignores y, so every height in a column gets the one chosen biome.
		chunk.fillBiomesFromNoise((x, y, z) -> columns.get(ChunkPos.pack(x, z)));
		if (natural) {
			// decorate reads WORLD_SURFACE, so heightmaps are primed first, then primed again so
			// they include the plants and pillars it places.
			Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
			decorate(chunk, seed);
			Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
		}
		chunk.markUnsaved();
		return chunk;
	}

	private static void decorate(ChunkAccess chunk, long seed) {
		ChunkPos p = chunk.getPos();
		// Local columns 1..14 leave a one-block margin; further x checks below keep the arch and
		// crossbar offsets inside the chunk too.
		for (int x = 1; x < 15; x++) for (int z = 1; z < 15; z++) {
			BlockPos ground = new BlockPos(p.getMinBlockX() + x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), p.getMinBlockZ() + z);
			String actual = chunk.getNoiseBiome(ground.getX() >> 2, ground.getY() >> 2, ground.getZ() >> 2).unwrapKey().map(k -> k.identifier().getPath()).orElse("");
			// Only columns whose own biome at the ground is an ecos_ one and whose top block is
			// still end stone are decorated.
			if (!actual.startsWith("ecos_") || !chunk.getBlockState(ground).is(Blocks.END_STONE)) continue;
			EcosCatalog.Biome b = EcosCatalog.biome(seed, ground.getX(), ground.getZ());
			// The ChunkPos here is built from block coordinates, so this seed varies per column
			// rather than per chunk; it drives the plant chance and pillar height.
			long v = EndEcosystem.siteSeed(seed, new ChunkPos(ground.getX(), ground.getZ()));
			if (LandscapeRhythm.density(seed, ground.getX(), ground.getZ()) > .10) chunk.setBlockState(ground, EcosCatalog.block(b.ground).defaultBlockState(), 0);
			// A plant appears on about one column in 19 (v mod 19 equal to 0), only in moderately
			// dense, non-passage spots with air above. Because it is placed before the pillar
			// check, a column with a plant fails the room test and gets no pillar.
			if (Math.floorMod(v, 19) == 0 && LandscapeRhythm.density(seed, ground.getX(), ground.getZ()) > .05 && !LandscapeRhythm.passage(seed, ground.getX(), ground.getZ()) && chunk.getBlockState(ground.above()).isAir()) {
				chunk.setBlockState(ground.above(), EcosCatalog.block(b.plant).defaultBlockState().setValue(EcosBlock.PULSE, 2), 0);
			}
			// Landmark pillars, kept off passages and molting plains.
			if (!LandscapeRhythm.landmark(seed, ground.getX(), ground.getZ()) || LandscapeRhythm.passage(seed, ground.getX(), ground.getZ()) || b == EcosCatalog.Biome.MOLTING_PLAINS) continue;
			// Base height by biome; bit 13 of v then adds 0 or 1, so carapace reefs get 3 or 4
			// blocks.
			int h = switch (b) {
				case PALE_GARDENS, ASH_GARDENS, MIST_BASINS -> 2; case CARAPACE_REEFS -> 3; case INVERTED_CHORUS -> 4;
				case ECHO_GROTTOES, SINGING_DUNES -> 3; default -> 5;
			};
			h += Math.floorMod(v >>> 13, 2);
			boolean room = true;
			// The pillar is placed only when all h blocks above the ground are air.
			for (int y = 1; y <= h; y++) room &= chunk.getBlockState(ground.above(y)).isAir();
			if (!room) continue;
			String material = switch (b) { case PALE_GARDENS -> "pale_shellstone"; case ASH_GARDENS -> "ash_bark"; case MIST_BASINS -> "pale_shellstone"; case CARAPACE_REEFS -> "shell_chitin"; case INVERTED_CHORUS -> "chorus_bark"; case HEARTBEAT_FRONTIERS -> "pulse_stone"; default -> b.family == 1 ? "echo_crystal" : "veined_obsidian"; };
			for (int y = 1; y <= h; y++) chunk.setBlockState(ground.above(y), EcosCatalog.block(material).defaultBlockState(), 0);
			// The arch runs along +x: a three-block lintel at the pillar top and a second leg
			// three blocks over, reaching down to just above ground. x at most 10 keeps dx 3
			// within local 13, and the arch is built only if every cell is free.
			if (b == EcosCatalog.Biome.CARAPACE_REEFS && x >= 3 && x <= 10) {
				boolean arch = true;
				for (int dx = 1; dx <= 3; dx++) arch &= chunk.getBlockState(ground.offset(dx, h, 0)).isAir();
				for (int dy = 1; dy < h; dy++) arch &= chunk.getBlockState(ground.offset(3, dy, 0)).isAir();
				if (arch) {
					for (int dx = 1; dx <= 3; dx++) chunk.setBlockState(ground.offset(dx, h, 0), EcosCatalog.block("shell_chitin").defaultBlockState(), 0);
					for (int dy = 1; dy < h; dy++) chunk.setBlockState(ground.offset(3, dy, 0), EcosCatalog.block("shell_chitin").defaultBlockState(), 0);
				}
			}
			// A five-wide crossbar at the pillar top with chorus hanging under both ends; x 3..12
			// keeps dx -2..2 inside local 1..14. Unlike the arch, each cell is filled only if it
			// is air, with no all-or-nothing check.
			if (b == EcosCatalog.Biome.INVERTED_CHORUS && x > 2 && x < 13) {
				for (int dx = -2; dx <= 2; dx++) if (chunk.getBlockState(ground.offset(dx, h, 0)).isAir()) chunk.setBlockState(ground.offset(dx, h, 0), EcosCatalog.block("chorus_bark").defaultBlockState(), 0);
				for (int dx : new int[]{-2, 2}) if (chunk.getBlockState(ground.offset(dx, h - 1, 0)).isAir()) chunk.setBlockState(ground.offset(dx, h - 1, 0), EcosCatalog.block("hanging_chorus").defaultBlockState().setValue(EcosBlock.PULSE, 2), 0);
			}
		}
	}

	/** Low-amplitude curved sculpture for each biome silhouette. */
	private static void sculpt(ChunkAccess chunk, long seed) {
		// changed makes heightmaps re-prime only when a block moved; apply reads WORLD_SURFACE_WG
		// right after, so this makes its height test see the sculpted ground.
		ChunkPos p = chunk.getPos(); boolean changed = false;
		for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
			int bx = p.getMinBlockX() + x, bz = p.getMinBlockZ() + z;
			// Progression biomes keep their terrain untouched.
			if (chunk.getNoiseBiome(bx >> 2, 16, bz >> 2).unwrapKey()
					.map(k -> k.identifier().getPath().startsWith("progress_")).orElse(false)) continue;
			if (!EcosCatalog.enriched(seed, bx, bz)) continue;
			int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
			BlockPos surface = new BlockPos(bx, y, bz);
			// Columns whose surface is below 48 or not end stone are left alone.
			if (y < 48 || !chunk.getBlockState(surface).is(Blocks.END_STONE)) continue;
			EcosCatalog.Biome b = EcosCatalog.biome(seed, bx, bz);
			// wave lies in -1..1 and is shared by the terraces and the ridge biomes.
			double wave = Math.sin(bx * .065) * Math.cos(bz * .071);
			int delta = switch (b) {
				// Sunken terraces where the wave peaks.
				case PALE_GARDENS, MIST_BASINS -> wave > .2 ? -2 : 0;
				// Carapace reefs rise 0 to 3 blocks, dunes swing from -2 to +2, and ridges rise
				// only where wave is positive: wave .5 gives round(1.5) = 2.
				case CARAPACE_REEFS -> (int) Math.round(1.5 + 1.5 * Math.sin(bx * .042) * Math.cos(bz * .038));
				case SINGING_DUNES -> (int) Math.round(2 * Math.sin(bx * .052 + bz * .018));
				case HEARTBEAT_FRONTIERS, OBSIDIAN_RIDGES -> (int) Math.round(Math.max(0, wave) * 3);
				default -> 0;
			};
			boolean stone = true;
			// Eight end stone blocks from the surface down are required, so cutting or carving
			// below never breaks through thin ground.
			for (int d = 0; d < 8; d++) stone &= chunk.getBlockState(surface.below(d)).is(Blocks.END_STONE);
			if (!stone) continue;
			if (delta > 0) for (int d = 1; d <= delta; d++) if (chunk.getBlockState(surface.above(d)).isAir()) { chunk.setBlockState(surface.above(d), Blocks.END_STONE.defaultBlockState(), 0); changed = true; }
			// A negative delta clears from the surface downward: -2 removes the surface block and
			// the one under it.
			if (delta < 0) for (int d = 0; d > delta; d--) { chunk.setBlockState(surface.above(d), Blocks.AIR.defaultBlockState(), 0); changed = true; }
			// Echo grottoes carve a pocket 4 to 6 blocks down where |sin + cos| is under .80,
			// leaving a four-block roof; each cell is cleared only if the block four below it is
			// end stone, so the pocket keeps a floor.
			if (b == EcosCatalog.Biome.ECHO_GROTTOES && Math.abs(Math.sin(bx * .08) + Math.cos(bz * .08)) < .80) for (int d = 4; d <= 6; d++) {
				BlockPos q = surface.below(d);
				if (chunk.getBlockState(q.below(4)).is(Blocks.END_STONE)) {
					chunk.setBlockState(q, Blocks.AIR.defaultBlockState(), 0);
					changed = true;
				}
			}
		}
		if (changed) Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
	}

	private EcosTerrain() {}
}
