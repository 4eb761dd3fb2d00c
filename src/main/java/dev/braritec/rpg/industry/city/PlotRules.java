/*
 * Defines the five plot expansion stages, and reads and checks a plot's expansion state from JSON.
 * Each stage sets the plot width, the seals and items to pay, and a display price. steps gives the
 * number of build steps needed to finish a stage. validate rejects stored states whose tiers or
 * progress fall outside these limits.
 */
package dev.braritec.rpg.industry.city;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public final class PlotRules {
    public record Stage(int size, int seals, Map<String, Integer> items, String price) {}

    public static final List<Stage> STAGES = List.of(
            new Stage(24, 10, Map.of("minecraft:emerald", 32), "32 esmeraldas + 10 sellos"),
            new Stage(48, 30, Map.of("minecraft:emerald_block", 16), "16 bloques de esmeralda + 30 sellos"),
            new Stage(96, 80, Map.of("minecraft:diamond", 32, "minecraft:emerald_block", 32), "32 diamantes + 32 bloques de esmeralda + 80 sellos"),
            new Stage(160, 200, Map.of("minecraft:netherite_ingot", 8, "minecraft:emerald_block", 64), "8 lingotes de netherita + 64 bloques de esmeralda + 200 sellos"),
            new Stage(240, 600, Map.of("minecraft:netherite_ingot", 32, "minecraft:emerald_block", 128), "32 lingotes de netherita + 128 bloques de esmeralda + 600 sellos"));

    public static final int MAX_TIER = STAGES.size() - 1;
    public static final int MAX_BUILDERS = 4;

    /**
     * A missing plotTier means the plot is already at the top tier.
     */
    public static int tier(JsonObject json) { return json.has("plotTier") ? json.get("plotTier").getAsInt() : MAX_TIER; }

    public static int activeTier(JsonObject json) {
        // Without activeTier, a plot fully built at the top tier is active at that tier, and
        // anything less has no active tier (-1).
        return json.has("activeTier") ? json.get("activeTier").getAsInt()
                : json.get("built").getAsInt() >= steps(MAX_TIER) ? MAX_TIER : -1;
    }

    public static int fromTier(JsonObject json) { return json.has("buildFromTier") ? json.get("buildFromTier").getAsInt() : -1; }

    public static int size(int tier) { return tier < 0 ? 0 : STAGES.get(tier).size(); }

    /**
     * Four steps per block of plot area, e.g. tier 0 gives 24*24*4 = 2304 and the top tier gives
     * 240*240*4 = 230400.
     */
    public static int steps(int tier) { return size(tier) * size(tier) * 4; }

    public static boolean contains(int tier, int relativeX, int relativeZ) {
        int r = size(tier) / 2;
        // Half-open around the centre, so exactly size blocks fit along each axis; tier 0 gives r
        // 12 and covers -12 to 11. Tier -1 has size 0 and contains nothing.
        return r > 0 && relativeX >= -r && relativeX < r && relativeZ >= -r && relativeZ < r;
    }

    public static void validate(JsonObject json) {
        int tier = tier(json), active = activeTier(json), from = fromTier(json), built = json.get("built").getAsInt();
        // Expects a built field. fromTier must be below the current tier, the active tier at most
        // the current one, and built between 0 and the current tier's steps.
        if (tier < 0 || tier > MAX_TIER || active < -1 || active > tier || from < -1 || from >= tier || built < 0 || built > steps(tier)) {
            throw new IllegalStateException("Invalid plot expansion state");
        }
        // An explicit active tier equal to the current tier is allowed only once every step is
        // built.
        if (json.has("activeTier") && active == tier && built != steps(tier)) throw new IllegalStateException("Incomplete plot marked active");
        if (json.has("roadsBuilt") && (json.get("roadsBuilt").getAsInt() < 0 || json.get("roadsBuilt").getAsInt() > 250_000)) {
            throw new IllegalStateException("Invalid city road progress");
        }
    }

    private PlotRules() {}
}
