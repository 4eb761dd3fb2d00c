/*
 * Checks editing a score in the composer (BardComposerMenu.clicked): pitch buttons move the
 * cursor, a left click on a step writes pitch + 1 and a right click rests it, the length and
 * effect buttons cycle, and publishing closes the menu with the published notice.
 */
package dev.braritec.rpg.industry.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BardComposerMenuTest {
    /* From the middle pitch (12) up twice, write step 1 as 15, write then rest step 2, lengthen, change effect, publish. */
    @Test
    void editAndPublish() {
        IndustryAdmission.at(2080, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos note = new BlockPos(2082, 70, 4050);
            TestServer.host().server().overworld().setBlock(note, Blocks.NOTE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WRITABLE_BOOK));
            BardService.block(p, p.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(note), Direction.UP, note, false));
            assertTrue(TestServer.run("tick 1").contains("menu: bard.braritec_rpg.composer"));
            var menu = p.containerMenu;
            menu.clicked(3, 0, ContainerInput.PICKUP, p);
            menu.clicked(3, 0, ContainerInput.PICKUP, p);
            menu.clicked(BardComposerMenu.CELLS[0], 0, ContainerInput.PICKUP, p);
            menu.clicked(BardComposerMenu.CELLS[1], 0, ContainerInput.PICKUP, p);
            menu.clicked(BardComposerMenu.CELLS[1], 1, ContainerInput.PICKUP, p);
            menu.clicked(5, 0, ContainerInput.PICKUP, p);
            menu.clicked(6, 0, ContainerInput.PICKUP, p);
            BardScore score = BardScore.read(p.getMainHandItem());
            assertEquals(List.of(15, 0), score.notes().subList(0, 2));
            assertEquals(BardScore.empty(NoteBlockInstrument.HARP).length() + 16, score.length());
            assertEquals(1, score.effect());
            menu.clicked(48, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("chat: bard.braritec_rpg.published"));
            assertTrue(p.containerMenu == p.inventoryMenu);
        });
    }
}
