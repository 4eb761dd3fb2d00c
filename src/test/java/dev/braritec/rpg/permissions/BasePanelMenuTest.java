/*
 * Checks the base panel buttons at an unclaimed beacon: paying maintenance without material asks for
 * it, the boundary preview is refused with no base, cancelling clears the line, and clicks from
 * anyone but the viewer are refused.
 */
package dev.braritec.rpg.permissions;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test runs inside an admission column, places a beacon, opens the panel for the host player,
 * and removes the beacon again whatever happens.
 */
class BasePanelMenuTest {
    /**
     * The helper clicks as the host player and requires the click to be handled. It then returns
     * the lore of slot 0, where the feedback line is read from; String.valueOf turns missing lore
     * into the text "null", so the contains checks simply fail.
     */
    private static String feedback(BasePanelMenu menu, int button) {
        assertTrue(menu.clickMenuButton(TestServer.host().player(), button));
        return String.valueOf(menu.getContainer().getItem(0).get(DataComponents.LORE));
    }

    @Test
    void buttonsAnswerTheViewerOnly() {
        // The body runs inside IndustryAdmission.at for column 1290, 3380, which is two blocks
        // west of the beacon placed below.
        IndustryAdmission.at(1290, 3380, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos beacon = new BlockPos(1292, 70, 3380);
            try {
                level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
                // With an empty main hand no material can be offered, and so button 39 answers
                // material_required.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                assertTrue(BasePanel.open(player, beacon));
                BasePanelMenu menu = (BasePanelMenu) player.containerMenu;
                assertTrue(feedback(menu, 39).contains("progress.braritec_rpg.base.material_required"));
                // The beacon was only just placed and has no base, so button 38, the boundary
                // preview, is refused.
                assertTrue(feedback(menu, 38).contains("progress.braritec_rpg.base.boundary_denied"));
                assertTrue(feedback(menu, 42).contains("progress.braritec_rpg.base.cancel_free"));
                var server = TestServer.host().server();
                // A second player who never opened this menu gets false for button 42, the button
                // the viewer just used, so the menu checks who is clicking.
                ServerPlayer other = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Otro1290"), ClientInformation.createDefault());
                assertFalse(menu.clickMenuButton(other, 42));
            } finally {
                // Closing the container and clearing the beacon in finally keeps a failed
                // assertion from leaving the panel open or the block behind for other tests.
                player.closeContainer();
                level.setBlock(beacon, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
