/*
 * Checks that gliding ends as in the game (LivingEntity's gliding step in the player's tick): a player
 * wearing an elytra glides, which wears the elytra by one every 20 ticks, and once it lands on the ground
 * it no longer glides, nor wears the elytra.
 */
package dev.braritec.rpg.mobility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class GlideLandingJobTest {
    @Test
    void aGliderThatLandsStopsGliding() {
        IndustryAdmission.at(3420, 5300, () -> {
            var player = TestServer.host().player();
            try {
                TestServer.run("hold minecraft:elytra");
                TestServer.run("use");
                assertTrue(TestServer.run("glide").contains("server: gliding"));
                TestServer.run("tick 40");
                assertTrue(player.isFallFlying());
                assertEquals(2, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
                TestServer.run("move ~ ~ ~1");
                TestServer.run("tick 40");
                assertFalse(player.isFallFlying());
                assertEquals(2, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
            } finally {
                player.stopFallFlying();
                player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(Items.ELYTRA.getDefaultInstance()));
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            }
        });
    }
}
