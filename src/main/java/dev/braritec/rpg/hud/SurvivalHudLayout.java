/*
 * Estimates how tall the vanilla health and mount status rows are, then places two ten-icon rows
 * above them, split either side of the screen centre. halves converts a value into 0 to 20
 * half-icon units.
 */
package dev.braritec.rpg.hud;

/**
 * Survival HUD geometry placed above the height taken by the vanilla status rows.
 */
public record SurvivalHudLayout(int left, int right, int y, int step) {
    public static int vanillaHeight(
            double maxHealth,
            double absorption,
            int armor,
            boolean air,
            int mountHearts) {
        int hearts = (int) Math.ceil(Math.max(20.0D, maxHealth) + Math.max(0.0D, absorption));
        int rows = (int) Math.ceil(hearts / 20.0D);
        // Each extra row of 20 health adds a smaller offset, never below 3 pixels; armor adds a
        // 10-pixel row. For example, max health 40 gives 2 rows and 20 pixels. Mount hearts are
        // capped at 30, with 10 pixels per 10 hearts plus one row for air.
        int health = 10 + (rows - 1) * Math.max(10 - (rows - 2), 3) + (armor > 0 ? 10 : 0);
        int mount = 10 + (int) Math.ceil(Math.min(30, Math.max(0, mountHearts)) / 10.0D) * 10
                + (air ? 10 : 0);
        return Math.max(health, mount);
    }

    public static SurvivalHudLayout calculate(
            int width,
            int height,
            int scale,
            int nativeHeight) {
        // Scale 75 gives 8 and scale 100 gives 10. The step is then narrowed so that 20 icons fit
        // in the width minus 24; for example, a width of 200 gives at most 8.
        int step = Math.clamp(Math.round(8 * scale / 75.0F), 6, 10);
        step = Math.min(step, Math.max(4, (width - 24) / 20));
        int span = step * 10 + 1;
        // The two rows sit 5 pixels either side of centre. y is placed at least 20 pixels above
        // vanilla's 39-pixel base, with 11 more pixels on top, and is never less than 4.
        return new SurvivalHudLayout(
                width / 2 - span - 5,
                width / 2 + 5,
                Math.max(4, height - 39 - Math.max(20, nativeHeight) - 11),
                step);
    }

    public static int halves(double value, double maximum) {
        if (!Double.isFinite(value) || !Double.isFinite(maximum) || maximum <= 0.0D) {
            return 0;
        }
        // Rounds up, so any partial half counts; for example, 7.1 of 20 gives 8.
        return (int) Math.clamp(Math.ceil(value / maximum * 20.0D), 0.0D, 20.0D);
    }
}
