/*
 * Checks the ship hull rules (ShipRules): per-tier limits clamp to the table, hull size and
 * footprint checks in either orientation, quarter-turn docking and the bow heading.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ShipRulesTest {
    private static List<BlockPos> deck(int sizeX, int sizeZ, int height) {
        List<BlockPos> cells = new ArrayList<>();
        for (int x = 0; x < sizeX; x++) for (int z = 0; z < sizeZ; z++) cells.add(new BlockPos(x, 0, z));
        for (int y = 1; y < height; y++) cells.add(new BlockPos(0, y, 0));
        return cells;
    }

    /* Tier tables clamp outside 0..3 and speed drops with hull size and cargo. */
    @Test
    void tierLimitsAndSpeed() {
        assertEquals(256, ShipRules.blocks(7));
        assertEquals(64, ShipRules.blocks(-1));
        assertEquals(6, ShipRules.passengers(2));
        assertEquals(0.21 / (1 + 0.096 + 0.12), ShipRules.speed(2, 96, 3), 1e-9);
        assertTrue(ShipRules.speed(0, 64, 0) < ShipRules.speed(0, 32, 0));
    }

    /* A hull needs 8..budget cells and fits width x length either way round, up to 12 high. */
    @Test
    void hullSize() {
        assertTrue(ShipRules.size(deck(7, 4, 1), 1));
        assertTrue(ShipRules.size(deck(4, 7, 1), 1));
        assertFalse(ShipRules.size(deck(9, 9, 1), 1));
        assertTrue(ShipRules.size(deck(9, 9, 1), 2));
        assertFalse(ShipRules.size(deck(1, 7, 1), 0));
        assertFalse(ShipRules.size(deck(3, 3, 13), 3));
        assertFalse(ShipRules.size(deck(7, 10, 1), 0));
    }

    /* Docking turns local cells by quarter turns; the bow points along the longer side. */
    @Test
    void dockingAndHeading() {
        BlockPos origin = new BlockPos(2000, 64, 2000);
        assertEquals(new BlockPos(2000, 66, 2003), ShipRules.dock(new BlockPos(3, 2, 0), origin, 1));
        assertEquals(new BlockPos(1997, 64, 2000), ShipRules.dock(new BlockPos(3, 0, 0), origin, 2));
        assertEquals(1, ShipRules.quarter(100));
        assertEquals(3, ShipRules.quarter(-90));
        assertEquals(new Vec3(1, 0, 0), ShipRules.heading(deck(9, 3, 1)));
        assertEquals(new Vec3(0, 0, 1), ShipRules.heading(List.of()));
    }
}
