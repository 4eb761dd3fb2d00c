/*
 * Collects the mod's worldgen identifiers and resource keys, all in the "braritec_rpg"
 * namespace: a world preset, two dimension types and the placed features that RpgWorldgenBootstrap
 * attaches to biomes. The keys only name registry entries and create nothing themselves.
 */
package dev.braritec.rpg.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public final class RpgWorldgenKeys {
    /**
     * The same identifier is reused as the world preset key, so the preset and this id always
     * match.
     */
    public static final Identifier FOREST_WORLD_ID = id("forest_of_dearest_wishes");
    public static final ResourceKey<WorldPreset> FOREST_WORLD_PRESET = ResourceKey.create(
            Registries.WORLD_PRESET, FOREST_WORLD_ID);
    public static final ResourceKey<DimensionType> FOREST_OVERWORLD_DIMENSION_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, id("forest_overworld"));
    public static final ResourceKey<DimensionType> FOREST_END_DIMENSION_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, id("forest_end"));

    /**
     * Each placed-feature key names an entry in the PLACED_FEATURE registry; for example,
     * placed("cave_rubble") gives braritec_rpg:cave_rubble.
     */
    public static final ResourceKey<PlacedFeature> CAVE_RUBBLE = placed("cave_rubble");
    public static final ResourceKey<PlacedFeature> WAYFARER_SHRINE = placed("wayfarer_shrine");
    public static final ResourceKey<PlacedFeature> ANCIENT_OAK_BEES = placed("ancient_oak_bees");
    public static final ResourceKey<PlacedFeature> BERRY_THICKETS = placed("berry_thickets");
    public static final ResourceKey<PlacedFeature> ACCESSIBLE_COAL = placed("accessible_coal");
    /**
     * Because static fields are initialized in order, the id and placed helpers are safe to call
     * here: they are methods and depend on no fields.
     */
    public static final ResourceKey<PlacedFeature> ACCESSIBLE_IRON = placed("accessible_iron");
    public static final ResourceKey<PlacedFeature> ACCESSIBLE_COPPER = placed("accessible_copper");
    public static final ResourceKey<PlacedFeature> DEEP_DIAMOND = placed("deep_diamond");
    public static final ResourceKey<PlacedFeature> TIN_ORE = placed("tin_ore");
    public static final ResourceKey<PlacedFeature> SILVER_ORE = placed("silver_ore");
    public static final ResourceKey<PlacedFeature> ROCK_SALT = placed("rock_salt");
    public static final ResourceKey<PlacedFeature> SALTPETER_CRYSTALS = placed("saltpeter_crystals");
    public static final ResourceKey<PlacedFeature> METEORITE = placed("meteorite");
    public static final ResourceKey<PlacedFeature> END_METEORITE = placed("end_meteorite");
    public static final ResourceKey<PlacedFeature> CHORUS_CRYSTAL_ORE = placed("chorus_crystal_ore");

    private RpgWorldgenKeys() {
    }

    /**
     * Builds an id in the mod namespace; for example, id("meteorite") gives
     * braritec_rpg:meteorite. RpgWorldgenBootstrap also uses it for codec and biome ids.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }

    /**
     * Ties a path to the placed-feature registry so that callers cannot use the wrong registry by
     * mistake.
     */
    private static ResourceKey<PlacedFeature> placed(String path) {
        return ResourceKey.create(Registries.PLACED_FEATURE, id(path));
    }
}
