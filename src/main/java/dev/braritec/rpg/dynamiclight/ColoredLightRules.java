/*
 * Derives colored tint for dynamic light from dye colors, packed into one int with strength in the
 * top byte and red, green and blue below it. contribution() builds a packed value from one dye and
 * a light strength, merge() combines sources, and tintMultiplier() turns the result into an opaque
 * ARGB multiplier. A value of 0 means no colored light throughout, and distance falloff is
 * delegated to DynamicLightRules.
 */
package dev.braritec.rpg.dynamiclight;

import net.minecraft.world.item.DyeColor;

public final class ColoredLightRules {

    /**
     * Sources dimmer than this give no colored contribution.
     */
    public static final int MIN_SOURCE_LIGHT = 4;
    private static final int MAX_LIGHT = 15;
    private static final float MIN_CHROMA = 0.08f;
    private static final float MAX_COLOR_INFLUENCE = 0.55f;

    private ColoredLightRules() {}

    /** Packs the source color, scaled by strength, with the strength in the top byte. */
    public static int contribution(DyeColor color, int strength) {
        // Null or neutral dyes and weak sources give 0, e.g. strength 3 is below MIN_SOURCE_LIGHT.
        if (isNeutral(color) || strength < MIN_SOURCE_LIGHT) {
            return 0;
        }
        // Strength above 15 is capped so the top byte never exceeds 15.
        int clampedStrength = Math.min(MAX_LIGHT, strength);
        int diffuse = color.getTextureDiffuseColor();
        int red = scale(channel(diffuse, 16), clampedStrength);
        int green = scale(channel(diffuse, 8), clampedStrength);
        int blue = scale(channel(diffuse, 0), clampedStrength);
        int peak = Math.max(red, Math.max(green, blue));
        int floor = Math.min(red, Math.min(green, blue));
        // Near-gray results are dropped: peak 160 and floor 150 give chroma 0.0625, under 0.08, so
        // 0; strength 12 with channels 160, 40, 20 packs to 0x0CA02814.
        return peak <= 0 || (peak - floor) / (float) peak < MIN_CHROMA
                ? 0
                : clampedStrength << 24 | red << 16 | green << 8 | blue;
    }

    /** Channel-wise maximum of two packed contributions, strength included. */
    public static int merge(int first, int second) {
        if (first == 0) return second;
        if (second == 0) return first;
        // Each byte is maxed separately, so the merged hue can differ from both inputs, e.g. red
        // 200 blue 0 merged with red 0 blue 200 gives red 200 blue 200.
        return Math.max(channel(first, 24), channel(second, 24)) << 24
                | Math.max(channel(first, 16), channel(second, 16)) << 16
                | Math.max(channel(first, 8), channel(second, 8)) << 8
                | Math.max(channel(first, 0), channel(second, 0));
    }

    /** Builds an ARGB multiplier tinting toward the contribution's hue, bounded by MAX_COLOR_INFLUENCE. */
    public static int tintMultiplier(int contribution) {
        if (contribution == 0) return 0xffffffff;
        // Strength is capped again because a packed value from any source may carry a larger top
        // byte.
        int strength = Math.min(MAX_LIGHT, channel(contribution, 24));
        int red = channel(contribution, 16);
        int green = channel(contribution, 8);
        int blue = channel(contribution, 0);
        int peak = Math.max(red, Math.max(green, blue));
        int floor = Math.min(red, Math.min(green, blue));
        // These early returns give opaque white, the multiplier that leaves colors unchanged.
        if (strength <= 0 || peak <= 0) {
            return 0xffffffff;
        }
        float chroma = (peak - floor) / (float) peak;
        if (chroma < MIN_CHROMA) {
            return 0xffffffff;
        }
        // Influence rises with strength and chroma from 0.12 up to at most 0.55; strength 15 with
        // chroma 1 reaches the cap exactly.
        float influence = Math.min(
                MAX_COLOR_INFLUENCE,
                0.12f + 0.43f * (strength / (float) MAX_LIGHT) * chroma);
        // The peak channel always gets 255; e.g. channels 200, 100, 0 at influence 0.55 give 255,
        // 185 and 115, so 0xFFFFB973.
        return 0xff000000
                | multiplier(red, peak, influence) << 16
                | multiplier(green, peak, influence) << 8
                | multiplier(blue, peak, influence);
    }

    public static int strengthAt(
            double distanceSquared,
            int sourceStrength,
            int radius
    ) {
        return DynamicLightRules.lightAt(
                distanceSquared,
                sourceStrength,
                radius);
    }

    private static int scale(int channel, int strength) {
        // Scales linearly by strength over 15, e.g. channel 200 at strength 12 becomes 160.
        return Math.round(channel * (strength / (float) MAX_LIGHT));
    }

    private static int multiplier(int channel, int peak, float influence) {
        float normalized = channel / (float) peak;
        return Math.clamp(
                Math.round(255f * (1f - influence * (1f - normalized))),
                0,
                255);
    }

    private static int channel(int color, int shift) {
        // The unsigned shift keeps the top byte from sign-extending.
        return color >>> shift & 0xff;
    }

    private static boolean isNeutral(DyeColor color) {
        return color == null || color == DyeColor.WHITE
                || color == DyeColor.LIGHT_GRAY || color == DyeColor.GRAY
                || color == DyeColor.BLACK;
    }
}
