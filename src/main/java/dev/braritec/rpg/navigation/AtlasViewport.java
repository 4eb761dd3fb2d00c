/*
 * Computes the pixel size of one square tile so columns by rows fit the area, capped at 128, then
 * scaled by a zoom clamped to 0.5–2.5, or 1 when not finite.
 */
package dev.braritec.rpg.navigation;

public final class AtlasViewport {
    private AtlasViewport() {
    }

    public static int tileSize(int availableWidth, int availableHeight, int columns, int rows, float zoom) {
        float safeZoom = Float.isFinite(zoom) ? Math.clamp(zoom, 0.5F, 2.5F) : 1.0F;
        float fitted = Math.min(
            128.0F,
            Math.min(
                (float) Math.max(1, availableWidth) / Math.max(1, columns),
                (float) Math.max(1, availableHeight) / Math.max(1, rows)
            )
        );
        return Math.max(1, (int) Math.floor(fitted * safeZoom));
    }
}
