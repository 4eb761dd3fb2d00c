/*
 * Ignores the mouse and places the tooltip at its stored anchor, kept at least 6 pixels inside the
 * given viewport.
 */
package dev.braritec.rpg.settlement.workshop;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Places workshop tooltips at a fixed anchor, clamped inside the viewport. */
public record WorkshopTooltipPositioner(int viewportWidth, int viewportHeight,
                                        int anchorX, int anchorY)
    implements ClientTooltipPositioner {
    @Override
    public Vector2ic positionTooltip(int windowWidth, int windowHeight, int mouseX,
                                     int mouseY, int tooltipWidth, int tooltipHeight) {
        // A tooltip wider than the viewport minus margins makes maxX fall back to 6, keeping
        // clamp's bounds ordered and pinning it left; a 300-wide viewport and 200-wide tooltip
        // allow x up to 94.
        int maxX = Math.max(6, viewportWidth - tooltipWidth - 6);
        int maxY = Math.max(6, viewportHeight - tooltipHeight - 6);
        return new Vector2i(Math.clamp(anchorX, 6, maxX), Math.clamp(anchorY, 6, maxY));
    }
}
