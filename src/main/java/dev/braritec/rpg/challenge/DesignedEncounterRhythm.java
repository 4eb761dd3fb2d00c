/*
 * Limits how often a designed encounter may fire, per run, within each level.
 */
package dev.braritec.rpg.challenge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/** Rate-limits encounter beats per spatial run and level. */
public final class DesignedEncounterRhythm {
    /**
     * A beat for the same run is refused when it comes less than 20 game ticks after that run's
     * previous beat.
     */
    private static final int MIN_INTERVAL_TICKS = 20;
    private static final int MAX_TRACKED_BEATS = 512;
    /**
     * Keyed weakly by level, so a level that is no longer referenced drops its history.
     */
    private static final Map<ServerLevel, Map<String, Long>> LAST =
            new WeakHashMap<>();

    /**
     * Returns true, with nothing recorded, for a foe outside any run or a run with no spatial
     * data. A clock that moved backwards never blocks a beat.
     */
    public static boolean begin(ServerLevel level, Mob mob) {
        ChallengeGenerator run =
                ChallengeGeneratorState.get(level.getServer())
                        .encounterForFoe(mob.getUUID());
        if (run == null || run.spatial().isEmpty()) return true;
        Map<String, Long> times =
                LAST.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        long now = level.getGameTime();
        String key = run.rewardIdentity() + "/" + run.activation();
        Long previous = times.get(key);
        if (previous != null && now >= previous
                && now - previous < MIN_INTERVAL_TICKS) return false;
        // When 512 keys are stored, entries older than 200 ticks or stamped in the future are
        // pruned; if the map is still full, the beat is refused.
        if (times.size() >= MAX_TRACKED_BEATS) {
            times.entrySet().removeIf(e ->
                    now < e.getValue() || now - e.getValue() > MIN_INTERVAL_TICKS * 10L);
        }
        if (times.size() >= MAX_TRACKED_BEATS) return false;
        times.put(key, now);
        return true;
    }

    private DesignedEncounterRhythm() {
    }
}
