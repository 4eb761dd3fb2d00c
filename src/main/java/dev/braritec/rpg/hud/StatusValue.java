/*
 * Wraps a current and maximum pair and derives everything the HUD shows from it: a clamped
 * current, a fill ratio, a pixel fill width and formatted text. Every derived method first checks
 * isAvailable and falls back to zero or dash placeholders, so NaN, infinite or non-positive
 * maximums never reach arithmetic or formatting.
 */
package dev.braritec.rpg.hud;

import java.util.Locale;

/** A HUD value is meaningful only with a positive, finite maximum. */
public record StatusValue(double current, double maximum) {
    public boolean isAvailable() {
        return Double.isFinite(current) && Double.isFinite(maximum) && maximum > 0.0D;
    }

    /** True when an available value lies outside the range from zero to its maximum. */
    public boolean isOutOfRange() {
        return isAvailable() && (current < 0.0D || current > maximum);
    }

    public double displayCurrent() {
        // Clamping here also bounds ratio, fillPixels and both text forms, while isOutOfRange
        // still reports the raw value.
        return isAvailable() ? Math.clamp(current, 0.0D, maximum) : 0.0D;
    }

    public double ratio() {
        return isAvailable() ? displayCurrent() / maximum : 0.0D;
    }

    /** Filled width in whole pixels, rounded from the current ratio. */
    public int fillPixels(int availableWidth) {
        if (availableWidth <= 0) {
            return 0;
        }
        // For example, a ratio of 0.5 over 117 pixels rounds 58.5 to 59.
        return Math.clamp((int) Math.round(availableWidth * ratio()), 0, availableWidth);
    }

    public String displayText() {
        if (!isAvailable()) {
            return "—/— —%";
        }
        return formatNumber(displayCurrent())
                + "/"
                + formatNumber(maximum)
                + " "
                + formatPercent(ratio());
    }

    public String compactText() {
        if (!isAvailable()) {
            return "—/—";
        }
        return formatNumber(displayCurrent()) + "/" + formatNumber(maximum);
    }

    /** Rounds to one decimal place and omits the decimal for whole numbers. */
    public static String formatNumber(double value) {
        if (!Double.isFinite(value)) {
            return "—";
        }
        // For example, 2.25 becomes 2.3 and 7.96 becomes 8.0, which prints as "8".
        double rounded = Math.round(value * 10.0D) / 10.0D;
        if (rounded == Math.rint(rounded)) {
            return Long.toString((long) rounded);
        }
        return String.format(Locale.ROOT, "%.1f", rounded);
    }

    public static String formatPercent(double ratio) {
        double bounded = Math.clamp(ratio, 0.0D, 1.0D);
        // Only an exact 0 or 1 prints as 0% or 100%. Values close to either end print "<1%" or
        // ">99%", so a nearly full bar never reads as full; for example, 0.996 gives ">99%".
        if (bounded == 0.0D) {
            return "0%";
        }
        if (bounded == 1.0D) {
            return "100%";
        }
        double percentage = bounded * 100.0D;
        if (percentage < 1.0D) {
            return "<1%";
        }
        if (percentage > 99.0D) {
            return ">99%";
        }
        return Math.round(percentage) + "%";
    }
}
