/*
 * Checks the rules of bat support for hostiles: bosses and dead or removed mobs get no support,
 * the recipient count is bounded, and a stable hash always picks an affinity.
 */
package dev.braritec.rpg.mobai;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatSupportRulesTest {
    @Test
    void supportSkipsBossesAndGoneMobsAndIsBounded() {
        assertTrue(BatSupportRules.canSupport(true, true, false, "minecraft:zombie"));
        assertFalse(BatSupportRules.canSupport(true, true, false, "minecraft:warden"));
        assertFalse(BatSupportRules.canSupport(true, true, true, "minecraft:zombie"));
        assertFalse(BatSupportRules.canSupport(false, true, false, "minecraft:zombie"));
        assertEquals(3, BatSupportRules.boundedRecipients(7, 3));
        assertEquals(0, BatSupportRules.boundedRecipients(-2, 5));
        assertEquals(BatSupportRules.Affinity.values()[3], BatSupportRules.affinity(-5));
    }
}
