/*
 * Holds fixed weighted species lists that SpawnDirector.plan rolls over once a dimension and biome
 * are grouped. Each list is immutable and shared by every call. Weights are relative within a
 * list, and the third argument is the threat tier that SpawnDirector.adjustedWeight shifts by
 * night band.
 */
package dev.braritec.rpg.spawn;

import java.util.List;

/** Weighted spawn catalogs per dimension and biome group. */
public final class SpawnDirectorCatalogs {
    private SpawnDirectorCatalogs() {}

    /**
     * These base weights sum to 98, while the other multi-entry lists sum to 100.
     */
    private static final List<SpawnDirector.Entry> GENERAL = List.of(
            e("zombie", 30, 0), e("skeleton", 25, 1), e("spider", 20, 1),
            e("creeper", 15, 2), e("enderman", 5, 2), e("witch", 3, 3));
    private static final List<SpawnDirector.Entry> DESERT = List.of(e("husk", 40, 1), e("skeleton", 20, 1), e("spider", 20, 1), e("creeper", 15, 2), e("enderman", 5, 2));
    private static final List<SpawnDirector.Entry> SNOW = List.of(e("stray", 40, 2), e("zombie", 20, 0), e("spider", 20, 1), e("creeper", 15, 2), e("enderman", 5, 2));
    private static final List<SpawnDirector.Entry> SWAMP = List.of(e("bogged", 25, 2), e("zombie", 25, 0), e("slime", 15, 1), e("witch", 5, 3), e("spider", 20, 1), e("creeper", 10, 2));
    private static final List<SpawnDirector.Entry> CAVE = List.of(e("zombie", 30, 0), e("skeleton", 25, 1), e("spider", 20, 1), e("creeper", 20, 2), e("slime", 5, 1));
    /**
     * A single-entry list always yields that species, so a plan flags replacement only when
     * vanilla chose something else.
     */
    private static final List<SpawnDirector.Entry> OCEAN = List.of(e("drowned", 100, 1));
    private static final List<SpawnDirector.Entry> NETHER = List.of(e("zombified_piglin", 65, 1), e("piglin", 20, 1), e("magma_cube", 10, 2), e("enderman", 5, 2));
    private static final List<SpawnDirector.Entry> SOUL = List.of(e("skeleton", 100, 1));
    private static final List<SpawnDirector.Entry> CRIMSON = List.of(e("piglin", 60, 1), e("zombified_piglin", 40, 1));
    private static final List<SpawnDirector.Entry> WARPED = List.of(e("enderman", 100, 2));
    private static final List<SpawnDirector.Entry> BASALT = List.of(e("magma_cube", 100, 2));
    private static final List<SpawnDirector.Entry> END = List.of(e("enderman", 100, 2));

    public static List<SpawnDirector.Entry> entries(SpawnDirector.DimensionGroup dimension, SpawnDirector.BiomeGroup biome) {
        return switch (dimension) {
            // GENERAL and any biome group not listed here fall to the general list.
            case OVERWORLD -> switch (biome) {
                case DESERT -> DESERT;
                case SNOW -> SNOW;
                case SWAMP -> SWAMP;
                case CAVE -> CAVE;
                case OCEAN -> OCEAN;
                default -> GENERAL;
            };
            case NETHER -> switch (biome) {
                case SOUL_SAND -> SOUL;
                case CRIMSON -> CRIMSON;
                case WARPED -> WARPED;
                case BASALT -> BASALT;
                default -> NETHER;
            };
            case END -> END;
            // An empty list makes plan keep the original species as SOLO.
            case OTHER -> List.of();
        };
    }

    /**
     * Prefixes the minecraft namespace and fixes the formation at SOLO, so catalog picks never
     * carry a mount.
     */
    private static SpawnDirector.Entry e(String id, int weight, int tier) {
        return new SpawnDirector.Entry("minecraft:" + id, weight, tier, SpawnDirector.Formation.SOLO);
    }
}
