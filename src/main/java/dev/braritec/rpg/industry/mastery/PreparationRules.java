/*
 * Supplies master preparation balance, loaded once from a bundled JSON resource into a shared
 * record. The compact constructor checks durations, delays, penalties and each base/maximum effect
 * pair, so any load failure stops class initialisation. scale() turns a grade into a value along a
 * linear curve that callers pass in.
 */
package dev.braritec.rpg.industry.mastery;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Balance for master preparation durations and effect curves. */
public record PreparationRules(
        Map<String, Integer> durationTicks,
        int spellDelayBase,
        int spellDelayMaximum,
        double healingReductionBase,
        double healingReductionMaximum,
        double knockbackReductionBase,
        double knockbackReductionMaximum,
        double climateReliefBase,
        double climateReliefMaximum,
        double temperReductionBase,
        double temperReductionMaximum,
        int temperMaximumTicks,
        double steadfastMovementPenalty
) {
    private static final PreparationRules CURRENT = load();

    public PreparationRules {
        // The duration map must have exactly these six keys, so a missing or unknown preparation
        // name fails validation. Each duration must lie between 40 and 24,000 ticks.
        if (durationTicks == null || !durationTicks.keySet().equals(Set.of(
                "steadfast", "temper", "interference", "healing_saturation", "acclimation", "serenity"))
                || durationTicks.values().stream().anyMatch(v -> v == null || v < 40 || v > 24_000)
                || spellDelayBase < 1 || spellDelayMaximum < spellDelayBase || spellDelayMaximum > 40
                || temperMaximumTicks < 20 || temperMaximumTicks > 100
                || !Double.isFinite(steadfastMovementPenalty)
                || steadfastMovementPenalty < 0 || steadfastMovementPenalty > 0.3) {
            throw new IllegalArgumentException("Invalid master preparation durations or penalties");
        }
        // Each pair is a curve's value at grade 1 and grade 50. It must be finite, non-decreasing
        // and no higher than 0.75.
        for (double[] range : List.of(
                new double[]{healingReductionBase, healingReductionMaximum},
                new double[]{knockbackReductionBase, knockbackReductionMaximum},
                new double[]{climateReliefBase, climateReliefMaximum},
                new double[]{temperReductionBase, temperReductionMaximum})) {
            if (!Double.isFinite(range[0]) || !Double.isFinite(range[1])
                    || range[0] < 0 || range[1] < range[0] || range[1] > 0.75) {
                throw new IllegalArgumentException("Invalid master preparation effect curve");
            }
        }

        // Copied after validation, so the stored map is unmodifiable and later edits to the source
        // map cannot reach it.
        durationTicks = Map.copyOf(durationTicks);
    }

    public static PreparationRules get() {
        return CURRENT;
    }

    /**
     * Linear interpolation with the grade clamped to 1 through 50, so grade 1 gives base and 50
     * gives maximum. For example, base 0.1, maximum 0.5 and grade 25 give 0.1 + 0.4 * 24 / 49,
     * about 0.296. Grade 0 counts as 1, and grade 99 as 50. The method itself does not check that
     * maximum is at least base.
     */
    public static double scale(int grade, double base, double maximum) {
        return base + (maximum - base) * (Math.clamp(grade, 1, 50) - 1) / 49.0;
    }

    private static PreparationRules load() {
        try (InputStream in = PreparationRules.class.getResourceAsStream(
                "/data/braritec_rpg/balance/master_preparations.json")) {
            if (in == null) throw new IOException("master_preparations.json missing");
            return Objects.requireNonNull(new Gson().fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), PreparationRules.class));
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load Forest preparation balance", failure);
        }
    }
}
