/*
 * Checks the mixed slab rules: the block is registered, plain and vertical slabs name their
 * material and occupied side, a mixed block splits back into its two halves, and the half under
 * the crosshair is chosen by the axis coordinate.
 */
package dev.braritec.rpg.mixedslab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import org.junit.jupiter.api.Test;

class MixedSlabRuntimeTest {
    @Test
    void slabsNameTheirMaterialAndSide() {
        TestServer.host();
        var top = Blocks.OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        assertEquals(SlabMaterial.OAK_SLAB, MixedSlabRuntime.source(top));
        assertEquals(Direction.UP, MixedSlabRuntime.occupied(top));
        assertNull(MixedSlabRuntime.occupied(top.setValue(SlabBlock.TYPE, SlabType.DOUBLE)));
        assertNull(MixedSlabRuntime.source(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void mixedBlockSplitsIntoItsHalves() {
        TestServer.host();
        var mixed = MixedSlabRuntime.block().defaultBlockState().setValue(MixedSlabBlock.AXIS, Direction.Axis.Y)
                .setValue(MixedSlabBlock.FIRST, SlabMaterial.OAK_SLAB).setValue(MixedSlabBlock.SECOND, SlabMaterial.STONE_SLAB);
        var bottom = MixedSlabRuntime.half(mixed, true);
        assertTrue(bottom.is(Blocks.OAK_SLAB));
        assertEquals(SlabType.BOTTOM, bottom.getValue(SlabBlock.TYPE));
        assertEquals(SlabType.TOP, MixedSlabRuntime.half(mixed, false).getValue(SlabBlock.TYPE));
        assertTrue(MixedSlabRuntime.half(mixed, false).is(Blocks.STONE_SLAB));
        assertTrue(MixedSlabRuntime.firstAt(Direction.Axis.Y, 0.9, 0.3, 0.9));
        assertFalse(MixedSlabRuntime.firstAt(Direction.Axis.Y, 0.1, 0.5, 0.1));
    }
}
