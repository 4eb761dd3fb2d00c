/*
 * Counts spawn director outcomes and remembers the band, context, catalog and average MMR of the
 * most recent plan, for reporting. Every static method locks on the class, so updates and
 * snapshots from different threads do not interleave. decision calls record while already holding
 * that lock, which reentrant monitors allow. Callers supply the queued count at snapshot time.
 */
package dev.braritec.rpg.spawn;

import java.util.EnumMap;
import java.util.Map;

/** Thread-safe spawn director counters and last-decision state. */
public final class SpawnDirectorMetrics {
    /**
     * Holds only outcomes recorded at least once; absent keys read as zero through Snapshot.count.
     */
    private static final EnumMap<Outcome, Long> COUNTS = new EnumMap<>(Outcome.class);
    private static NightSpawnBand lastBand = NightSpawnBand.STANDARD;
    private static SpawnDirector.Context lastContext = SpawnDirector.Context.WORLD;
    private static String lastCatalog = "none";
    /**
     * Initial values, restored by clear; lastCatalog stays none until the first decision.
     */
    private static int lastAverageMmr = 1000;

    private SpawnDirectorMetrics() {}

    public enum Outcome {
        WORLD_PLANNED,
        WORLD_VANILLA,
        WORLD_QUEUED,
        WORLD_SAME_SPECIES,
        WORLD_REJECT_DAYLIGHT,
        WORLD_REJECT_NON_TERRESTRIAL,
        WORLD_REJECT_UNSUPPORTED_DIMENSION,
        WORLD_REJECT_CAP,
        WORLD_REJECT_INVALID,
        WORLD_SPAWNED,
        RAID_PROFILED,
        STRUCTURE_PLANNED,
        STRUCTURE_SPAWNED,
        STRUCTURE_REJECTED
    }

    public record Snapshot(
            NightSpawnBand band,
            SpawnDirector.Context context,
            String catalog,
            int averageMmr,
            int queued,
            Map<Outcome, Long> counts) {
        public Snapshot {
            // Copying keeps the snapshot fixed when later outcomes are counted.
            counts = Map.copyOf(counts);
        }

        public long count(Outcome outcome) {
            return counts.getOrDefault(outcome, 0L);
        }

        /**
         * Matches by name, so the WORLD_REJECT outcomes and STRUCTURE_REJECTED all count.
         */
        public long totalRejected() {
            return counts.entrySet().stream()
                    .filter(entry -> entry.getKey().name().contains("REJECT"))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
        }
    }

    public static synchronized void record(Outcome outcome) {
        COUNTS.merge(outcome, 1L, Long::sum);
    }

    public static synchronized void decision(SpawnDirector.Plan plan, int averageMmr) {
        lastBand = plan.band();
        lastContext = plan.context();
        lastCatalog = plan.catalogId();
        lastAverageMmr = averageMmr;
        // Every decision also bumps the planned count for its context.
        record(switch (plan.context()) {
            case WORLD -> Outcome.WORLD_PLANNED;
            case RAID -> Outcome.RAID_PROFILED;
            case STRUCTURE -> Outcome.STRUCTURE_PLANNED;
        });
    }

    public static synchronized Snapshot snapshot(int queued) {
        return new Snapshot(lastBand, lastContext, lastCatalog, lastAverageMmr, queued, Map.copyOf(COUNTS));
    }

    public static synchronized void clear() {
        COUNTS.clear();
        lastBand = NightSpawnBand.STANDARD;
        lastContext = SpawnDirector.Context.WORLD;
        lastCatalog = "none";
        lastAverageMmr = 1000;
    }
}
