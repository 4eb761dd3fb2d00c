/*
 * Checks the elytra rocket boost costs: wear from the flight duration, affordability with one point
 * kept, and payment that wears the elytra and starts the shared boost cooldown.
 */
package dev.braritec.rpg.mobility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.UseCooldown;
import org.junit.jupiter.api.Test;

/**
 * Calls AerialMobilityRules directly on the test server's shared player. Two helpers build a
 * rocket with a given flight duration and an elytra with 432 durability and no damage. Each test
 * equips the elytra in the chest slot and, in finally, empties the chest again (and clears the
 * BOOST cooldown) so later tests see a bare player.
 */
class AerialMobilityRulesTest {
    private static ItemStack rocket(int duration) {
        ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
        // No explosions, so only the duration sets the wear.
        rocket.set(DataComponents.FIREWORKS, new Fireworks(duration, List.of()));
        return rocket;
    }

    private static ItemStack elytra() {
        ItemStack wings = new ItemStack(Items.ELYTRA);
        wings.set(DataComponents.MAX_DAMAGE, 432);
        wings.set(DataComponents.DAMAGE, 0);
        return wings;
    }

    @Test
    void boostWearsTheElytraAndStartsTheBoostCooldown() {
        var player = TestServer.host().player();
        ItemStack wings = elytra();
        try {
            player.setItemSlot(EquipmentSlot.CHEST, wings);
            assertTrue(AerialMobilityRules.canPay(player, rocket(3)));
            AerialMobilityRules.payForBoost(player, rocket(3));
            // A duration-3 rocket costs 6 points, two per unit of flight.
            assertEquals(6, wings.getDamageValue());
            ItemStack grouped = new ItemStack(Items.FIREWORK_ROCKET);
            // Cooldowns are held per group, so a rocket whose USE_COOLDOWN names the BOOST group
            // is how the test asks whether that group is cooling down.
            grouped.set(DataComponents.USE_COOLDOWN, new UseCooldown(1.0F, Optional.of(AerialMobilityRules.BOOST)));
            assertTrue(player.getCooldowns().isOnCooldown(grouped));
        } finally {
            player.getCooldowns().removeCooldown(AerialMobilityRules.BOOST);
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
    }

    @Test
    void affordabilityKeepsOnePointAndWearIsClamped() {
        var player = TestServer.host().player();
        ItemStack wings = elytra();
        try {
            player.setItemSlot(EquipmentSlot.CHEST, wings);
            // Damage 425 leaves 7 points. A cost of 6 leaves 1 and passes, while a cost of 8
            // cannot leave one and fails.
            wings.setDamageValue(432 - 7);
            assertTrue(AerialMobilityRules.canPay(player, rocket(3)));
            assertFalse(AerialMobilityRules.canPay(player, rocket(4)));
            // Without an elytra in the chest slot, even a one-unit rocket cannot be paid for.
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.STONE));
            assertFalse(AerialMobilityRules.canPay(player, rocket(1)));
        } finally {
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
        // boostWear reads only the stack. A bare rocket costs 2, a negative duration clamps up to
        // 2, and 900 clamps down to 510.
        assertEquals(2, AerialMobilityRules.boostWear(new ItemStack(Items.FIREWORK_ROCKET)));
        assertEquals(2, AerialMobilityRules.boostWear(rocket(-4)));
        assertEquals(510, AerialMobilityRules.boostWear(rocket(900)));
    }
}
