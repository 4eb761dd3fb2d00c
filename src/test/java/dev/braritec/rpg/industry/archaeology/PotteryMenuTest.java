/*
 * Checks the pottery workshop screen (PotteryMenu.clicked -> PotteryService.finish/arrange) on a
 * plain pot: the clay finish it already has is refused as the same face, rotating and culture
 * finishes stay locked until a culture is complete, and the done button closes the screen.
 */
package dev.braritec.rpg.industry.archaeology;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PotteryMenuTest {
    @Test
    /* Clay finish: "same_face"; rotate and culture finish: "locked"; done: back to the inventory. */
    void plainPotRefusals() {
        IndustryAdmission.at(1845, 3825, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos pot = new BlockPos(1846, 70, 3825);
            TestServer.host().server().overworld().setBlock(pot, Blocks.DECORATED_POT.defaultBlockState(), Block.UPDATE_ALL);
            PotteryService.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pot), Direction.UP, pot, false));
            TestServer.run("tick 1");
            player.containerMenu.clicked(19, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("pottery.braritec_rpg.same_face"));
            player.containerMenu.clicked(21, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("pottery.braritec_rpg.locked"));
            player.containerMenu.clicked(10, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("pottery.braritec_rpg.locked"));
            player.containerMenu.clicked(26, 0, ContainerInput.PICKUP, player);
            assertSame(player.inventoryMenu, player.containerMenu);
        });
    }
}
