/*
 * Checks the player air-supply rule: players get 500 air, other entities keep theirs, and
 * non-positive requests are refused.
 */
package dev.braritec.rpg.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PlayerOxygenRulesTest {
    @Test
    void playersGetFiveHundredAirAndOthersKeepTheirs() {
        assertEquals(500, PlayerOxygenRules.maximumAirSupply(true, 300));
        assertEquals(300, PlayerOxygenRules.maximumAirSupply(false, 300));
        assertThrows(IllegalArgumentException.class, () -> PlayerOxygenRules.maximumAirSupply(true, 0));
    }
}
