/*
 * Decides where the custom forest creatures may appear and feeds them into natural spawning.
 * registerPlacements attaches canSpawn to each creature type's placement rule, and pool adds the
 * same creatures to a biome's spawn list before handing that list on to BestiarySpawns. Both paths
 * share one habitat test, built from the biome path, whether the block holds water, height and
 * nearby water. Mimics also need CreatureLedger to grant an encounter for the structure that
 * structureKey names. The creature types are looked up in the registry, so these methods only make
 * sense once the types are registered.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.creature.bestiary.BestiarySpawns;
import dev.braritec.rpg.creature.mixin.CreaturePlacementAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Natural encounters and spawn conditions for the living forest fauna. */
public final class CreatureSpawns {
    /**
     * Cached once, so the placement loop and every pool call avoid copying the enum array again.
     */
    private static final CreatureKind[] KINDS = CreatureKind.values();

    private CreatureSpawns() {
    }

    /** Registers the spawn placement rule of each creature kind. */
    public static void registerPlacements() {
        for (CreatureKind kind : KINDS) {
            // Parrotfish are the only kind placed in water; every other kind must stand on the
            // ground. Each lambda captures its own kind, so one shared canSpawn serves all types.
            CreaturePlacementAccessor.forest$register(CreatureTypes.type(kind),
                kind == CreatureKind.PARROTFISH ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> canSpawn(kind, type, level, reason, pos, random));
        }
    }

    /** Checks directed spawns and natural spawns with the habitat of each kind. */
    public static boolean canSpawn(CreatureKind kind, EntityType<? extends ForestCreature> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Spawns from a command or a spawn egg skip every habitat and encounter check.
        if (reason == EntitySpawnReason.COMMAND || reason == EntitySpawnReason.SPAWN_ITEM_USE) {
            return true;
        }
        // Other reasons need a real ServerLevel, because the biome, structure and ledger lookups
        // below all read server state.
        if (!(level instanceof ServerLevel server) || !habitat(kind, server, pos)) {
            return false;
        }
        // A mimic needs the ledger to still offer an encounter for the structure around pos;
        // structureKey may return null here when no matching structure encloses pos.
        if (kind == CreatureKind.MIMIC
                && !CreatureLedger.get(server).availableEncounter(structureKey(server, pos, false))) {
            return false;
        }
        // Neutral kinds spawn on habitat alone; hostile kinds must also pass the vanilla monster
        // checks such as darkness and difficulty.
        return kind.neutral || Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
    }

    /**
     * Limits every kind to the overworld and to loaded chunks, then reduces the biome to its key
     * path, with an empty string when the biome has no key, and passes it on with a water flag.
     */
    public static boolean habitat(CreatureKind kind, ServerLevel server, BlockPos pos) {
        if (server.dimension() != Level.OVERWORLD || !server.hasChunkAt(pos)) {
            return false;
        }
        String biome = server.getBiome(pos).unwrapKey()
            .map(key -> key.identifier().getPath())
            .orElse("");
        // Only the fluid at pos itself counts, so a position one block above a lake is dry.
        boolean water = server.getFluidState(pos).is(FluidTags.WATER);
        return habitat(kind, server, pos, biome, water);
    }

    private static boolean habitat(CreatureKind kind, ServerLevel server, BlockPos pos, String biome, boolean water) {
        // A biome counts as forest by an exact name or by a substring, so a path such as
        // "old_growth_pine_taiga" matches through "taiga".
        boolean forest = biome.equals("progress_elder_oak_woods") || biome.contains("forest") || biome.contains("taiga")
            || biome.contains("grove") || biome.contains("jungle");
        return switch (kind) {
            // Goblins also live anywhere below Y 40, so a goblin at Y 12 under plains is allowed
            // even though plains is not forest.
            case GOBLIN -> !water && (forest || pos.getY() < 40);
            case TROLL -> !water && (pos.getY() < 40 || biome.equals("progress_limestone_highlands")
                || biome.contains("mountain") || biome.contains("peaks"));
            // Mimics need a mineshaft, pyramid or ancient city around pos; ocean ruins do not
            // count here.
            case MIMIC -> !water && structureKey(server, pos, false) != null;
            // Werewolves need open sky, which keeps them out of caves and from under solid cover.
            case WEREWOLF -> !water && forest && server.canSeeSky(pos);
            case CRAB -> !water && (biome.equals("progress_reed_marshes") || biome.contains("beach")
                || biome.contains("mangrove")) && nearWater(server, pos);
            // Parrotfish are the only kind that requires water at pos.
            case PARROTFISH -> water && biome.contains("warm_ocean");
            case BEAVER -> !water && (forest || biome.equals("progress_reed_marshes") || biome.contains("river"))
                && nearWater(server, pos);
            case WEAVER -> !water && forest;
            case COMPOST_BEETLE -> !water && (forest || biome.contains("plains"));
        };
    }

