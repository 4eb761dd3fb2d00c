/*
 * Converts the pixel width available to a row's text into the width to lay out before glyph
 * scaling; only the energy row is scaled.
 */
package dev.braritec.rpg.hud;

public final class StatusHudTypography {
    /**
     * Glyph scale of the energy row's text; its logical text width is widened to match.
     */
    public static final float ENERGY_TEXT_SCALE = 0.75F;

    private StatusHudTypography() {
    }

    public static int logicalTextWidth(int availablePixels, boolean energyRow) {
        if (availablePixels < 1) {
            throw new IllegalArgumentException("Available text width must be positive");
        }
        // For example, 90 available pixels on the energy row give floor(90 / 0.75) = 120 logical
        // pixels.
        return energyRow ? Math.max(1, (int) Math.floor(availablePixels / ENERGY_TEXT_SCALE))
                : availablePixels;
    }
}
