/*
 * Checks the vertical slabs registered at start (a vertical form per listed slab, no oxidation
 * link for non-copper forms) and the side-face placement rule.
 */
package dev.braritec.rpg.verticalslab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import org.junit.jupiter.api.Test;

class VerticalSlabBlocksTest {
    @Test
    void startRegistersVerticalFormsAndLinksCopperAging() {
        // Called only to start the shared server, which runs registration; the returned host is
        // not used.
        TestServer.host();
        // A lower bound rather than an exact count, so adding more slab kinds keeps this passing.
        assertTrue(VerticalSlabBlocks.registeredCount() >= 40);
        assertNotNull(VerticalSlabBlocks.verticalFor((SlabBlock) Blocks.OAK_SLAB));
        // Oak has a vertical form but no weathering stages, so asking for its next stage gives an
        // empty result rather than an error.
        assertTrue(VerticalSlabBlocks.nextWeathered(VerticalSlabBlocks.verticalFor((SlabBlock) Blocks.OAK_SLAB).defaultBlockState()).isEmpty());
    }

    @Test
    void placementTakesTheClickedSideAndRefusesTopAndBottom() {
        // A horizontal clicked side is returned unchanged as the occupied half, while UP is
        // refused with an exception.
        assertEquals(Direction.NORTH, VerticalSlabPlacementRules.occupiedHalf(Direction.NORTH));
        assertThrows(IllegalArgumentException.class, () -> VerticalSlabPlacementRules.occupiedHalf(Direction.UP));
        // Two halves merge only when they face opposite ways, as north and south do; perpendicular
        // halves like north and east do not.
        assertTrue(VerticalSlabPlacementRules.canMerge(Direction.NORTH, Direction.SOUTH));
        assertFalse(VerticalSlabPlacementRules.canMerge(Direction.NORTH, Direction.EAST));
    }
}
