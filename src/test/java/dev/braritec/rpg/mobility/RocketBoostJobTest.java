/*
 * Checks a rocket used while gliding (FireworkRocketItem.use, hooked by FireworkBoostMixin): the player
 * puts on an elytra, glides, and the rocket boosts it, used up, wearing the elytra by its flight's cost and
 * starting the shared boost cooldown, so a second rocket at once does nothing.
 */
package dev.braritec.rpg.mobility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RocketBoostJobTest {
    @Test
    void aBoostWearsTheElytraAndWaitsForItsCooldown() {
        IndustryAdmission.at(3400, 5300, () -> {
            var player = TestServer.host().player();
            try {
                TestServer.run("hold minecraft:elytra");
                TestServer.run("use");
                assertTrue(TestServer.run("glide").contains("server: gliding"));
                TestServer.run("hold minecraft:firework_rocket 2");
                TestServer.run("use");
                assertEquals(2, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
                assertEquals(1, player.getMainHandItem().getCount());
                assertTrue(player.getCooldowns().isOnCooldown(Items.FIREWORK_ROCKET.getDefaultInstance()));
                TestServer.run("use");
                assertEquals(1, player.getMainHandItem().getCount());
                assertEquals(2, player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
            } finally {
                player.stopFallFlying();
                player.getCooldowns().removeCooldown(AerialMobilityRules.BOOST);
                player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(Items.ELYTRA.getDefaultInstance()));
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            }
        });
    }
}