    /**
     * Scans a 7 by 7 square that covers the layer of pos and the layer below it, 98 blocks in all,
     * stopping at the first water; unloaded blocks are skipped rather than loaded.
     */
    private static boolean nearWater(ServerLevel server, BlockPos pos) {
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-3, -1, -3), pos.offset(3, 0, 3))) {
            if (server.hasChunkAt(candidate) && server.getFluidState(candidate).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /** Mixes the vanilla biome pool with the ecology of the bestiary and the custom creatures. */
    public static WeightedList<MobSpawnSettings.SpawnerData> pool(ServerLevel level, MobCategory category,
            BlockPos pos, WeightedList<MobSpawnSettings.SpawnerData> original) {
        // An empty monster list in a loaded chunk is returned unchanged, so biomes without
        // monsters also get no custom hostile creatures and no bestiary entries.
        if (!level.hasChunkAt(pos) || category == MobCategory.MONSTER && original.unwrap().isEmpty()) {
            return original;
        }
        // Stays null until a creature is actually added, so an unchanged pool is passed on as the
        // original list.
        List<Weighted<MobSpawnSettings.SpawnerData>> entries = null;
        if (level.dimension() == Level.OVERWORLD) {
            String biome = level.getBiome(pos).unwrapKey()
                .map(key -> key.identifier().getPath())
                .orElse("");
            boolean water = level.getFluidState(pos).is(FluidTags.WATER);
            for (CreatureKind kind : KINDS) {
                // Same category mapping as CreatureTypes.build, so each kind only joins the pool
                // for the category its type spawns under.
                MobCategory expected = kind == CreatureKind.PARROTFISH ? MobCategory.WATER_AMBIENT
                    : kind.neutral ? MobCategory.CREATURE : MobCategory.MONSTER;
                if (expected != category) {
                    continue;
                }
                EntityType<ForestCreature> type = CreatureTypes.type(kind);
                // Skips a kind whose type is missing or has a different category, whose habitat
                // fails, or that is a mimic without a free encounter; these are the same checks
                // canSpawn makes.
                if (type == null || type.getCategory() != category || !habitat(kind, level, pos, biome, water)
                    || kind == CreatureKind.MIMIC
                    && !CreatureLedger.get(level).availableEncounter(structureKey(level, pos, false))) {
                    continue;
                }
                // Relative weights: goblins 3, trolls and mimics 1, all other kinds 2.
                entries = add(original, entries, type, kind == CreatureKind.GOBLIN ? 3
                    : kind == CreatureKind.TROLL || kind == CreatureKind.MIMIC ? 1 : 2);
            }
        }
        // Whether or not creatures were added, the list always passes through BestiarySpawns.pool
        // last.
        return BestiarySpawns.pool(level, category, pos, entries == null ? original : WeightedList.of(entries));
    }

    /**
     * Appends type with the given weight unless it is already listed, checking the working list if
     * there is one and the original otherwise. The original is copied on the first real addition,
     * and every spawner added here has a group size of exactly 1.
     */
    private static List<Weighted<MobSpawnSettings.SpawnerData>> add(WeightedList<MobSpawnSettings.SpawnerData> original,
            List<Weighted<MobSpawnSettings.SpawnerData>> entries, EntityType<?> type, int weight) {
        for (Weighted<MobSpawnSettings.SpawnerData> entry : entries == null ? original.unwrap() : entries) {
            if (entry.value().type() == type) {
                return entries;
            }
        }
        if (entries == null) {
            entries = new ArrayList<>(original.unwrap());
        }
        entries.add(new Weighted<>(new MobSpawnSettings.SpawnerData((EntityType) type, ConstantInt.of(1)), weight));
        return entries;
    }

    /** Reads the structures that pos's chunk references, wherever their starts lie. */
    public static String structureKey(ServerLevel server, BlockPos pos, boolean oceanOnly) {
        // A large structure (a mineshaft or an ancient city) reaches far from the chunk it starts
        // in, so its start is found through the references of the chunk holding pos.
        for (Structure structure : server.structureManager().getAllStructuresAt(pos).keySet()) {
            StructureStart start = server.structureManager().getStructureAt(pos, structure);
            // A structure only counts when its bounding box contains pos, not merely when
            // it starts nearby.
            if (!start.isValid() || !start.getBoundingBox().isInside(pos)) {
                continue;
            }
            Registry<Structure> registry = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            var key = registry.getResourceKey(start.getStructure()).orElse(null);
            if (key == null) {
                continue;
            }
            String name = key.identifier().getPath();
            // With oceanOnly only names starting with "ocean_ruin" pass; otherwise only
            // mineshafts, jungle and desert pyramids and ancient cities pass.
            if (oceanOnly ? !name.startsWith("ocean_ruin")
                : !(name.contains("mineshaft") || name.contains("jungle_pyramid")
                    || name.contains("desert_pyramid") || name.contains("ancient_city"))) {
                continue;
            }
            BoundingBox box = start.getBoundingBox();
            // Key is the structure path plus its box's minimum corner, for example
            // "mineshaft:16:-40:32", so two starts of one structure type get different
            // keys.
            return name + ":" + box.minX() + ":" + box.minY() + ":" + box.minZ();
        }
        // Null when no structure of the wanted kind encloses pos.
        return null;
    }
}
