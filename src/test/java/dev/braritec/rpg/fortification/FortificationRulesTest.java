/*
 * Checks which blocks count as fortification for hardness and explosion damage: air, beacons and
 * TNT never do, ordinary solid blocks do and get at least the minimum half-units.
 */
package dev.braritec.rpg.fortification;

import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FortificationRulesTest {

    @Test
    void onlyBreakableSolidBlocksAreFortifications() {
        assertFalse(FortificationRules.applies(Blocks.AIR.defaultBlockState()));
        assertFalse(FortificationRules.applies(Blocks.BEACON.defaultBlockState()));
        assertFalse(FortificationRules.applies(Blocks.TNT.defaultBlockState()));
        assertTrue(FortificationRules.applies(Blocks.STONE.defaultBlockState()));
        assertTrue(FortificationRules.halfUnits(Blocks.GLASS.defaultBlockState()) >= 2);
        assertTrue(FortificationRules.halfUnits(Blocks.GLASS.defaultBlockState()) % 2 == 0);
    }
}
