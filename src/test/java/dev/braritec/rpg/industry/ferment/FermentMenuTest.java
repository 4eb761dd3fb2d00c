/*
 * Checks the maturation jar screen buttons (FermentMenu.clicked): the toggle switches the jar off
 * and on again, and the done button closes the screen.
 */
package dev.braritec.rpg.industry.ferment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Opens an owned maturation jar's screen and presses its buttons by calling clicked directly on
 * the open menu, with button 0 and PICKUP. Clicking slot 20 twice flips the block entity's enabled
 * field off and then on again. Clicking slot 26 leaves containerMenu back at inventoryMenu. The
 * jar is bound with setPlacedBy before the use, so the screen opens for its owner.
 */
class FermentMenuTest {
    @Test
    /* Toggle: disabled, toggle again: enabled; done: back to the inventory. */
    void toggleAndClose() {
        IndustryAdmission.at(1925, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos pos = new BlockPos(1926, 70, 3845);
            BlockState state = BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("maturation_jar")).defaultBlockState();
            level.setBlock(pos, state, Block.UPDATE_ALL);
            state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(state.getBlock().asItem()));
            level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.WEST, pos, false));
            // The cast assumes the block entity at pos is a FermentEntity; any other type would
            // throw ClassCastException before any button is pressed.
            FermentEntity jar = (FermentEntity) level.getBlockEntity(pos);
            // Checks that the use really opened FermentMenu, since the later clicks go to whatever
            // containerMenu is open.
            assertTrue(player.containerMenu instanceof FermentMenu);
            // Slot 20 is the toggle; clicking it twice shows that it flips the state rather than
            // only setting it.
            player.containerMenu.clicked(20, 0, ContainerInput.PICKUP, player);
            assertFalse(jar.enabled);
            player.containerMenu.clicked(20, 0, ContainerInput.PICKUP, player);
            assertTrue(jar.enabled);
            // Slot 26 is the done button.
            player.containerMenu.clicked(26, 0, ContainerInput.PICKUP, player);
            assertSame(player.inventoryMenu, player.containerMenu);
        });
    }
}
