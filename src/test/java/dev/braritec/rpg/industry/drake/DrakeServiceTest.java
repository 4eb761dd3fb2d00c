/*
 * Checks how the drake nest screen opens (DrakeRelicItem.useOn, DrakeService.block): the relic used
 * on a block and a brush on hay over purpur open it; other clicks are passed on. The relic used as a
 * player does (ServerPlayerGameMode.useItemOn) opens it too, and the player's tick fills its status.
 */
package dev.braritec.rpg.industry.drake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DrakeServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* The relic on a block opens the nest screen from the main hand and passes from the off hand. */
    @Test
    void relicOpensNestScreen() {
        IndustryAdmission.at(1805, 1825, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack relic = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(DrakeRelicItem.ID)));
            player.setItemInHand(InteractionHand.OFF_HAND, relic);
            BlockPos floor = new BlockPos(1806, 69, 1825);
            assertEquals(InteractionResult.PASS, relic.getItem().useOn(new UseOnContext(player, InteractionHand.OFF_HAND, hit(floor))));
            player.setItemInHand(InteractionHand.MAIN_HAND, relic);
            assertEquals(InteractionResult.SUCCESS_SERVER, relic.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(floor))));
            assertTrue(TestServer.run("tick 1").contains("menu: forest.drake.title"));
        });
    }

    /* The relic used through the game mode opens the nest screen; ticking the player gives it a mask and a token. */
    @Test
    void nestScreenGetsItsStateFromThePlayerTick() {
        IndustryAdmission.at(1835, 1825, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack relic = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(DrakeRelicItem.ID)));
            player.setItemInHand(InteractionHand.MAIN_HAND, relic);
            player.gameMode.useItemOn(player, player.level(), relic, InteractionHand.MAIN_HAND, hit(new BlockPos(1836, 69, 1825)));
            DrakeMenu menu = assertInstanceOf(DrakeMenu.class, player.containerMenu);
            assertEquals(0, menu.value(1));
            TestServer.run("tick 10");
            assertEquals(48, menu.value(1) & 48);
            assertTrue(menu.token() > 0);
        });
    }

    /* A brush claims only hay resting on purpur, and opens the nest screen there. */
    @Test
    void brushOnNestOpensScreen() {
        IndustryAdmission.at(1815, 1825, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos hay = new BlockPos(1816, 70, 1825);
            level.setBlock(hay, Blocks.HAY_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack brush = new ItemStack(Items.BRUSH);
            assertNull(DrakeService.block(player, brush, InteractionHand.MAIN_HAND, hit(hay)));
            level.setBlock(hay.below(), Blocks.PURPUR_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            assertNull(DrakeService.block(player, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit(hay)));
            assertEquals(InteractionResult.SUCCESS_SERVER, DrakeService.block(player, brush, InteractionHand.MAIN_HAND, hit(hay)));
            assertTrue(TestServer.run("tick 1").contains("menu: forest.drake.title"));
        });
    }
}
