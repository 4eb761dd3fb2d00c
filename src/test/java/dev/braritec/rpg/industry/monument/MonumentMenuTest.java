/*
 * Checks the monument menu buttons (MonumentMenu.clicked -> MonumentService.print/preview): the
 * plan button needs a plain book and swaps it for the plan book; the preview button on an
 * unconfigured, unbuilt beacon asks to build first.
 */
package dev.braritec.rpg.industry.monument;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class MonumentMenuTest {
    /* Print without a book fails, with one gives the written plan; preview says build first. */
    @Test
    void printPlanAndPreview() {
        IndustryAdmission.at(2080, 4010, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos beacon = new BlockPos(2082, 70, 4010);
            TestServer.host().server().overworld().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            p.getInventory().clearContent();
            MonumentService.block(p, new ItemStack(Items.COMPASS), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(beacon), Direction.UP, beacon, false));
            assertTrue(TestServer.run("tick 1").contains("menu: monument.braritec_rpg.title"));
            p.containerMenu.clicked(24, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("monument.braritec_rpg.payment_failed"));
            p.getInventory().setItem(4, new ItemStack(Items.BOOK));
            p.containerMenu.clicked(24, 0, ContainerInput.PICKUP, p);
            TestServer.run("tick 1");
            assertEquals(0, p.getInventory().countItem(Items.BOOK));
            assertEquals(1, p.getInventory().countItem(Items.WRITTEN_BOOK));
            p.containerMenu.clicked(20, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("monument.braritec_rpg.build_first"));
        });
    }
}
