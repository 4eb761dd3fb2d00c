/*
 * Checks the calibrated hopper registered at start: block and item under braritec_rpg:calibrated_hopper,
 * accepted by the vanilla hopper block entity.
 */
package dev.braritec.rpg.hopper;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import org.junit.jupiter.api.Test;

class CalibratedHopperBlocksTest {
    @Test
    void calibratedHopperIsRegisteredAndValidForTheHopperEntity() {
        TestServer.host();
        assertSame(CalibratedHopperBlocks.CALIBRATED_HOPPER, BuiltInRegistries.BLOCK.getValue(CalibratedHopperBlocks.ID));
        assertTrue(BuiltInRegistries.ITEM.containsKey(CalibratedHopperBlocks.ID));
        assertTrue(BlockEntityTypes.HOPPER.isValid(CalibratedHopperBlocks.CALIBRATED_HOPPER.defaultBlockState()));
    }
}
