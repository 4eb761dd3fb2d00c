/*
 * Checks a clock on a lectern (SkyService.block): it opens the sky journal menu within eight
 * blocks, fails from farther away, and leaves other items and blocks to other handlers.
 */
package dev.braritec.rpg.industry.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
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

class SkyObservatoryTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* Clock on a near lectern opens the menu; a far lectern fails; a stick or a stone block pass. */
    @Test
    void clockOnLecternOpensJournal() {
        IndustryAdmission.at(2020, 4010, () -> {
            ServerPlayer p = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            BlockPos near = new BlockPos(2022, 70, 4010), far = new BlockPos(2020, 70, 4019);
            level.setBlock(near, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(far, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack clock = new ItemStack(Items.CLOCK);
            assertEquals(InteractionResult.SUCCESS, SkyService.block(p, clock, InteractionHand.MAIN_HAND, hit(near)));
            assertTrue(TestServer.run("tick 1").contains("menu: sky.braritec_rpg.title"));
            p.closeContainer();
            assertEquals(InteractionResult.FAIL, SkyService.block(p, clock, InteractionHand.MAIN_HAND, hit(far)));
            assertNull(SkyService.block(p, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit(near)));
            assertNull(SkyService.block(p, clock, InteractionHand.MAIN_HAND, hit(near.below())));
            level.setBlock(far, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }
}
