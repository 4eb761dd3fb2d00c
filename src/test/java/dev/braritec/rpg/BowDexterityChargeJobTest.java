/*
 * Checks the charge bonus BowDexterityChargeMixin and CrossbowResonanceChargeMixin take from
 * RpgAttributeRules.physicalChargeSpeedPercent: half a percent per dexterity point, capped at 20 points.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.attributes.RpgAttributeRules;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BowDexterityChargeJobTest {

    @Test
    void dexterityChargeBonusIsCapped() {
        assertEquals(0.0, RpgAttributeRules.physicalChargeSpeedPercent(new PrimaryAttributes(9, 9, 0, 9, 9, 9, 9)));
        assertEquals(6.0, RpgAttributeRules.physicalChargeSpeedPercent(new PrimaryAttributes(0, 0, 12, 0, 0, 0, 0)), 1e-9);
        assertEquals(10.0, RpgAttributeRules.physicalChargeSpeedPercent(new PrimaryAttributes(0, 0, 80, 0, 0, 0, 0)), 1e-9);
        assertThrows(NullPointerException.class, () -> RpgAttributeRules.physicalChargeSpeedPercent(null));
    }
}
