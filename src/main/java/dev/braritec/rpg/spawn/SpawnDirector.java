/*
 * Turns a spawn seed and its surroundings into a Plan that says which species to spawn, in what
 * formation, and how far to shift the rarity roll. A query is validated and then mapped to a night
 * band from the average MMR, a dimension group and a biome group. Raids then short-circuit, and
 * other contexts roll a weighted pick from the catalog for that dimension and biome. All
 * randomness comes from mixing the seed with a fixed domain value, so the same seed and inputs
 * always give the same plan and no state is shared between calls.
 */
package dev.braritec.rpg.spawn;

import java.util.List;
import java.util.Locale;

/**
 * Produces deterministic spawn plans from the night spawn band and a curated
 * per-biome catalog.
 */
public final class SpawnDirector {

    /**
     * Percent out of 100 of world spawns that the one-argument choosesWorldReplacement lets
     * through.
     */
    public static final int DEFAULT_WORLD_RANDOMIZE_PERCENT = 18;
    /**
     * These rarity roll shifts feed Settings.defaults() and are summed per band and context by
     * rarityShift.
     */
    public static final int DEFAULT_LOW_RARITY_ROLL_SHIFT = -300;
    public static final int DEFAULT_HIGH_RARITY_ROLL_SHIFT = 350;
    public static final int DEFAULT_RAID_RARITY_ROLL_SHIFT = 150;
    public static final int DEFAULT_STRUCTURE_RARITY_ROLL_SHIFT = 100;
    /**
     * Xored into the seed before mixing, so the replacement chance and the catalog roll draw
     * unrelated values from one seed.
     */
    private static final long CHANCE_DOMAIN = 0x27d4eb2f165667c5L;
    private static final long CATALOG_DOMAIN = 0x9e3779b97f4a7c15L;

    private SpawnDirector() {}

    public static boolean choosesWorldReplacement(long seed) {
        return choosesWorldReplacement(seed, DEFAULT_WORLD_RANDOMIZE_PERCENT);
    }

