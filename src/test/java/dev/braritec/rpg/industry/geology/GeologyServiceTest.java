/*
 * Checks the geology survey entry points (GeologyService.block/observe/journal, through
 * ContextActionMenu): a book on a cartography table opens the survey desk, a spyglass on a rock
 * feature offers the field choices, choosing "observe" on surface rock is refused as out of context,
 * other blocks are left alone, and the journal starts with no families or sites.
 */
package dev.braritec.rpg.industry.geology;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GeologyServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* Desk: survey screen; calcite: field choices, and observing it at the surface says "context"; planks: not handled. */
    @Test
    void deskAndFieldEntry() {
        IndustryAdmission.at(1945, 1905, () -> {
            ServerPlayer player = TestServer.host().player();
            assertTrue(Printed.text(GeologyService.journal(player)).startsWith("geology.braritec_rpg.title\ngeology.braritec_rpg.progress[0, 0]"));
            BlockPos desk = new BlockPos(1947, 70, 1905), rock = new BlockPos(1945, 70, 1907), planks = new BlockPos(1943, 70, 1905);
            player.level().setBlock(desk, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            player.level().setBlock(rock, Blocks.CALCITE.defaultBlockState(), Block.UPDATE_ALL);
            player.level().setBlock(planks, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, GeologyService.block(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(desk)));
            assertTrue(TestServer.run("tick 1").contains("menu: geology.braritec_rpg.title"));
            player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
            assertNull(GeologyService.block(player, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(planks)));
            assertNull(GeologyService.block(player, new ItemStack(Items.SPYGLASS), InteractionHand.OFF_HAND, hit(rock)));
            assertEquals(InteractionResult.SUCCESS, GeologyService.block(player, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(rock)));
            assertTrue(TestServer.run("tick 1").contains("menu: geology.braritec_rpg.field"));
            player.containerMenu.clicked(0, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("chat: geology.braritec_rpg.context"));
            assertEquals(player.inventoryMenu, player.containerMenu);
        });
    }
}
