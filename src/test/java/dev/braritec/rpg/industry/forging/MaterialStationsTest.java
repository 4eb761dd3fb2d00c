/*
 * Checks the material anvil discount (MaterialStations.discountedCost): costs are scaled by the
 * percentage and rounded up, never below 1, and non-positive costs pass unchanged.
 */
package dev.braritec.rpg.industry.forging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaterialStationsTest {
    /* 7 at 85% is 6, 40 at 85% is 34, 1 at 10% stays 1, 0 and -3 are kept. */
    @Test
    void discountedCostRoundsUp() {
        assertEquals(6, MaterialStations.discountedCost(7, 85));
        assertEquals(34, MaterialStations.discountedCost(40, 85));
        assertEquals(1, MaterialStations.discountedCost(1, 10));
        assertEquals(0, MaterialStations.discountedCost(0, 50));
        assertEquals(-3, MaterialStations.discountedCost(-3, 50));
        assertEquals(Integer.MAX_VALUE, MaterialStations.discountedCost(Integer.MAX_VALUE, 100));
    }
}
