/*
 * Checks the "legacy_iron_shield_migration" tick task: legacy iron shields in the inventory and
 * the ender chest become vanilla shields that keep their components.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.resonance.ResonanceCombatContent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShieldIdentityMigrationServiceTest {

    @Test
    void legacyShieldsBecomeVanillaShieldsKeepingComponents() {
        var player = TestServer.host().player();
        ItemStack legacy = new ItemStack(ResonanceCombatContent.LEGACY_IRON_SHIELD);
        // The custom name marks the stack, so keeping components can be checked after the
        // conversion.
        legacy.set(DataComponents.CUSTOM_NAME, Component.literal("Baluarte"));
        // Inventory slot 5 and ender chest slot 2 are used, and the same slots are read back and
        // then emptied below.
        player.getInventory().setItem(5, legacy);
        player.getEnderChestInventory().setItem(2, new ItemStack(ResonanceCombatContent.LEGACY_IRON_SHIELD));
        // Twenty ticks are advanced so the tick task gets to run before the slots are read.
        TestServer.run("tick 20");
        // The result is read back from the slot, because the migrated shield replaces the legacy
        // stack there.
        ItemStack migrated = player.getInventory().getItem(5);
        assertTrue(migrated.is(Items.SHIELD));
        assertEquals("Baluarte", migrated.get(DataComponents.CUSTOM_NAME).getString());
        // The ender chest stack has no name, so only its conversion is checked.
        assertTrue(player.getEnderChestInventory().getItem(2).is(Items.SHIELD));
        // Both slots are emptied because the host player is shared with other tests.
        player.getInventory().setItem(5, ItemStack.EMPTY);
        player.getEnderChestInventory().setItem(2, ItemStack.EMPTY);
    }
}
