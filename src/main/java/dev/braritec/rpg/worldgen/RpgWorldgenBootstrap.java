/*
 * Registers the mod's worldgen codecs, structure types and pieces, and biome source in the game's
 * built-in registries when the class is first loaded. It then attaches placed features to biomes
 * through Fabric's biome modification API when initialize is called. Because the static block runs
 * on class initialization, calling initialize or reading any public constant registers everything
 * before the biome hooks are added. Biomes are chosen by combining vanilla dimension selectors,
 * ProgressBiomes.inDimension checks and fixed sets of namespaced keys. Two fixed biome lists
 * narrow the shrine, vegetation and salt features, and a synchronized flag makes repeated
 * initialize calls do nothing.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.industry.living.LivingSitePiece;
import dev.braritec.rpg.industry.living.LivingSiteStructure;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

public final class RpgWorldgenBootstrap {
    /**
     * Each codec field holds the value returned by Registry.register and is assigned exactly once
     * in the static block below.
     */
    public static final MapCodec<? extends PlacementModifier> SURVIVAL_ORE_FILTER;
    public static final MapCodec<? extends PlacementModifier> FOREST_CANOPY_FILTER;
    public static final MapCodec<? extends PlacementModifier> FOREST_WORLD_FILTER;
    public static final MapCodec<? extends PlacementModifier> OUTER_END_ISLAND_FILTER;
    public static final MapCodec<? extends Feature> CAVE_RUBBLE_FEATURE;
    public static final MapCodec<? extends Feature> WAYFARER_SHRINE_FEATURE;
    public static final MapCodec<? extends Feature> SALTPETER_CRYSTAL_FEATURE;
    public static final MapCodec<? extends Feature> METEORITE_FEATURE;

    static {
        // The structure type and the piece use the same id, "living_site", which does not clash
        // because they go into separate registries; the watchtower pair below follows the same
        // rule.
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, RpgWorldgenKeys.id("living_site"), LivingSiteStructure.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_PIECE, RpgWorldgenKeys.id("living_site"), LivingSitePiece.TYPE);
        Registry.register(BuiltInRegistries.BIOME_SOURCE,
                RpgWorldgenKeys.id("forest_regions_v1"), ForestBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE,
                RpgWorldgenKeys.id("wayfarer_watchtower_v1"), WayfarerWatchtowerStructure.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_PIECE,
                RpgWorldgenKeys.id("wayfarer_watchtower_v1"), WayfarerWatchtowerPiece.TYPE);
        // Placement modifier codecs are registered under their ids so that data-driven placed
        // features can refer to them by name.
        SURVIVAL_ORE_FILTER =
                Registry.register(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
                        RpgWorldgenKeys.id("survival_ore"), SurvivalOrePlacementFilter.CODEC);
        FOREST_CANOPY_FILTER =
                Registry.register(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
                        RpgWorldgenKeys.id("forest_canopy"), ForestCanopyPlacementFilter.CODEC);
        FOREST_WORLD_FILTER =
                Registry.register(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
                        RpgWorldgenKeys.id("forest_world"), ForestWorldPlacementFilter.CODEC);
        OUTER_END_ISLAND_FILTER =
                Registry.register(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
                        RpgWorldgenKeys.id("outer_end_island"), OuterEndIslandPlacementFilter.CODEC);
        // Feature codecs share paths such as "meteorite" with the placed-feature keys in
        // RpgWorldgenKeys; these are separate registries, so the names do not collide.
        CAVE_RUBBLE_FEATURE =
                Registry.register(BuiltInRegistries.FEATURE_TYPE,
                        RpgWorldgenKeys.id("cave_rubble"), CaveRubbleFeature.CODEC);
        WAYFARER_SHRINE_FEATURE =
                Registry.register(BuiltInRegistries.FEATURE_TYPE,
                        RpgWorldgenKeys.id("wayfarer_shrine"), WayfarerShrineFeature.CODEC);
        SALTPETER_CRYSTAL_FEATURE =
                Registry.register(BuiltInRegistries.FEATURE_TYPE,
                        RpgWorldgenKeys.id("saltpeter_crystals"), SaltpeterCrystalFeature.CODEC);
        METEORITE_FEATURE =
                Registry.register(BuiltInRegistries.FEATURE_TYPE,
                        RpgWorldgenKeys.id("meteorite"), MeteoriteFeature.CODEC);
    }

    /**
     * Read and written only inside the synchronized initialize, so two threads cannot both add the
     * biome modifications.
     */
    private static boolean initialized;

    private RpgWorldgenBootstrap() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // The flag is set before any feature is added, so if a later step throws, later calls
        // return early and do not retry.
        initialized = true;

        // A biome counts as overworld if any of three tests passes: the vanilla selector, the
        // ProgressBiomes dimension check, or membership in the fixed region set. For example,
        // "braritec_rpg:linked_geode_cathedrals" matches the third test on its own. Ids are
        // compared as full "namespace:path" strings.
        Predicate<BiomeSelectionContext> overworld = context -> BiomeSelectors.foundInOverworld().test(context)
                || ProgressBiomes.inDimension(context.getBiomeKey().identifier().toString(), "minecraft:overworld")
                || overworldRegionKeys().contains(context.getBiomeKey().identifier().toString());
        Predicate<BiomeSelectionContext> end = context -> BiomeSelectors.foundInTheEnd().test(context)
                || ProgressBiomes.inDimension(context.getBiomeKey().identifier().toString(), "minecraft:the_end")
                || endRegionKeys().contains(context.getBiomeKey().identifier().toString());
        // Unlike the dimension predicates, these two match only the exact biome keys listed below.
        Predicate<BiomeSelectionContext> greenSurface = BiomeSelectors.includeByKey(greenSurfaceBiomes());
        Predicate<BiomeSelectionContext> salty = BiomeSelectors.includeByKey(saltyBiomes());

        BiomeModifications.addFeature(overworld,
                GenerationStep.Decoration.UNDERGROUND_DECORATION, RpgWorldgenKeys.CAVE_RUBBLE);
        BiomeModifications.addFeature(greenSurface,
                GenerationStep.Decoration.SURFACE_STRUCTURES, RpgWorldgenKeys.WAYFARER_SHRINE);
        BiomeModifications.addFeature(greenSurface,
                GenerationStep.Decoration.VEGETAL_DECORATION, RpgWorldgenKeys.ANCIENT_OAK_BEES);
        BiomeModifications.addFeature(greenSurface,
                GenerationStep.Decoration.VEGETAL_DECORATION, RpgWorldgenKeys.BERRY_THICKETS);
        BiomeModifications.addFeature(overworld,
                GenerationStep.Decoration.UNDERGROUND_ORES, RpgWorldgenKeys.ACCESSIBLE_COAL);
        BiomeModifications.addFeature(overworld,
                GenerationStep.Decoration.UNDERGROUND_ORES, RpgWorldgenKeys.ACCESSIBLE_COPPER);
        BiomeModifications.addFeature(overworld,
                GenerationStep.Decoration.UNDERGROUND_ORES, RpgWorldgenKeys.TIN_ORE);
        BiomeModifications.addFeature(overworld,
                GenerationStep.Decoration.UNDERGROUND_ORES, RpgWorldgenKeys.SILVER_ORE);
        // Rock salt is limited to the salty list, while tin, silver, coal and copper go to every
        // biome that passes the overworld predicate.
        BiomeModifications.addFeature(salty,
                GenerationStep.Decoration.UNDERGROUND_ORES, RpgWorldgenKeys.ROCK_SALT);
        BiomeModifications.addFeature(overworld,
                GenerationStep.Decoration.UNDERGROUND_DECORATION, RpgWorldgenKeys.SALTPETER_CRYSTALS);
        BiomeModifications.addFeature(overworld,
                GenerationStep.Decoration.SURFACE_STRUCTURES, RpgWorldgenKeys.METEORITE);
        // Both End features use the End predicate, which is built the same way as the overworld
        // one but with the "minecraft:the_end" check and the End region set.
        BiomeModifications.addFeature(end,
                GenerationStep.Decoration.SURFACE_STRUCTURES, RpgWorldgenKeys.END_METEORITE);
        BiomeModifications.addFeature(end,
                GenerationStep.Decoration.UNDERGROUND_ORES, RpgWorldgenKeys.CHORUS_CRYSTAL_ORE);
        // Logged once, only on the first successful call, after every feature has been attached.
        BraritecRpgMod.LOGGER.info("Preset Forest y minerales de progresión registrados "
                + "para terreno nuevo, también en survival vanilla.");
    }

    /**
     * Thirteen vanilla biomes plus two mod biomes, whose keys are built from ids in the mod
     * namespace.
     */
    private static List<ResourceKey<Biome>> greenSurfaceBiomes() {
        return List.of(Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.MEADOW, Biomes.FOREST,
                Biomes.FLOWER_FOREST, Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST,
                Biomes.DARK_FOREST, Biomes.TAIGA, Biomes.OLD_GROWTH_PINE_TAIGA,
                Biomes.OLD_GROWTH_SPRUCE_TAIGA, Biomes.WINDSWEPT_FOREST, Biomes.CHERRY_GROVE,
                ResourceKey.create(Registries.BIOME, RpgWorldgenKeys.id("wishing_forest")),
                ResourceKey.create(Registries.BIOME, RpgWorldgenKeys.id("sunlit_vale")));
    }

    private static List<ResourceKey<Biome>> saltyBiomes() {
        return List.of(Biomes.DESERT, Biomes.BADLANDS, Biomes.WOODED_BADLANDS,
                Biomes.ERODED_BADLANDS, Biomes.BEACH, Biomes.STONY_SHORE, Biomes.DRIPSTONE_CAVES,
                ResourceKey.create(Registries.BIOME, RpgWorldgenKeys.id("saline_caverns")));
    }

    /**
     * Entries must be full "namespace:path" strings, because the predicates compare them against
     * identifier().toString(); a new set is built on each predicate test.
     */
    private static Set<String> overworldRegionKeys() {
        return Set.of(
                "braritec_rpg:linked_cinnabar_galleries",
                "braritec_rpg:linked_deep_root_gardens",
                "braritec_rpg:linked_geode_cathedrals");
    }

    private static Set<String> endRegionKeys() {
        return Set.of(
                "braritec_rpg:linked_firmament_lagoons",
                "braritec_rpg:linked_glass_wastes");
    }
}
