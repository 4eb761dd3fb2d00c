/*
 * Checks the railway content registered at start (copper rail block and item) and the rules the
 * linked-train tick applies: copper-rail mode speeds, acceleration and the coupling spring.
 */
package dev.braritec.rpg.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RailwayRulesTest {
    @Test
    void copperRailIsRegisteredWithItsItem() {
        // Called only to make sure the server has started, so the block and item registrations
        // exist before the lookups.
        TestServer.host();
        assertSame(RailwayBlocks.COPPER_RAIL, BuiltInRegistries.BLOCK.getValue(RailwayBlocks.COPPER_RAIL_ID));
        assertTrue(BuiltInRegistries.ITEM.containsKey(RailwayBlocks.COPPER_RAIL_ID));
    }

    @Test
    void accelerationClimbsTowardModeSpeedAndStationModeHolds() {
        // A speed of 0.20 in mode 2 rises one step of 0.03 to 0.23.
        assertEquals(0.23, RailwayRules.accelerate(new Vec3(0.20, 0, 0), Vec3.ZERO, 2).x, 1e-9);
        // A z speed of 0.50 in mode 1 comes back as 0.40.
        assertEquals(0.40, RailwayRules.accelerate(new Vec3(0, 0.1, 0.50), Vec3.ZERO, 1).z, 1e-9);
        // From rest, with direction (1, 0, 0) in mode 3, the cart gains 0.03 along x.
        assertEquals(0.03, RailwayRules.accelerate(Vec3.ZERO, new Vec3(1, 0, 0), 3).x, 1e-9);
        Vec3 still = new Vec3(0.3, 0, 0);
        // In station mode the very same vector instance is returned, not an equal copy.
        assertSame(still, RailwayRules.accelerate(still, Vec3.ZERO, RailwayRules.STATION_MODE));
    }

    @Test
    void couplingPullsOnlyBetweenSlackAndBreakDistance() {
        // Carts 1.30 apart get no pull, and 12.5 apart get none either; at 3 the pull is positive
        // and at 0.5 it is negative.
        assertEquals(Vec3.ZERO, RailwayRules.couplingImpulse(new Vec3(1.30, 0, 0)));
        assertEquals(Vec3.ZERO, RailwayRules.couplingImpulse(new Vec3(12.5, 0, 0)));
        assertTrue(RailwayRules.couplingImpulse(new Vec3(3, 0, 0)).x > 0);
        assertTrue(RailwayRules.couplingImpulse(new Vec3(0.5, 0, 0)).x < 0);
    }
}
