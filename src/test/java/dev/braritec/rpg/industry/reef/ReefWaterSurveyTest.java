/*
 * Checks a brush on a prismarine reef root (ReefService.use) over a built pool: the survey counts
 * water blocks (the two seagrass among them, as seagrass holds water), seagrass, a living coral block
 * touching water and a walled shelter, and asks for fish next.
 */
package dev.braritec.rpg.industry.reef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ReefWaterSurveyTest {
    @Test
    void brushCountsWaterPlantsCoralAndShelter() {
        // The level is taken outside the admission body so the cleanup in finally can reach the
        // same blocks.
        var level = TestServer.host().server().overworld();
        BlockPos root = new BlockPos(2870, 70, 4870);
        IndustryAdmission.at(2850, 4850, () -> {
            try {
                // Builds an 11×7×11 box around the root: the two layers at dy −1 and 0 are stone,
                // the inner 9×9 square holds water at dy 1 and 2, and everything else is air. That
                // gives 9×9×2 = 162 water blocks before the changes below.
                for (BlockPos pos : BlockPos.betweenClosed(root.offset(-5, -1, -5), root.offset(5, 5, 5))) {
                    int dy = pos.getY() - root.getY();
                    boolean inner = Math.abs(pos.getX() - root.getX()) <= 4 && Math.abs(pos.getZ() - root.getZ()) <= 4;
                    BlockState state = dy <= 0 ? Blocks.STONE.defaultBlockState()
                            : inner && dy <= 2 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    level.setBlock(pos, state, Block.UPDATE_ALL);
                }
                level.setBlock(root, Blocks.PRISMARINE.defaultBlockState(), Block.UPDATE_ALL);
                // The two seagrass replace water, but seagrass holds water, so they still count
                // toward the water total.
                level.setBlock(root.offset(1, 1, 0), Blocks.SEAGRASS.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(root.offset(-1, 1, 0), Blocks.SEAGRASS.defaultBlockState(), Block.UPDATE_ALL);
                // The coral and the two stones each take away one water block, so the 162 drops to
                // 159, the first number the survey reports.
                level.setBlock(root.offset(-3, 1, -3), Blocks.TUBE_CORAL_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                // These two stones make the shelter: the water at (3, 1, 3) lies under the stone
                // at (3, 2, 3) and against the stone at (4, 1, 3).
                level.setBlock(root.offset(4, 1, 3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(root.offset(3, 2, 3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                var player = TestServer.host().player();
                // Puts the player inside the pool at water height, half a block into x and three
                // blocks north of the root, before the brush is used.
                player.teleportTo(root.getX() + 0.5, 71, root.getZ() - 2.5);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(root), Direction.UP, root, false);
                assertEquals(InteractionResult.SUCCESS, ReefService.use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit));
                // The survey's chat line only appears in the host output once a tick has passed
                // after the use.
                String out = TestServer.run("tick 1");
                assertTrue(out.contains("chat: reef.braritec_rpg.survey[159, 2, 0, 1, 1, 1, 0, reef.braritec_rpg.need.fish]"), out);
            } finally {
                // The same box is turned back to air whether or not the assertions pass, so no
                // pool is left behind for later tests.
                for (BlockPos pos : BlockPos.betweenClosed(root.offset(-5, -1, -5), root.offset(5, 5, 5)))
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
