/*
 * Computes where the spyglass info panel sits on screen and chooses FULL, COMPACT or HIDDEN from
 * the GUI size. It keeps a band around the crosshair clear and reserves space at the top and above
 * the status HUD at the bottom. It prefers the right side, falls back to the left, and centres the
 * panel vertically in the remaining height. Any layout that cannot fit at least five rows becomes
 * the single canonical hidden layout, which the constructor enforces.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.hud.HudRect;
import dev.braritec.rpg.hud.StatusHudLayout;

/**
 * Immutable anchor geometry for the native sniper overlay.
 */
public record SpyglassPanelLayout(
    SpyglassPanelLayout.Mode mode,
    HudRect rect,
    int maximumRows,
    int rowHeight
) {

    public enum Mode {
        FULL,
        COMPACT,
        HIDDEN
    }

    private static final int SCREEN_MARGIN = 6;
    private static final int CENTER_HALF_WIDTH = 18;
    private static final int CENTER_GAP = 10;
    private static final int TOP_RESERVE = 24;
    private static final int MINIMUM_BOTTOM_RESERVE = 58;
    private static final int FULL_WIDTH = 196;
    private static final int COMPACT_WIDTH = 126;
    private static final int HEADER_HEIGHT = 18;
    private static final int FULL_ROW_HEIGHT = 10;
    private static final int COMPACT_ROW_HEIGHT = 9;
    private static final HudRect HIDDEN_RECT = new HudRect(0, 0, 0, 0);

    public SpyglassPanelLayout {
        if (mode == null || rect == null || maximumRows < 0 || rowHeight < 0) {
            throw new IllegalArgumentException("Invalid spyglass panel layout");
        }
        if (mode == Mode.HIDDEN
            && (!rect.equals(HIDDEN_RECT) || maximumRows != 0 || rowHeight != 0)) {
            throw new IllegalArgumentException("Hidden spyglass layout must use canonical empty geometry");
        }
    }

    /**
     * Example: a 480x270 GUI with 10 desired rows and a status HUD reserve of at most 53. The
     * centre band is 222..258 and sideCapacity is 206. availableHeight is 270 - 24 - 58 = 188,
     * which is below 220, so the mode is COMPACT with width 126. maximumRows is (188 - 22) / 9 =
     * 18 and height is 18 + 90 + 4 = 112. x is 480 - 6 - 126 = 348, and y is 24 + (188 - 112) / 2
     * = 62.
     */
    public static SpyglassPanelLayout calculate(
        final int guiWidth,
        final int guiHeight,
        final int desiredRows
    ) {
        if (guiWidth <= 0 || guiHeight <= 0 || desiredRows < 0) {
            return hidden();
        }

        final int centerLeft = guiWidth / 2 - CENTER_HALF_WIDTH;
        final int centerRight = guiWidth / 2 + CENTER_HALF_WIDTH;
        final int sideCapacity = Math.max(
            centerLeft - CENTER_GAP - SCREEN_MARGIN,
            guiWidth - SCREEN_MARGIN - (centerRight + CENTER_GAP)
        );
        final int bottomReserve = Math.max(
            MINIMUM_BOTTOM_RESERVE,
            StatusHudLayout.reservedHeightFromBottom(guiWidth) + 5
        );
        final int availableHeight = guiHeight - TOP_RESERVE - bottomReserve;
        final Mode mode;
        final int width;
        final int rowHeight;
        if (sideCapacity >= FULL_WIDTH && availableHeight >= 220) {
            mode = Mode.FULL;
            width = FULL_WIDTH;
            rowHeight = FULL_ROW_HEIGHT;
        } else if (sideCapacity >= COMPACT_WIDTH) {
            mode = Mode.COMPACT;
            width = COMPACT_WIDTH;
            rowHeight = COMPACT_ROW_HEIGHT;
        } else {
            return hidden();
        }

        // The header and 4 pixels of padding come off before rows are counted, and Math.max stops
        // a short screen from producing a negative row count.
        final int maximumRows = Math.max(0, (availableHeight - HEADER_HEIGHT - 4) / rowHeight);
        if (maximumRows < 5) {
            return hidden();
        }
        // Extra desired rows are cut here; the record still reports maximumRows so callers know
        // how many rows fit.
        final int visibleRows = Math.min(desiredRows, maximumRows);
        final int height = HEADER_HEIGHT + visibleRows * rowHeight + 4;
        final int rightX = guiWidth - SCREEN_MARGIN - width;
        final int leftX = SCREEN_MARGIN;
        final int x;
        if (rightX >= centerRight + CENTER_GAP) {
            x = rightX;
        } else if (leftX + width <= centerLeft - CENTER_GAP) {
            x = leftX;
        } else {
            return hidden();
        }
        final int y = TOP_RESERVE + Math.max(0, (availableHeight - height) / 2);
        return new SpyglassPanelLayout(mode, new HudRect(x, y, width, height), maximumRows, rowHeight);
    }

    private static SpyglassPanelLayout hidden() {
        return new SpyglassPanelLayout(Mode.HIDDEN, HIDDEN_RECT, 0, 0);
    }
}
