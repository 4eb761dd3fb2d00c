/*
 * Checks electric devices (ElectricBlock.setPlacedBy/useWithoutItem, ElectricMenu.clicked): a battery
 * set without a placer has no node and reports it, placing it registers an owned node, a use opens
 * its screen, and disabling it there needs a confirming second click. Placed from its item as a player
 * does (ServerPlayerGameMode.useItemOn, BlockItem.place), a device gets its node the same way.
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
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

class ElectricBlockTest {
    /* No placer: "authority_unavailable"; placed: a node owned by the player and the device screen. */
    @Test
    void placedBatteryRegistersNodeAndOpens() {
        IndustryAdmission.at(1895, 1845, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos pos = new BlockPos(1897, 70, 1845);
            BlockState state = BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("electric_battery_basic")).defaultBlockState();
            level.setBlock(pos, state, Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.WEST, pos, false);
            level.getBlockState(pos).useWithoutItem(level, player, hit);
            assertTrue(TestServer.run("tick 1").contains("actionbar: redstone.braritec_rpg.authority_unavailable"));
            state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(state.getBlock().asItem()));
            ElectricNode node = ((ElectricBlockEntity) level.getBlockEntity(pos)).node();
            assertNotNull(node);
            assertEquals(player.getUUID(), node.owner);
            level.getBlockState(pos).useWithoutItem(level, player, hit);
            assertTrue(TestServer.run("tick 1").contains("menu: block.braritec_rpg.electric_battery_basic"));
        });
    }

    /* Placed from its item through the game mode: a node owned by the player, and a use opens the device screen. */
    @Test
    void batteryPlacedFromItsItemGetsANode() {
        IndustryAdmission.at(1895, 1885, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos pos = new BlockPos(1897, 70, 1885);
            ItemStack item = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("electric_battery_basic")));
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, item);
            player.gameMode.useItemOn(player, level, item, net.minecraft.world.InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
            ElectricNode node = ((ElectricBlockEntity) level.getBlockEntity(pos)).node();
            assertNotNull(node);
            assertEquals(player.getUUID(), node.owner);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, net.minecraft.world.InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.WEST, pos, false));
            assertTrue(TestServer.run("tick 1").contains("menu: block.braritec_rpg.electric_battery_basic"));
        });
    }

    /* Disabling from the device screen needs a second click to confirm; the first only asks. */
    @Test
    void disableNeedsConfirmation() {
        IndustryAdmission.at(1895, 1865, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            BlockPos pos = new BlockPos(1897, 70, 1865);
            BlockState state = BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("electric_battery_basic")).defaultBlockState();
            level.setBlock(pos, state, Block.UPDATE_ALL);
            state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(state.getBlock().asItem()));
            level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.WEST, pos, false));
            ElectricNode node = ((ElectricBlockEntity) level.getBlockEntity(pos)).node();
            player.containerMenu.clicked(18, 0, ContainerInput.PICKUP, player);
            assertEquals(0, node.number("disabled"));
            assertTrue(TestServer.run("tick 1").contains("chat: paths.braritec_rpg.chain.confirm[paths.braritec_rpg.chain.action.18]"));
            player.containerMenu.clicked(18, 0, ContainerInput.PICKUP, player);
            assertEquals(1, node.number("disabled"));
        });
    }
}
