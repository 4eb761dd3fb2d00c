/*
 * Checks the grindstone salvage mode (GrindstoneMenu with GrindstoneRecoveryMixin) through the server
 * host's verbs: the player uses a placed grindstone, puts a vanilla iron chestplate worn to half its own
 * durability in the first slot, presses button 51 and takes one iron ingot, which uses up the chestplate.
 */
package dev.braritec.rpg.settlement.workshop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GrindstoneSalvageTest {
    @Test
    void halfWornChestplateSalvagesAnIngot() {
        IndustryAdmission.at(2420, 4170, () -> {
            var player = TestServer.host().player();
            try {
                TestServer.run("place minecraft:grindstone 2421 70 4170");
                TestServer.run("hold minecraft:iron_chestplate");
                ItemStack worn = player.getMainHandItem();
                worn.setDamageValue(worn.getMaxDamage() / 2);
                assertTrue(TestServer.run("use 2421 70 4170").contains("menu: "), "grindstone menu");
                // The hotbar follows the menu's three slots and the 27 of the main inventory.
                TestServer.run("click " + (30 + player.getInventory().getSelectedSlot()));
                TestServer.run("click 0");
                String quoted = TestServer.run("button 51");
                assertTrue(quoted.contains("[2] 1 minecraft:iron_ingot"), quoted);
                String taken = TestServer.run("click 2");
                assertTrue(taken.contains("carrying 1 minecraft:iron_ingot"), taken);
                assertFalse(taken.contains("iron_chestplate"), taken);
            } finally {
                TestServer.run("place minecraft:air 2421 70 4170");
            }
        });
    }
}
