/*
 * Checks the dye tint of dynamic light: weak sources and neutral dyes give no colour, sources merge
 * channel by channel, and the tint multiplier keeps the peak channel white within the influence cap.
 */
package dev.braritec.rpg.dynamiclight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.DyeColor;
import org.junit.jupiter.api.Test;

class ColoredLightRulesTest {
    @Test
    void dyeContributionsMergeAndTintWithinBounds() {
        assertEquals(0, ColoredLightRules.contribution(DyeColor.RED, 3));
        assertEquals(0, ColoredLightRules.contribution(DyeColor.GRAY, 15));
        assertEquals(0, ColoredLightRules.contribution(null, 15));
        int red = ColoredLightRules.contribution(DyeColor.RED, 20);
        assertEquals(15, red >>> 24);
        assertEquals(red, ColoredLightRules.merge(0, red));
        assertEquals(0x0F0000C8 | 0x00C80000, ColoredLightRules.merge(0x0AC80000, 0x0F0000C8));
        assertEquals(0xFFFFB973, ColoredLightRules.tintMultiplier(0x0FC86400));
        assertEquals(0xFFFFFFFF, ColoredLightRules.tintMultiplier(0));
        assertEquals(0xFFFFFFFF, ColoredLightRules.tintMultiplier(0x0FA09A96));
        int tint = ColoredLightRules.tintMultiplier(red);
        assertEquals(0xFF, tint >>> 16 & 0xFF);
        assertTrue((tint & 0xFF) >= Math.round(255 * 0.45f));
    }
}