    public static boolean choosesWorldReplacement(long seed, int percent) {
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException("Invalid replacement percent");
        }
        // The mixed value is reduced to 0..99, so a percent of 18 passes residues 0 to 17, 0 never
        // passes and 100 always does.
        return bounded(mix(seed ^ CHANCE_DOMAIN), 100) < percent;
    }

    public static int worldReplacementPercent(int configuredOverworldPercent, DimensionGroup dimension) {
        if (configuredOverworldPercent < 0 || configuredOverworldPercent > 100 || dimension == null) {
            throw new IllegalArgumentException("Invalid dimensional replacement chance");
        }
        return switch (dimension) {
            case OVERWORLD, NETHER, OTHER -> configuredOverworldPercent;
            // Integer halving rounds down, so 25 gives 12 and 1 gives 0.
            case END -> configuredOverworldPercent / 2;
        };
    }

    public static Plan plan(long seed, Context context, String dimensionId, String biomeId,
            int averageMmr, String originalSpeciesId) {
        return plan(seed, context, dimensionId, biomeId, averageMmr, originalSpeciesId, Settings.defaults());
    }

    public static Plan plan(long seed, Context context, String dimensionId, String biomeId,
            int averageMmr, String originalSpeciesId, Settings settings) {
        if (context == null || dimensionId == null || dimensionId.isBlank()
                || biomeId == null || biomeId.isBlank()
                || originalSpeciesId == null || originalSpeciesId.isBlank()
                || settings == null) {
            throw new IllegalArgumentException("Invalid spawn director query");
        }
        NightSpawnBand band = NightSpawnBand.fromAverageMmr(averageMmr);
        DimensionGroup dimension = DimensionGroup.fromId(dimensionId);
        BiomeGroup biome = BiomeGroup.fromId(dimension, biomeId);
        // Gives labels such as overworld/desert or other/other, carried in the plan and shown by
        // the metrics.
        String catalogId = dimension.id() + "/" + biome.id();
        // Raids keep the original species and never consult the catalog; only the formation may
        // change.
        if (context == Context.RAID) {
            return new Plan(context, band, catalogId, originalSpeciesId, raidFormation(seed, originalSpeciesId),
                    rarityShift(band, context, settings), false);
        }

        List<Entry> catalog = SpawnDirectorCatalogs.entries(dimension, biome);
        // Only the OTHER dimension maps to an empty catalog; returning here avoids a roll with a
        // zero bound.
        if (catalog.isEmpty()) {
            return new Plan(context, band, catalogId, originalSpeciesId, Formation.SOLO,
                    rarityShift(band, context, settings), false);
        }
        // Every adjusted weight is at least 1, so total is positive for a non-empty catalog; at
        // STANDARD the general catalog sums to 98.
        int total = catalog.stream().mapToInt(candidate -> adjustedWeight(candidate, band)).sum();
        // Xoring in the context ordinal makes WORLD and STRUCTURE picks from the same seed differ.
        int roll = bounded(mix(seed ^ CATALOG_DOMAIN ^ context.ordinal()), total);
        // The loop always breaks because roll is below the sum of the weights it walks, so this
        // start value only keeps the variable assigned.
        Entry selected = catalog.getFirst();
        for (Entry entry : catalog) {
            int weight = adjustedWeight(entry, band);
            // Walks cumulative ranges: in the general catalog at STANDARD, a roll of 60 passes
            // zombie (30 left), then skeleton (5 left), and lands on spider.
            if (roll < weight) {
                selected = entry;
                break;
            }
            roll -= weight;
        }
        // When the catalog picks the vanilla species, no replacement is flagged, though the
        // formation and shift still apply.
        boolean replace = !selected.speciesId().equals(originalSpeciesId);
        return new Plan(context, band, catalogId, selected.speciesId(), selected.formation(),
                rarityShift(band, context, settings), replace);
    }

    private static Formation raidFormation(long seed, String originalSpeciesId) {
        // Uses a different domain from the catalog roll; only residue 0 of 20 passes, a 1 in 20
        // chance of a mounted formation.
        if (bounded(mix(seed ^ CATALOG_DOMAIN ^ 0x52414944_4d4f554eL), 20) != 0) {
            return Formation.SOLO;
        }
        // Any other species stays SOLO even after a winning roll.
        return switch (originalSpeciesId) {
            case "minecraft:pillager" -> Formation.PILLAGER_LLAMA;
            case "minecraft:vindicator" -> Formation.VINDICATOR_RAVAGER;
            default -> Formation.SOLO;
        };
    }

    /** Keeps the original species while still carrying the plan's band and rarity shift. */
    public static Plan profileOnly(Plan plan, String originalSpeciesId) {
        if (plan == null || originalSpeciesId == null || originalSpeciesId.isBlank()) {
            throw new IllegalArgumentException("Invalid profile-only director plan");
        }
        // Resets the formation to SOLO and clears the replace flag, so only the context, band,
        // catalog and shift of the plan survive.
        return new Plan(plan.context(), plan.band(), plan.catalogId(), originalSpeciesId, Formation.SOLO,
                plan.rarityRollShift(), false);
    }

    /**
     * Shifts weight toward low threat tiers on LOW nights and toward high tiers on HIGH nights, 3
     * per tier away from tier 1, capped at a quarter of the base weight. On a HIGH night zombie
     * (30, tier 0) gets -3 within a cap of 7 and becomes 27, while witch (3, tier 3) wants +6, but
     * its cap is 0, so it stays 3.
     */
    static int adjustedWeight(Entry entry, NightSpawnBand band) {
        int adjustment = switch (band) {
            case LOW -> (1 - entry.threatTier()) * 3;
            case STANDARD -> 0;
            case HIGH -> (entry.threatTier() - 1) * 3;
        };
        // limit is never negative, so the clamp range is always valid; weights under 4 get a limit
        // of 0 and are never adjusted.
        int limit = entry.weight() / 4;
        return Math.max(1, entry.weight() + Math.clamp(adjustment, -limit, limit));
    }

    /**
     * With defaults, a HIGH raid gets 350 + 150 = 500 and a LOW structure spawn gets -300 + 100 =
     * -200.
     */
    private static int rarityShift(NightSpawnBand band, Context context, Settings settings) {
        int bandShift = switch (band) {
            case LOW -> settings.lowRarityShift();
            case STANDARD -> 0;
            case HIGH -> settings.highRarityShift();
        };
        return bandShift + switch (context) {
            case WORLD -> 0;
            case RAID -> settings.raidRarityShift();
            case STRUCTURE -> settings.structureRarityShift();
        };
    }

    /**
     * The unsigned remainder keeps results in 0..bound-1 even when the mixed value is negative; a
     * bound of 0 throws ArithmeticException.
     */
    private static int bounded(long value, int bound) {
        return (int) Long.remainderUnsigned(value, bound);
    }

    /**
     * Alternating xor-shifts and multiplies spread every input bit over the output, so seeds
     * differing in one bit give unrelated results.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    public enum Context { WORLD, RAID, STRUCTURE }

    public enum Formation {
        SOLO,
        ZOMBIE_SPIDER,
        SKELETON_SPIDER,
        ZOMBIE_HORSE,
        SKELETON_HORSE,
        HUSK_CAMEL,
        STRAY_POLAR_BEAR,
        PILLAGER_LLAMA,
        PIGLIN_STRIDER,
        DROWNED_NAUTILUS,
        VINDICATOR_RAVAGER
    }

    /**
     * Shifts are not range-checked; any int is accepted and summed by rarityShift.
     */
    public record Settings(int lowRarityShift, int highRarityShift, int raidRarityShift, int structureRarityShift) {
        public static Settings defaults() {
            return new Settings(
                    DEFAULT_LOW_RARITY_ROLL_SHIFT,
                    DEFAULT_HIGH_RARITY_ROLL_SHIFT,
                    DEFAULT_RAID_RARITY_ROLL_SHIFT,
                    DEFAULT_STRUCTURE_RARITY_ROLL_SHIFT);
        }
    }

    public enum DimensionGroup {
        OVERWORLD("overworld"), NETHER("nether"), END("end"), OTHER("other");

        private final String id;
        DimensionGroup(String id) { this.id = id; }
        public String id() { return id; }

        /**
         * Matches only the path after a namespace colon, ignoring case. For example,
         * minecraft:the_nether gives NETHER, while a bare overworld without a colon, or any custom
         * dimension, gives OTHER.
         */
        public static DimensionGroup fromId(String id) {
            String normalized = id.toLowerCase(Locale.ROOT);
            if (normalized.endsWith(":overworld")) return OVERWORLD;
            if (normalized.endsWith(":the_nether")) return NETHER;
            if (normalized.endsWith(":the_end")) return END;
            return OTHER;
        }
    }

    public enum BiomeGroup {
        GENERAL("general"), DESERT("desert"), SNOW("snow"), SWAMP("swamp"), CAVE("cave"),
        OCEAN("ocean"), NETHER_WASTES("nether_wastes"), SOUL_SAND("soul_sand"), CRIMSON("crimson"),
        WARPED("warped"), BASALT("basalt"), END_MAIN("end_main"), END_HIGHLANDS("end_highlands"),
        END_MIDLANDS("end_midlands"), END_BARRENS("end_barrens"), END_ISLANDS("end_islands"), OTHER("other");

        private final String id;
        BiomeGroup(String id) { this.id = id; }
        public String id() { return id; }

        /**
         * Substring checks run in order and the first hit wins, so minecraft:frozen_ocean is OCEAN
         * because ocean is tested before frozen. Unmatched End and Nether biomes fall back to
         * END_MAIN and NETHER_WASTES, and a dimension outside the three named ones always gives
         * OTHER.
         */
        public static BiomeGroup fromId(DimensionGroup dimension, String biomeId) {
            String id = biomeId.toLowerCase(Locale.ROOT);
            if (dimension == DimensionGroup.END) {
                if (id.contains("highlands")) return END_HIGHLANDS;
                if (id.contains("midlands")) return END_MIDLANDS;
                if (id.contains("barrens")) return END_BARRENS;
                if (id.contains("small_end_islands") || id.contains("islands")) return END_ISLANDS;
                return END_MAIN;
            }
            if (dimension == DimensionGroup.NETHER) {
                if (id.contains("soul_sand")) return SOUL_SAND;
                if (id.contains("crimson")) return CRIMSON;
                if (id.contains("warped")) return WARPED;
                if (id.contains("basalt")) return BASALT;
                return NETHER_WASTES;
            }
            if (dimension != DimensionGroup.OVERWORLD) return OTHER;
            if (id.contains("ocean")) return OCEAN;
            if (id.contains("desert") || id.contains("badlands")) return DESERT;
            if (id.contains("swamp") || id.contains("mangrove")) return SWAMP;
            if (id.contains("snow") || id.contains("frozen") || id.contains("ice_") || id.contains("grove") || id.contains("peak")) return SNOW;
            if (id.contains("cave") || id.contains("deep_dark")) return CAVE;
            return GENERAL;
        }
    }

    public record Entry(String speciesId, int weight, int threatTier, Formation formation) {
        public Entry {
            // Tiers 0 to 3 are the range adjustedWeight scales by, and a positive weight lets
            // every entry be rolled.
            if (speciesId == null || speciesId.isBlank() || weight <= 0 || threatTier < 0
                    || threatTier > 3 || formation == null) {
                throw new IllegalArgumentException("Invalid spawn catalog entry");
            }
        }
    }

    public record Plan(
            Context context,
            NightSpawnBand band,
            String catalogId,
            String speciesId,
            Formation formation,
            int rarityRollShift,
            boolean replaceSpecies) {
        public Plan {
            if (context == null || band == null || catalogId == null || catalogId.isBlank()
                    || speciesId == null || speciesId.isBlank() || formation == null) {
                throw new IllegalArgumentException("Invalid spawn director plan");
            }
        }
    }
}
