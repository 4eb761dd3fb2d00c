/*
 * Checks the calibrated hopper as a player uses it (ServerPlayerGameMode.useItemOn): placed from its
 * item and clicked with an empty hand it opens its hopper menu, whose filter edit request then takes
 * a one-item copy of the cursor.
 */
package dev.braritec.rpg.hopper;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CalibratedHopperUseTest {
    @Test
    void placedHopperOpensItsMenuAndTakesAFilterEdit() {
        IndustryAdmission.at(1875, 1925, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos pos = new BlockPos(1877, 70, 1925);
            ItemStack item = new ItemStack(CalibratedHopperBlocks.ITEM);
            player.setItemInHand(InteractionHand.MAIN_HAND, item);
            player.gameMode.useItemOn(player, player.level(), item, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
            player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            assertInstanceOf(HopperMenu.class, player.containerMenu);
            HopperBlockEntity hopper = (HopperBlockEntity) player.level().getBlockEntity(pos);
            player.containerMenu.setCarried(new ItemStack(Items.IRON_INGOT, 12));
            ServerPlayNetworking.getReceiver(CalibratedHopperRequestPayload.TYPE).receive(new CalibratedHopperRequestPayload(pos, 2, false),
                    new ServerPlayNetworking.Context(player.level().getServer(), player, payload -> { }));
            assertTrue(HopperFilterAttachments.get(hopper).templates().get(2).is(Items.IRON_INGOT));
            player.containerMenu.setCarried(ItemStack.EMPTY);
            player.closeContainer();
            player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        });
    }
}
