/*
 * Checks the status HUD maths: values clamped to their bar with text that never reads full too
 * early, visual settings cycling and falling back to defaults, and the mining outcome.
 */
package dev.braritec.rpg.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StatusHudRulesTest {
    @Test
    void valuesAreClampedAndFormatted() {
        // A value of 25 against a maximum of 20 is flagged, yet the fill is clamped to the full
        // 117 pixels and the text reads 20/20.
        StatusValue over = new StatusValue(25, 20);
        assertTrue(over.isOutOfRange());
        assertEquals(117, over.fillPixels(117));
        assertEquals("20/20 100%", over.displayText());
        // Half of 117 is 58.5, and the expected 59 shows the fill rounds the half up.
        assertEquals(59, new StatusValue(10, 20).fillPixels(117));
        // 0.996 would round to 100 percent, so it is shown as >99% instead and the text never
        // claims full early.
        assertEquals(">99%", StatusValue.formatPercent(0.996));
        assertEquals("8", StatusValue.formatNumber(7.96));
        // A maximum of 0 makes the value unavailable, and every number in the text turns into a
        // dash.
        assertFalse(new StatusValue(5, 0).isAvailable());
        assertEquals("—/— —%", new StatusValue(5, 0).displayText());
    }

    @Test
    void visualSettingsCycleAndSanitize() {
        // Stepping the scale past 125 wraps round to 60.
        assertEquals(60, new HudVisualSettings(125, 85, HudVisualSettings.Palette.CLASSIC).nextScale().scalePercent());
        // An unlisted scale, a null and an unknown palette name together fall back to DEFAULT.
        assertEquals(HudVisualSettings.DEFAULT, HudVisualSettings.sanitized(33, null, "no-such-palette"));
        // An alpha byte of 1 at 50 percent opacity stays 1 instead of dropping to 0.
        assertEquals(0x01000000, new HudVisualSettings(75, 50, HudVisualSettings.Palette.CLASSIC).alpha(0x01000000));
        // A scale of 80 is refused outright, unlike sanitized, which falls back.
        assertThrows(IllegalArgumentException.class, () -> new HudVisualSettings(80, 85, HudVisualSettings.Palette.CLASSIC));
    }

    @Test
    void miningOutcomeFollowsHardnessToolAndSpeed() {
        // Negative hardness is unbreakable whatever the tool; at hardness 3 the flag pair
        // true,false drops nothing, while false,false drops. A speed of 1.0 gives inefficient
        // drops, against efficient ones at 4.0.
        assertEquals(MiningInsightRules.Outcome.UNBREAKABLE, MiningInsightRules.assess(-1.0F, false, true, 8.0F));
        assertEquals(MiningInsightRules.Outcome.NO_DROPS, MiningInsightRules.assess(3.0F, true, false, 8.0F));
        assertEquals(MiningInsightRules.Outcome.INEFFICIENT_DROPS, MiningInsightRules.assess(3.0F, true, true, 1.0F));
        assertEquals(MiningInsightRules.Outcome.EFFICIENT_DROPS, MiningInsightRules.assess(3.0F, false, false, 4.0F));
    }
}
