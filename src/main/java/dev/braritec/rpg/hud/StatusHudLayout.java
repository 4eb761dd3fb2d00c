/*
 * Computes integer pixel rectangles for the six status bars, measured from the bottom of the
 * screen, and switches to a stacked column when the width is below the scaled WIDE_THRESHOLD. The
 * wide layout has three rows: health, armor and air on the left, and on the right energy above the
 * split hunger and thirst bar. The stacked layout has five rows: hunger and thirst at the bottom,
 * then energy, health, armor and air. occupiedHeight uses the same row counts, so both the size
 * check in calculateAtBaseline and the reserved-space helpers agree with the rectangles built.
 */
package dev.braritec.rpg.hud;

/**
 * Integer layout for the custom status HUD. Wide viewports place the bars in two centred
 * columns; narrow viewports stack them in a single column.
 */
public record StatusHudLayout(
        HudRect health,
        HudRect armor,
        HudRect air,
        HudRect hunger,
        HudRect thirst,
        HudRect energy,
        boolean stacked) {
    private static final int MARGIN = 6;
    private static final int BAR_HEIGHT = 9;
    private static final int ROW_GAP = 1;
    private static final int BAR_WIDTH = 117;
    private static final int COLUMN_GAP = 6;
    /**
     * At 100% scale this equals two 117-pixel bars plus a 6-pixel gap plus two 6-pixel margins, so
     * the wide layout begins where both preferred widths fit.
     */
    private static final int WIDE_THRESHOLD = 252;
    private static final int VANILLA_STATUS_BASELINE = 39;

    public static boolean usesStackedLayout(int screenWidth) {
        return usesStackedLayout(screenWidth, 100);
    }

    public static boolean usesStackedLayout(int screenWidth, int scalePercent) {
        return screenWidth < scaled(WIDE_THRESHOLD, scalePercent);
    }

    public static int occupiedHeight(int screenWidth) {
        return occupiedHeight(screenWidth, 100);
    }

    /**
     * At 100%, the wide layout needs 3 bars and 2 gaps, which is 29 pixels; the stacked layout
     * needs 5 bars and 4 gaps, which is 49 pixels.
     */
    public static int occupiedHeight(int screenWidth, int scalePercent) {
        if (!usesStackedLayout(screenWidth, scalePercent)) {
            return scaledBarHeight(scalePercent) * 3
                    + scaled(ROW_GAP, scalePercent) * 2;
        }
        return scaledBarHeight(scalePercent) * 4
                + scaledBarHeight(scalePercent)
                + scaled(ROW_GAP, scalePercent) * 4;
    }

    /** Reserved bottom margin consumed by the custom and vanilla status rows. */
    public static int reservedHeightFromBottom(int screenWidth) {
        // Always measured at 100% scale. On a wide screen this is 39 + 29 = 68 pixels.
        return VANILLA_STATUS_BASELINE + occupiedHeight(screenWidth);
    }

    public static StatusHudLayout calculate(
            int screenWidth,
            int screenHeight,
            int reservedRowsAboveHotbar) {
        // Each reserved row lifts the baseline by 10 pixels, and negative counts are treated as
        // zero. For example, 2 rows give a baseline of 59.
        int verticalOffset = Math.max(0, reservedRowsAboveHotbar) * 10;
        return calculateAtBaseline(
                screenWidth,
                screenHeight,
                VANILLA_STATUS_BASELINE + verticalOffset);
    }

    public static StatusHudLayout calculateAtBaseline(
            int screenWidth,
            int screenHeight,
            int baselineFromBottom) {
        return calculateAtBaseline(screenWidth, screenHeight, baselineFromBottom, 100);
    }

    public static StatusHudLayout calculateAtBaseline(
            int screenWidth,
            int screenHeight,
            int baselineFromBottom,
            int scalePercent) {
        int margin = scaled(MARGIN, scalePercent);
        int barHeight = scaledBarHeight(scalePercent);
        int energyHeight = barHeight;
        int rowGap = scaled(ROW_GAP, scalePercent);
        int preferredWidth = scaled(BAR_WIDTH, scalePercent);
        int columnGap = scaled(COLUMN_GAP, scalePercent);
        int wideThreshold = scaled(WIDE_THRESHOLD, scalePercent);
        // Rejects viewports where the margins leave no width, the baseline is negative, or the
        // rows would not fit above the baseline.
        if (screenWidth <= margin * 2
                || baselineFromBottom < 0
                || screenHeight < baselineFromBottom
                        + occupiedHeight(screenWidth, scalePercent)) {
            throw new IllegalArgumentException("HUD viewport is too small");
        }
        // This is the top edge of the lowest row. For example, a height of 240, a baseline of 39
        // and a 9-pixel bar give 192.
        int bottomY = screenHeight - baselineFromBottom - barHeight;
        if (screenWidth >= wideThreshold) {
            // Bars shrink only when the screen is too narrow for the preferred width. At a width
            // of 300 and 100% scale: barWidth 117, startX 30, rightX 153.
            int barWidth = Math.min(preferredWidth, (screenWidth - margin * 2 - columnGap) / 2);
            int groupWidth = barWidth * 2 + columnGap;
            int startX = (screenWidth - groupWidth) / 2;
            int rightX = startX + barWidth + columnGap;
            int middleY = bottomY - barHeight - rowGap;
            int topY = middleY - barHeight - rowGap;
            int nutritionGap = scaled(2, scalePercent);
            // Hunger gets the floor half and thirst gets any odd pixel. For 117 pixels with a
            // 2-pixel gap, that is 57 and 58.
            int hungerWidth = (barWidth - nutritionGap) / 2;
            int thirstWidth = barWidth - nutritionGap - hungerWidth;
            int energyY = bottomY - energyHeight - rowGap;
            return new StatusHudLayout(
                    new HudRect(startX, bottomY, barWidth, barHeight),
                    new HudRect(startX, middleY, barWidth, barHeight),
                    new HudRect(startX, topY, barWidth, barHeight),
                    new HudRect(rightX, bottomY, hungerWidth, barHeight),
                    new HudRect(rightX + hungerWidth + nutritionGap, bottomY, thirstWidth, barHeight),
                    new HudRect(rightX, energyY, barWidth, energyHeight),
                    false);
        }
        int width = Math.min(preferredWidth, screenWidth - margin * 2);
        int x = (screenWidth - width) / 2;
        int step = barHeight + rowGap;
        // Caps the gap on very narrow columns; for example, a 3-pixel column gets a 1-pixel gap.
        int nutritionGap = Math.min(scaled(2, scalePercent), Math.max(1, width - 2));
        int hungerWidth = (width - nutritionGap) / 2;
        int thirstWidth = width - nutritionGap - hungerWidth;
        int energyY = bottomY - energyHeight - rowGap;
        // Health, armor and air are stacked one, two and three steps above the energy row.
        return new StatusHudLayout(
                new HudRect(x, energyY - step, width, barHeight),
                new HudRect(x, energyY - step * 2, width, barHeight),
                new HudRect(x, energyY - step * 3, width, barHeight),
                new HudRect(x, bottomY, hungerWidth, barHeight),
                new HudRect(x + hungerWidth + nutritionGap, bottomY, thirstWidth, barHeight),
                new HudRect(x, energyY, width, energyHeight),
                true);
    }

    public static int scaledRowStep(int scalePercent) {
        return scaledBarHeight(scalePercent) + scaled(ROW_GAP, scalePercent);
    }

    private static int scaledBarHeight(int scalePercent) {
        // Bars are never shorter than 9 pixels. At 75% scale, round(6.75) = 7 is raised back to 9,
        // while 125% gives 11.
        return Math.max(BAR_HEIGHT, scaled(BAR_HEIGHT, scalePercent));
    }

    private static int scaled(int value, int scalePercent) {
        if (scalePercent <= 0) {
            throw new IllegalArgumentException("HUD scale must be positive");
        }
        // The result is at least 1, so ROW_GAP stays 1 at every supported scale, for example
        // round(0.6) at 60%.
        return Math.max(1, Math.round(value * scalePercent / 100.0F));
    }
}
