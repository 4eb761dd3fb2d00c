/*
 * Holds a fixed table from spawner species name to the station tier it needs and the energy each
 * birth consumes, built once at class load. It also provides helpers that clamp stored energy and
 * test whether another shard's worth of energy still fits.
 */
package dev.braritec.rpg.industry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Station tier and per-birth energy cost for every supported spawner species. */
public final class SpawnerProgression {
    public static final int MAX_ENERGY = 256;
    public static final int ENERGY_PER_SHARD = 4;
    public static final int POPULATION_RADIUS = 16;
    public static final int POPULATION_LIMIT = 64;
    /**
     * Keeps insertion order and is read-only; get returns null for any name not listed.
     */
    public static final Map<String, Stage> STAGES;

    static {
        LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();
        group(stages, 2, 0, "cow pig chicken sheep squid cod salmon");
        group(stages, 3, 0, "zombie skeleton spider slime rabbit bee frog glow_squid");
        group(stages, 4, 0, "creeper witch blaze magma_cube phantom pufferfish");
        group(stages, 5, 0, "enderman ghast guardian drowned turtle goat iron_golem mooshroom");
        group(stages, 6, 0, "breeze");
        group(stages, 7, 1, "wither_skeleton shulker");
        // Highest-tier species that also consume energy per birth.
        group(stages, 7, 4, "evoker void_smith void_miner void_alchemist");
        STAGES = Collections.unmodifiableMap(stages);
    }

    /**
     * Splits the space-separated list and registers each species; a name that appears twice aborts
     * class initialisation with an IllegalStateException naming it.
     */
    private static void group(Map<String, Stage> map, int tier, int energy, String mobs) {
        for (String mob : mobs.split(" ")) {
            if (map.put(mob, new Stage(tier, energy)) != null) throw new IllegalStateException(mob);
        }
    }

    public static Stage get(String mob) {
        return STAGES.get(mob);
    }

    public static int stored(int value) {
        return Math.clamp(value, 0, MAX_ENERGY);
    }

    /**
     * True while a whole shard still fits: the limit is 256 - 4 = 252, so 252 passes and 253
     * fails, and negative input clamps to 0 and passes.
     */
    public static boolean room(int energy) {
        return stored(energy) <= MAX_ENERGY - ENERGY_PER_SHARD;
    }

    public record Stage(int station, int energyPerBirth) {}

    private SpawnerProgression() {}
}
