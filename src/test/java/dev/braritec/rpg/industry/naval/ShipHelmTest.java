/*
 * Checks a brush on a cartography-table helm (ShipService.block -> ShipMenu launch): it opens the
 * ship menu for that helm, and launching a helm with no hull around it is refused as the wrong hull
 * size; other blocks and items are passed on.
 */
package dev.braritec.rpg.industry.naval;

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
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ShipHelmTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* Brush on the helm: ship menu; launch (22): "size"; a book or a stone block: null. */
    @Test
    void helmOnDryLandCannotLaunch() {
        IndustryAdmission.at(2180, 4110, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos helm = new BlockPos(2182, 70, 4110);
            TestServer.host().server().overworld().setBlock(helm, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack brush = new ItemStack(Items.BRUSH);
            assertNull(ShipService.block(p, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(helm)));
            assertNull(ShipService.block(p, brush, InteractionHand.MAIN_HAND, hit(helm.below())));
            assertEquals(InteractionResult.SUCCESS, ShipService.block(p, brush, InteractionHand.MAIN_HAND, hit(helm)));
            assertTrue(TestServer.run("tick 1").contains("menu: ship.braritec_rpg."));
            p.containerMenu.clicked(22, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("chat: ship.braritec_rpg.size"));
        });
    }
}
