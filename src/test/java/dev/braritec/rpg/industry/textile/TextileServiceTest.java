/*
 * Checks woven fabric on a loom (TextileService.block): the tailoring menu opens; other items or
 * blocks are passed on.
 */
package dev.braritec.rpg.industry.textile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.mill.MillCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TextileServiceTest {
    /* Fabric on the loom opens tailoring; string on the loom and fabric on stone are not handled. */
    @Test
    void fabricOnLoomOpensTailoring() {
        // The body runs inside IndustryAdmission.at for the point the loom is placed beside, two
        // blocks east along x.
        IndustryAdmission.at(2080, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos loom = new BlockPos(2082, 70, 2100);
            TestServer.host().server().overworld().setBlock(loom, Blocks.LOOM.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack fabric = new ItemStack(MillCatalog.item("woven_fabric"));
            // The fabric is both held in the main hand and passed to TextileService.block, so the
            // hand and the stack given to the call agree.
            p.setItemInHand(InteractionHand.MAIN_HAND, fabric);
            // SUCCESS marks the use as handled, but the menu only appears in the host's output
            // after a tick, which is why the next line runs tick 1.
            assertEquals(InteractionResult.SUCCESS, TextileService.block(p, fabric, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(loom), Direction.UP, loom, false)));
            assertTrue(TestServer.run("tick 1").contains("menu: textile.braritec_rpg.title"));
            // Closing the menu keeps the two refusals below from running with tailoring still
            // open.
            p.closeContainer();
            // A null result means the use is passed on, here because string is not woven fabric.
            assertNull(TextileService.block(p, new ItemStack(Items.STRING), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(loom), Direction.UP, loom, false)));
            // Fabric aimed at the block below the loom, which is not a loom, is also passed on
            // with null.
            assertNull(TextileService.block(p, fabric, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(loom.below()), Direction.UP, loom.below(), false)));
        });
    }
}
