/*
 * Checks jewels (JewelItem.use/useOn -> JewelryService.inspect/attune/confirm) and the "jewelry" tick
 * task: an unbound jewel asks for attunement, using it on an enchanting table opens a quote screen,
 * confirming without spell knowledge is refused, and the tick drops a quote whose jewel left the hand.
 */
package dev.braritec.rpg.industry.jewelry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class JewelryServiceTest {
    private static ItemStack ring() {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(JewelKind.HORIZON.id)));
    }

    /* Inspecting an unbound ring asks for attunement. */
    @Test
    void unboundJewelNeedsAttunement() {
        IndustryAdmission.at(1865, 1825, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack ring = ring();
            player.setItemInHand(InteractionHand.MAIN_HAND, ring);
            ring.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            assertTrue(TestServer.run("tick 1").contains("actionbar: jewelry.braritec_rpg.need_attunement"));
        });
    }

    /* Stone passes; the table opens a quote; confirm needs spell knowledge; the tick drops a quote whose ring left the hand. */
    @Test
    void attunementQuoteLifecycle() {
        IndustryAdmission.at(1875, 1825, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos table = new BlockPos(1877, 70, 1825);
            player.level().setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack ring = ring();
            player.setItemInHand(InteractionHand.MAIN_HAND, ring);
            BlockPos stone = table.below();
            assertEquals(InteractionResult.PASS, ring.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false))));
            assertEquals(InteractionResult.SUCCESS, ring.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.WEST, table, false))));
            assertTrue(TestServer.run("tick 1").contains("menu: jewelry.braritec_rpg.title"));
            JewelryService.Quote quote = assertInstanceOf(JewelryMenu.class, player.containerMenu).quote();
            assertEquals(JewelryService.KNOWLEDGE, JewelryService.diagnosis(player, quote));
            assertFalse(player.containerMenu.clickMenuButton(player, 0));
            assertTrue(JewelryService.current(player, quote));
            player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestServer.run("tick 20");
            assertFalse(JewelryService.current(player, quote));
        });
    }
}
