/*
 * Decides where bestiary creatures may appear naturally and adds them to vanilla spawn pools.
 * registerPlacements attaches a placement predicate to each spawnable kind, and pool appends
 * matching kinds to CREATURE or MONSTER lists. Both paths end in the string-based habitat
 * overload, which receives the dimension and biome paths, height, sea level, the path of the
 * structure containing the position, and a nearby-water flag. Nothing is cached, so every call
 * reads the level again.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.mixin.CreaturePlacementAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class BestiarySpawns {
	private BestiarySpawns() {}

	/**
	 * Only kinds that are neither constructs nor internal get a predicate. Commands and spawn-item
	 * use always pass; otherwise the habitat and CreatureAccess.allows must both accept the
	 * position. After that, the tropical slime needs non-peaceful difficulty, water at and above
	 * the position, and raw light of 7 or less. Hostiles defer to vanilla monster rules, and all
	 * other kinds need light above 8 over a solid block.
	 */
	public static void registerPlacements() {
		for (BestiaryKind k : BestiaryKind.values())
			if (k.role != BestiaryKind.Role.CONSTRUCT && k.origin != BestiaryKind.Origin.INTERNAL)
				CreaturePlacementAccessor.forest$register(BestiaryTypes.type(k),
					k == BestiaryKind.CANON_TROPICAL_SLIME ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND,
					Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t, l, r, p, random) -> r == EntitySpawnReason.COMMAND || r == EntitySpawnReason.SPAWN_ITEM_USE || l instanceof ServerLevel s
					&& habitat(k, s, p) && CreatureAccess.allows(s, p, null)
					&& (k == BestiaryKind.CANON_TROPICAL_SLIME ? l.getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL && l.getFluidState(p).is(net.minecraft.tags.FluidTags.WATER)
						&& l.getFluidState(p.above()).is(net.minecraft.tags.FluidTags.WATER) && l.getRawBrightness(p, 0) <= 7
						: k.role == BestiaryKind.Role.HOSTILE
							? Monster.checkMonsterSpawnRules(t, l, r, p, random)
							: l.getRawBrightness(p, 0) > 8 && l.getBlockState(p.below()).isSolid()));
	}

	/**
	 * Rejects unloaded chunks, constructs and internal kinds, and treats an unkeyed biome as an
	 * empty path. The structure lookup runs only for hostiles and the water scan only for
	 * penguins, so every other kind sees an empty structure and false.
	 */
	public static boolean habitat(BestiaryKind k, ServerLevel l, BlockPos p) {
		return l.hasChunkAt(p) && k.role != BestiaryKind.Role.CONSTRUCT && k.origin != BestiaryKind.Origin.INTERNAL
			&& habitat(k, l.dimension().identifier().getPath(), l.getBiome(p).unwrapKey().map(x -> x.identifier().getPath()).orElse(""),
				p.getY(), l.getSeaLevel(), k.role == BestiaryKind.Role.HOSTILE ? structure(l, p) : "", k == BestiaryKind.PENGUIN && nearWater(l, p));
	}

	/**
	 * Forest kinds are settled entirely by their own switch, and kinds with a canonical definition
	 * defer to CanonicalHabitats. The rest are overworld-only apart from the two structure-bound
	 * kinds. Example: a "frozen" kind in grove passes at y 80 but fails at y 75, because the bound
	 * is strict.
	 */
	public static boolean habitat(BestiaryKind k, String dimension, String biome, int y, int sea, String structure, boolean nearWater) {
		if (k.origin == BestiaryKind.Origin.FOREST) return switch (k) {
			case FOREST_STEAM_SIPHONER -> dimension.equals("overworld") && biome.equals("living_thermal_basins") && y >= 48;
			// With sea level 63, this accepts y from 52 to 74.
			case FOREST_SHOAL_CUIRASSIER -> dimension.equals("overworld") && biome.equals("living_nacre_coast") && Math.abs(y - sea) < 12;
			case FOREST_EMBER_BEARER -> dimension.equals("the_nether") && (biome.equals("living_suspended_vaults") || biome.equals("progress_quartz_gardens"));
			case FOREST_VAULT_ANCHORER -> dimension.equals("the_nether") && biome.equals("living_suspended_vaults") && y >= 30 && y <= 110;
			case FOREST_HORIZON_WATCHER -> dimension.equals("the_end") && biome.equals("living_hollow_horizon_islands");
			case FOREST_WAKE_TRACKER -> dimension.equals("the_end") && (biome.equals("living_hollow_horizon_islands") || biome.equals("progress_void_embers"));
			default -> false;
		};
		if (CanonicalBestiary.of(k) != null) return CanonicalHabitats.natural(k, dimension, biome, y, sea, structure);

		if (k == BestiaryKind.CLANGER) return dimension.equals("the_nether") && structure.equals("bastion_remnant");
		if (k == BestiaryKind.SNARELING) return dimension.equals("the_end") && structure.equals("end_city");
		if (!dimension.equals("overworld")) return false;
		return switch (k.habitat) {
			case "jungle" -> biome.contains("jungle");
			case "savanna" -> biome.contains("savanna");
			case "frozen" -> y > 75 && (biome.equals("frozen_peaks") || biome.equals("snowy_slopes") || biome.equals("grove"));
			// With sea level 63, this accepts y from 54 to 72, and only when nearWater is already
			// true.
			case "coast" -> nearWater && Math.abs(y - sea) < 10 && (biome.contains("frozen") || biome.equals("stony_shore") || biome.equals("snowy_beach"));
			case "flower" -> y >= sea - 2 && (biome.equals("flower_forest") || biome.equals("meadow"));
			case "peaks" -> y > 95 && (biome.equals("progress_limestone_highlands") || biome.contains("peaks") || biome.equals("windswept_hills"));
			case "deep" -> y < 0 && structure.contains("mineshaft");
			case "cave" -> y < 32 && structure.contains("mineshaft");
			case "crypt" -> structure.contains("mineshaft") && y < 20;
			case "illager" -> structure.equals("mansion") || structure.equals("pillager_outpost");
			default -> false;
		};
	}

	/**
	 * Checks a 7×7 column two blocks tall, from one block below the position up to its level,
	 * skipping unloaded chunks and stopping at the first water.
	 */
	private static boolean nearWater(ServerLevel l, BlockPos p) {
		for (BlockPos q : BlockPos.betweenClosed(p.offset(-3, -1, -3), p.offset(3, 0, 3)))
			if (l.hasChunkAt(q) && l.getFluidState(q).is(net.minecraft.tags.FluidTags.WATER)) return true;
		return false;
	}

	// Path of a structure whose bounds contain the position; structures referenced by the position's chunk are searched.
	public static String structure(ServerLevel l, BlockPos p) {
		// Walks the structures referenced by the position's chunk, wherever their starts lie. The
		// first valid start whose box contains the position wins, but a start with no registry key
		// is skipped and the search goes on.
		for (Structure s : l.structureManager().getAllStructuresAt(p).keySet()) {
			StructureStart start = l.structureManager().getStructureAt(p, s);
			if (start.isValid() && start.getBoundingBox().isInside(p)) {
				ResourceKey<Structure> key = l.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
					.getResourceKey(start.getStructure()).orElse(null);
				if (key != null) return key.identifier().getPath();
			}
		}
		return "";
	}

	/**
	 * Returns the original list for unloaded positions, for categories other than CREATURE or
	 * MONSTER, for empty monster lists, and for dimensions outside the three vanilla ones.
	 */
	public static WeightedList<MobSpawnSettings.SpawnerData> pool(ServerLevel l, MobCategory category, BlockPos p, WeightedList<MobSpawnSettings.SpawnerData> original) {
		if (!l.hasChunkAt(p) || (category == MobCategory.MONSTER && original.unwrap().isEmpty())
			|| category != MobCategory.CREATURE && category != MobCategory.MONSTER)
			return original;

		String dim = l.dimension().identifier().getPath(), biome = l.getBiome(p).unwrapKey()
			.map(x -> x.identifier().getPath()).orElse("");
		if (!dim.equals("overworld") && !dim.equals("the_nether") && !dim.equals("the_end")) return original;
		String structure = category == MobCategory.MONSTER ? structure(l, p) : "";
		// The water scan is only done for creatures in cold or stony coastal biomes.
		boolean nearWater = category == MobCategory.CREATURE
			&& (biome.contains("frozen") || biome.equals("stony_shore") || biome.equals("snowy_beach"))
			&& nearWater(l, p);
		// Stays null until the first addition, so when nothing qualifies the same original object
		// is returned.
		List<Weighted<MobSpawnSettings.SpawnerData>> entries = null;
		for (BestiaryKind k : BestiaryKind.visibleKinds()) {
			// Hostiles feed only MONSTER pools and all other non-construct roles feed only
			// CREATURE pools.
			if (k.role == BestiaryKind.Role.CONSTRUCT || (k.role == BestiaryKind.Role.HOSTILE ? MobCategory.MONSTER : MobCategory.CREATURE) != category) continue;
			if (!habitat(k, dim, biome, p.getY(), l.getSeaLevel(), structure, nearWater)) continue;
			EntityType<PathfinderMob> type = BestiaryTypes.type(k);
			// The duplicate check reads the working copy once it exists, so kinds added earlier in
			// this loop count too. Each new entry gets weight 1 and a constant group size of 1.
			if (type != null && !(entries == null ? original.unwrap() : entries).stream().anyMatch(e -> e.value().type() == type)) {
				if (entries == null) entries = new ArrayList<>(original.unwrap());
				entries.add(new Weighted<>(new MobSpawnSettings.SpawnerData(type, net.minecraft.util.valueproviders.ConstantInt.of(1)), 1));
			}
		}
		return entries == null ? original : WeightedList.of(entries);
	}
}
