/*
 * Checks electric devices through the vanilla steps they rest on: a device whose node is gone can't be
 * overwritten by a block set in the level (Level.setBlock goes through LevelChunk.setBlockState, where
 * ElectricBlockChangeMixin refuses it), while one with its node can; and the device screen closes once
 * the player is out of its reach (ServerPlayer.tick closes a menu that is no longer valid).
 */
package dev.braritec.rpg.industry.electric;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Runs two battery scenarios on the host's overworld, each inside an IndustryAdmission.at area and
 * each using battery() for its block state. The first sets the battery with a raw setBlock, so no
 * node is bound, and expects a stone overwrite to be refused; it then binds the node through
 * setPlacedBy and expects air to replace it. The second binds a battery first, opens its screen,
 * then teleports the player away and reads the host's tick output for the close packet. In both
 * tests, only setPlacedBy binds the node, which is why it follows the raw setBlock.
 */
class ElectricWorldJobTest {
    /**
     * Looks up the block registered under the catalog id and takes its default state, so both
     * tests place the same device.
     */
    private static BlockState battery() {
        return BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("electric_battery_basic")).defaultBlockState();
    }

    @Test
    void aDeviceWithoutItsNodeIsNotOverwritten() {
        IndustryAdmission.at(1935, 1845, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos pos = new BlockPos(1937, 70, 1845);
            BlockState state = battery();
            level.setBlock(pos, state, Block.UPDATE_ALL);
            // The raw setBlock skipped setPlacedBy, so the battery has no node; a false return is
            // the refusal, and the next line checks that the battery is still in place.
            assertFalse(level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL));
            assertTrue(level.getBlockState(pos).is(state.getBlock()));
            // Binds the node to the player, using a one-item stack of the block's own item; after
            // this, the same kind of setBlock is accepted.
            state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(state.getBlock().asItem()));
            assertTrue(level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
            assertTrue(level.getBlockState(pos).isAir());
        });
    }

    @Test
    void theDeviceScreenClosesWhenThePlayerWalksAway() {
        IndustryAdmission.at(1935, 1865, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos pos = new BlockPos(1937, 70, 1865);
            BlockState state = battery();
            level.setBlock(pos, state, Block.UPDATE_ALL);
            state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(state.getBlock().asItem()));
            try {
                // Opens the screen with an empty-hand use, hitting the block centre from the west;
                // the menu line appears in the output of the next tick.
                level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.WEST, pos, false));
                assertTrue(TestServer.run("tick 1").contains("menu: block.braritec_rpg.electric_battery_basic"));
                // Moves the player 30 blocks along z from the battery, out of reach, so the next
                // tick finds the menu no longer valid.
                player.teleportTo(1935.5, 70, 1895.5);
                assertTrue(TestServer.run("tick 1").contains("packet: ClientboundContainerClosePacket"));
                // Closing resets containerMenu to the player's own inventory menu, which is the
                // same object as inventoryMenu.
                assertSame(player.inventoryMenu, player.containerMenu);
            } finally {
                // Runs in finally so that a failed assertion still leaves no battery at this spot.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
