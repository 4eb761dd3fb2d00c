/*
 * An integer pixel rectangle in GUI coordinates, used by the status HUD and the spyglass panel
 * layouts. x and y are the top-left corner; right and bottom are the exclusive far edges, so
 * right() - x() is always the width and bottom() - y() the height.
 */
package dev.braritec.rpg.hud;

/** Axis-aligned rectangle in scaled GUI pixels; a zero-sized rectangle draws nothing. */
public record HudRect(int x, int y, int width, int height) {

    /** Exclusive right edge. */
    public int right() {
        return x + width;
    }

    /** Exclusive bottom edge. */
    public int bottom() {
        return y + height;
    }
}
