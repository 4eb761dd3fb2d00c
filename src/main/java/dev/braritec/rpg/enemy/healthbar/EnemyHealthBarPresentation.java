/*
 * Wraps a non-null StatusValue and turns a measured text width into bar dimensions. These are the
 * total width, the width inside the one-pixel border, and the filled part, which
 * StatusValue.fillPixels computes from that inner width.
 */
package dev.braritec.rpg.enemy.healthbar;

import dev.braritec.rpg.hud.StatusValue;

import java.util.Objects;

public record EnemyHealthBarPresentation(StatusValue health) {
    public static final int MINIMUM_WIDTH = 64;
    public static final int HORIZONTAL_PADDING = 3;
    public static final int BORDER = 1;
    public static final int HEIGHT = 11;

    public EnemyHealthBarPresentation {
        Objects.requireNonNull(health, "health");
    }

    public String text() {
        return health.displayText();
    }

    public boolean isRenderable() {
        return health.isAvailable();
    }

    public int widthForText(final int textWidth) {
        // Negative text widths count as 0. For example, text 40 wide gives 46, which is raised to
        // the minimum 64, while text 70 wide gives 76.
        return Math.max(
            MINIMUM_WIDTH,
            Math.max(0, textWidth) + HORIZONTAL_PADDING * 2
        );
    }

    public int innerWidth(final int totalWidth) {
        // Removes the border from both sides: 64 gives 62, and any total below 2 gives 0.
        return Math.max(0, totalWidth - BORDER * 2);
    }

    public int filledWidth(final int totalWidth) {
        return health.fillPixels(innerWidth(totalWidth));
    }
}
