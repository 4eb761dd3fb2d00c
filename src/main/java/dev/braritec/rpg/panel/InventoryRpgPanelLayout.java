/*
 * Computes where the RPG side panel of the inventory screens sits and chooses EXPANDED, COMPACT or
 * HIDDEN from the free space beside the container. The panel prefers the left of the inventory,
 * past the recipe book when that is open on a wide screen, and falls back to the right, past the
 * status effects column. It is centred vertically and never wider than MAX_WIDTH. A screen too
 * short for the fixed panel height, or with no side wide enough for the compact width, gets the
 * single canonical hidden layout, which the constructor enforces.
 */
package dev.braritec.rpg.panel;

/**
 * Half-open pixel rectangle of the panel plus its mode. contentRowY gives the baseline of the
 * attribute and statistic rows, which the spend buttons share.
 */
public record InventoryRpgPanelLayout(int x, int y, int width, int height, Mode mode) {

    public enum Mode {
        HIDDEN,
        COMPACT,
        EXPANDED
    }

    private static final int SCREEN_MARGIN = 4;
    private static final int GAP = 4;
    /** Vanilla recipe book width (147) plus its 2-pixel gap to the inventory. */
    private static final int RECIPE_BOOK_SPAN = 149;
    /** Below this screen width the recipe book covers the inventory instead of pushing it right. */
    private static final int RECIPE_BOOK_SIDE_BY_SIDE_WIDTH = 379;
    /** Effects are drawn 2 pixels right of the container. */
    private static final int EFFECTS_GAP = 2;
    private static final int MAX_WIDTH = 190;
    private static final int EXPANDED_MIN_WIDTH = 140;
    /** Room for three 17-pixel compact tabs and the short attribute labels. */
    private static final int COMPACT_MIN_WIDTH = 64;
    /**
     * Room for the header, progress and section lines, the 40-pixel separator, seven 12-pixel
     * attribute rows and the profession catalogue button, which ends 140 pixels below the top.
     */
    private static final int PANEL_HEIGHT = 146;
    private static final int FIRST_ROW_OFFSET = 46;
    private static final int ROW_HEIGHT = 12;

    public InventoryRpgPanelLayout {
        if (mode == null || width < 0 || height < 0) {
            throw new IllegalArgumentException("Invalid inventory panel layout");
        }
        if (mode == Mode.HIDDEN && (x != 0 || y != 0 || width != 0 || height != 0)) {
            throw new IllegalArgumentException("Hidden inventory panel layout must use empty geometry");
        }
        if (mode != Mode.HIDDEN && (width == 0 || height == 0)) {
            throw new IllegalArgumentException("Visible inventory panel layout needs a size");
        }
    }

    /**
     * Example: a 480x270 screen, recipe book closed, inventory left edge 152, container 176, no
     * effects. The left side offers 152 - 4 - 4 = 144 pixels, which is at least 140, so the panel
     * is EXPANDED, 144 wide at x = 152 - 4 - 144 = 4 and y = (270 - 146) / 2 = 62.
     */
    public static InventoryRpgPanelLayout calculate(
            int screenWidth,
            int screenHeight,
            int inventoryLeft,
            int containerWidth,
            boolean recipeBookOpen,
            int effectsWidth
    ) {
        if (screenWidth <= 0 || screenHeight < PANEL_HEIGHT + SCREEN_MARGIN * 2 || containerWidth <= 0) {
            return hidden();
        }
        // With a side-by-side recipe book the free left area ends at the book's left edge; on a
        // narrow screen the book overlays the inventory and leaves the left side free.
        int leftEdge = recipeBookOpen && screenWidth >= RECIPE_BOOK_SIDE_BY_SIDE_WIDTH
                ? inventoryLeft - RECIPE_BOOK_SPAN
                : inventoryLeft;
        int leftSpace = leftEdge - GAP - SCREEN_MARGIN;
        int rightStart = inventoryLeft + containerWidth
                + (effectsWidth > 0 ? EFFECTS_GAP + effectsWidth : 0) + GAP;
        int rightSpace = screenWidth - SCREEN_MARGIN - rightStart;

        Mode mode;
        boolean left;
        if (leftSpace >= EXPANDED_MIN_WIDTH) {
            mode = Mode.EXPANDED;
            left = true;
        } else if (rightSpace >= EXPANDED_MIN_WIDTH) {
            mode = Mode.EXPANDED;
            left = false;
        } else if (leftSpace >= COMPACT_MIN_WIDTH) {
            mode = Mode.COMPACT;
            left = true;
        } else if (rightSpace >= COMPACT_MIN_WIDTH) {
            mode = Mode.COMPACT;
            left = false;
        } else {
            return hidden();
        }
        int width = Math.min(MAX_WIDTH, left ? leftSpace : rightSpace);
        // The left panel hugs the inventory (or the book); the right one starts just after the
        // effects column.
        int x = left ? leftEdge - GAP - width : rightStart;
        int y = Math.max(SCREEN_MARGIN, (screenHeight - PANEL_HEIGHT) / 2);
        return new InventoryRpgPanelLayout(x, y, width, PANEL_HEIGHT, mode);
    }

    /** Exclusive right edge. */
    public int right() {
        return x + width;
    }

    /** Exclusive bottom edge. */
    public int bottom() {
        return y + height;
    }

    public boolean visible() {
        return mode != Mode.HIDDEN;
    }

    /** Text row of the attribute or statistic at the given index, 12 pixels apart below the separator. */
    public int contentRowY(int row) {
        return y + FIRST_ROW_OFFSET + row * ROW_HEIGHT;
    }

    private static InventoryRpgPanelLayout hidden() {
        return new InventoryRpgPanelLayout(0, 0, 0, 0, Mode.HIDDEN);
    }
}
