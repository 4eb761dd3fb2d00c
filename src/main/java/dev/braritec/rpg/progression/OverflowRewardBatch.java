/*
 * Turns a player's highest vanilla level into a count of earned reward rolls. It runs at most
 * MAX_ROLLS_PER_TICK of the unprocessed ones through OverflowRewardRules and returns the advanced
 * data, per-type award counts, rolls done and ranks still pending. The input data is never
 * mutated; the caller decides whether to store the result.
 */
package dev.braritec.rpg.progression;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntSupplier;

/** Procesa recompensas por milestone sin mutar estado compartido. */
public final class OverflowRewardBatch {
    public static final int MAX_ROLLS_PER_TICK = 64;

    private OverflowRewardBatch() {
    }

    public static Result process(
            OverflowRewardData current,
            int highestVanillaLevel,
            IntSupplier randomRoll) {
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(randomRoll, "randomRoll");

        // One roll per 10 levels past 1000: level 1037 gives 103 - 100 = 3, and any level below
        // 1010 gives 0.
        int earned = Math.max(0, highestVanillaLevel / 10 - 100);
        // Computed in long so a processedRanks above earned gives 0 rolls, not a negative count.
        // For example, earned 200 and processed 100 give 64 rolls now and 36 pending.
        int rolls = (int) Math.min(
                MAX_ROLLS_PER_TICK,
                Math.max(0L, (long) earned - current.processedRanks()));
        Map<OverflowRewardType, Integer> awards = new EnumMap<>(OverflowRewardType.class);
        OverflowRewardData next = current;
        for (int index = 0; index < rolls; index++) {
            // Each roll receives the data produced by the previous one, because every award lowers
            // that type's chance for the next roll.
            OverflowRewardRules.Result result = OverflowRewardRules.roll(next, randomRoll.getAsInt());
            next = result.data();
            if (result.awarded()) {
                awards.merge(result.reward(), 1, Integer::sum);
            }
        }
        // Map.copyOf returns an unmodifiable map. pendingRanks counts the earned ranks the tick
        // cap left unrolled.
        return new Result(next, Map.copyOf(awards), rolls, Math.max(0L, (long) earned - next.processedRanks()));
    }

    public record Result(OverflowRewardData data, Map<OverflowRewardType, Integer> awards,
                         int processedThisTick, long pendingRanks) {
    }
}
