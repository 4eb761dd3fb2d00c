/*
 * Checks the workshop machine pulse as a player gets it: a block placer placed from its item belongs
 * to the player, a stone button the player set beside it and pressed powers it, the machine's ticker
 * runs the pulse on the next tick (an empty slot reports status 2), and the button lets go on its
 * scheduled tick.
 */
package dev.braritec.rpg.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WorkshopMachinePulseTest {
    /**
     * Builds a hit at the block's centre on the given face, with the inside flag false.
     */
    private static BlockHitResult hit(BlockPos pos, Direction face) {
        return new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
    }

    @Test
    void pressedButtonPulsesThePlacedMachineOnTheNextTick() {
        IndustryAdmission.at(1855, 1905, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            // The button is one block east of the machine.
            BlockPos machine = new BlockPos(1856, 70, 1905), button = machine.east();
            ItemStack item = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", WorkshopMachineKind.PLACER.id())));
            player.setItemInHand(InteractionHand.MAIN_HAND, item);
            // Clicking the top of the block below places the machine through its item's normal
            // placement, which records the player as its owner.
            player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND, hit(machine.below(), Direction.UP));
            WorkshopMachineBlockEntity placed = (WorkshopMachineBlockEntity) level.getBlockEntity(machine);
            assertEquals(player.getUUID(), placed.owner());
            // A wall button facing east at machine.east() hangs on the machine's east face, so
            // pressing it powers the machine.
            BlockState pressable = Blocks.STONE_BUTTON.defaultBlockState().setValue(ButtonBlock.FACE, AttachFace.WALL).setValue(ButtonBlock.FACING, Direction.EAST);
            level.setBlock(button, pressable, Block.UPDATE_ALL);
            // setBlock does not run placement callbacks, so setPlacedBy is called by hand to make
            // the button count as placed by the player.
            pressable.getBlock().setPlacedBy(level, button, pressable, player, ItemStack.EMPTY);
            // An empty-hand use presses the button.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit(button, Direction.EAST));
            // The machine is powered at once, but its status is still 0 because the pulse waits
            // for its ticker.
            assertTrue(level.hasNeighborSignal(machine));
            assertEquals(0, placed.status());
            // One tick is enough for the ticker to run the pulse.
            TestServer.run("tick 1");
            assertEquals(2, placed.status());
            // A stone button stays pressed for 20 ticks, so after that it has let go.
            TestServer.run("tick 20");
            assertFalse(level.getBlockState(button).getValue(ButtonBlock.POWERED));
            // Both blocks are removed for later tests in the shared world.
            level.setBlock(button, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(machine, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }
}
