/*
 * Checks the status bar geometry: two centred columns with split hunger and thirst on wide screens,
 * one stacked column on narrow ones, refused viewports, and the vanilla row heights and half-icon
 * counts the survival rows are placed from.
 */
package dev.braritec.rpg.hud;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatusHudLayoutTest {
    @Test
    void wideScreensGetTwoColumnsAndNarrowOnesAStack() {
        // At width 300 the columns are centred with 30 pixels left on each side: health spans x 30
        // to 146, while hunger (153 to 209) and thirst (212 to 269) split the right column's 117
        // pixels, and energy sits 10 pixels above them at y 182.
        StatusHudLayout wide = StatusHudLayout.calculate(300, 240, 0);
        assertFalse(wide.stacked());
        assertEquals(new HudRect(30, 192, 117, 9), wide.health());
        assertEquals(new HudRect(153, 192, 57, 9), wide.hunger());
        assertEquals(new HudRect(212, 192, 58, 9), wide.thirst());
        assertEquals(new HudRect(153, 182, 117, 9), wide.energy());
        // At width 200 the layout stacks; hunger lands at y 172 and air sits 30 pixels above
        // energy.
        StatusHudLayout narrow = StatusHudLayout.calculate(200, 240, 2);
        assertTrue(narrow.stacked());
        assertEquals(172, narrow.hunger().y());
        assertEquals(narrow.energy().y() - 30, narrow.air().y());
        assertEquals(68, StatusHudLayout.reservedHeightFromBottom(300));
        // A height of 60 and a width of 12 are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> StatusHudLayout.calculate(300, 60, 0));
        assertThrows(IllegalArgumentException.class, () -> StatusHudLayout.calculate(12, 240, 0));
    }

    @Test
    void vanillaRowsAndHalfIconsPlaceTheSurvivalRows() {
        assertEquals(20, SurvivalHudLayout.vanillaHeight(40.0, 0.0, 0, false, 0));
        assertEquals(40, SurvivalHudLayout.vanillaHeight(20.0, 0.0, 0, true, 15));
        // halves rounds 7.1 up to 8, maps NaN to 0 and caps 30 at the maximum of 20.
        assertEquals(8, SurvivalHudLayout.halves(7.1, 20.0));
        assertEquals(0, SurvivalHudLayout.halves(Double.NaN, 20.0));
        assertEquals(20, SurvivalHudLayout.halves(30.0, 20.0));
        // For these inputs the survival rows use an 8-pixel step, start at y 170 and end at x 105.
        SurvivalHudLayout layout = SurvivalHudLayout.calculate(200, 240, 100, 20);
        assertEquals(8, layout.step());
        assertEquals(170, layout.y());
        assertEquals(105, layout.right());
    }
}
