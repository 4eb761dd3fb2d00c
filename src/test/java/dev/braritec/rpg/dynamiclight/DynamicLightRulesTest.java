/*
 * Checks the dynamic light maths: held-item light capped by the setting, distance falloff within
 * the radius, and settings cycling and sanitizing to the supported values.
 */
package dev.braritec.rpg.dynamiclight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/**
 * The rule functions and the settings record are checked with fixed inputs, with no server.
 */
class DynamicLightRulesTest {
    @Test
    void heldLightIsCappedAndFallsOffWithinTheRadius() {
        // A torch and a lantern held together give 13, the cap passed in, not more.
        assertEquals(13, DynamicLightRules.heldLight(new ItemStack(Items.TORCH), new ItemStack(Items.LANTERN), 13));
        // A redstone torch alone gives 7 under a cap of 15, and a non-light item gives 0.
        assertEquals(7, DynamicLightRules.heldLight(new ItemStack(Items.REDSTONE_TORCH), ItemStack.EMPTY, 15));
        assertEquals(0, DynamicLightRules.heldLight(new ItemStack(Items.STONE), ItemStack.EMPTY, 15));
        // The first argument is a squared distance: 64 (8²) still gives light within radius 8,
        // while 65 falls outside and gives 0.
        assertEquals(14, DynamicLightRules.lightAt(0, 14, 8));
        assertEquals(7, DynamicLightRules.lightAt(4.5 * 4.5, 14, 8));
        assertEquals(1, DynamicLightRules.lightAt(64, 2, 8));
        assertEquals(0, DynamicLightRules.lightAt(65, 14, 8));
    }

    @Test
    void settingsCycleAndSanitizeToSupportedValues() {
        // From the default, the radius cycles to 10 and then to 6.
        assertEquals(10, DynamicLightSettings.DEFAULT.nextRadius().radius());
        assertEquals(6, DynamicLightSettings.DEFAULT.nextRadius().nextRadius().radius());
        assertEquals(15, DynamicLightSettings.DEFAULT.nextIntensity().maxLightLevel());
        // Null fields and the out-of-range 99 all fall back to the default settings.
        assertEquals(DynamicLightSettings.DEFAULT, DynamicLightSettings.sanitized(null, 7, 99, null, 3));
        // The constructor rejects a radius of 7 with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DynamicLightSettings(true, 7, 13));
    }
}
