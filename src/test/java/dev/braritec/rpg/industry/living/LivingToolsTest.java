/*
 * Checks the living hand tools (LivingTools.use/useOn): the layout cord measures between two clicked
 * blocks and clears in the air, the workshop wrench turns a log's axis but refuses plain stone, and
 * the quiver opens its pocket screen.
 */
package dev.braritec.rpg.industry.living;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LivingToolsTest {
    private static ItemStack hold(String id) {
        ItemStack tool = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("living_" + id)));
        TestServer.host().player().setItemInHand(InteractionHand.MAIN_HAND, tool);
        return tool;
    }

    private static InteractionResult click(ItemStack tool, BlockPos pos) {
        return tool.getItem().useOn(new UseOnContext(TestServer.host().player(), InteractionHand.MAIN_HAND,
            new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false)));
    }

    /* First click starts, second reports a 3 × 1 × 2 extent; using it in the air clears the line. */
    @Test
    void layoutCordMeasures() {
        IndustryAdmission.at(1805, 1885, () -> {
            ItemStack cord = hold("layout_cord");
            assertEquals(InteractionResult.SUCCESS, click(cord, new BlockPos(1806, 69, 1885)));
            assertTrue(TestServer.run("tick 1").contains("actionbar: living.braritec_rpg.cord_start"));
            assertEquals(InteractionResult.SUCCESS, click(cord, new BlockPos(1808, 69, 1886)));
            assertTrue(TestServer.run("tick 1").contains("actionbar: living.braritec_rpg.cord_measure[3, 1, 2, 2.2]"));
            cord.getItem().use(TestServer.host().player().level(), TestServer.host().player(), InteractionHand.MAIN_HAND);
            assertTrue(TestServer.run("tick 1").contains("actionbar: living.braritec_rpg.cord_clear"));
            assertEquals(InteractionResult.SUCCESS, click(cord, new BlockPos(1808, 69, 1886)));
            assertTrue(TestServer.run("tick 1").contains("actionbar: living.braritec_rpg.cord_start"));
        });
    }

    /* A log's axis turns from y to z; stone is refused as unsupported. */
    @Test
    void wrenchRotatesSupportedBlocks() {
        IndustryAdmission.at(1815, 1885, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos log = new BlockPos(1817, 69, 1885);
            player.level().setBlock(log, Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y), Block.UPDATE_ALL);
            ItemStack wrench = hold("workshop_wrench");
            assertEquals(InteractionResult.SUCCESS, click(wrench, log));
            assertEquals(Direction.Axis.Z, player.level().getBlockState(log).getValue(BlockStateProperties.AXIS));
            assertEquals(InteractionResult.FAIL, click(wrench, log.west()));
            assertTrue(TestServer.run("tick 1").contains("actionbar: living.braritec_rpg.wrench_unsupported"));
        });
    }

    /* Used from the main hand the quiver opens its screen; from the off hand it passes. */
    @Test
    void quiverOpensScreen() {
        IndustryAdmission.at(1825, 1885, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack quiver = hold("quiver");
            assertEquals(InteractionResult.PASS, quiver.getItem().use(player.level(), player, InteractionHand.OFF_HAND));
            assertEquals(InteractionResult.SUCCESS, quiver.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            assertTrue(TestServer.run("tick 1").contains("menu: living.braritec_rpg.quiver"));
        });
    }
}
