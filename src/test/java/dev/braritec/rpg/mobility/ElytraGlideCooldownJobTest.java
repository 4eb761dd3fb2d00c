/*
 * Checks the glide cooldown ElytraCooldownMixin puts on Player.tryToStartFallFlying, through the
 * player's start-gliding command (ServerGamePacketListenerImpl.handlePlayerCommand): a player in the
 * air wearing an elytra starts gliding and its elytra cools down; launched again before the cooldown
 * ends, it doesn't glide.
 */
package dev.braritec.rpg.mobility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ElytraGlideCooldownJobTest {
    @Test
    void aSecondLaunchWaitsForTheCooldown() {
        IndustryAdmission.at(2380, 4660, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack elytra = Items.ELYTRA.getDefaultInstance();
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            player.setOnGround(false);
            try {
                launch(player);
                assertTrue(player.isFallFlying());
                assertTrue(player.getCooldowns().isOnCooldown(elytra));
                player.stopFallFlying();
                launch(player);
                assertFalse(player.isFallFlying());
            } finally {
                player.stopFallFlying();
                player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(elytra));
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            }
        });
    }

    private static void launch(ServerPlayer player) {
        player.connection.handlePlayerCommand(new ServerboundPlayerCommandPacket(player.getId(), ServerboundPlayerCommandPacket.Action.START_FALL_FLYING, 0));
    }
}
