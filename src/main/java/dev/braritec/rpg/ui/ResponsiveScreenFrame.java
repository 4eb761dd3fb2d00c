/*
 * Fits a preferred-size rectangle inside a viewport by shrinking it to leave MARGIN on every side
 * and centring it, then derives the right and bottom edges and equal tab widths from the result.
 */
package dev.braritec.rpg.ui;

/** Rectángulo centrado con un margen visual constante. */
public record ResponsiveScreenFrame(int x, int y, int width, int height) {
    public static final int MARGIN = 6;

    public static ResponsiveScreenFrame fit(int viewportWidth, int viewportHeight,
                                            int preferredWidth, int preferredHeight) {
        if (viewportWidth <= MARGIN * 2 || viewportHeight <= MARGIN * 2
                || preferredWidth <= 0 || preferredHeight <= 0) {
            throw new IllegalArgumentException("Invalid screen frame dimensions");
        }
        // Example: a 200x150 viewport with a preferred 320x100 gives w = min(320, 188) = 188 and h
        // = 100, so x = 6 and y = 25.
        int w = Math.min(preferredWidth, viewportWidth - MARGIN * 2);
        int h = Math.min(preferredHeight, viewportHeight - MARGIN * 2);
        return new ResponsiveScreenFrame((viewportWidth - w) / 2, (viewportHeight - h) / 2, w, h);
    }

    public int right() { return x + width; }
    public int bottom() { return y + height; }

    public int tabWidth(int tabCount, int spacing) {
        if (tabCount <= 0 || spacing < 0) {
            throw new IllegalArgumentException("Invalid tab geometry");
        }
        // Reserves 16 pixels plus the gaps between tabs; for example, width 176 with 4 tabs and
        // spacing 2 gives (176-16-6)/4 = 38. Math.max keeps narrow frames from returning zero or a
        // negative width.
        int available = width - 16 - spacing * (tabCount - 1);
        return Math.max(1, available / tabCount);
    }
}
