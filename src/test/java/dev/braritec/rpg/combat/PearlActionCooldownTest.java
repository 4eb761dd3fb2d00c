/*
 * Checks the riptide test behind the shared pearl-length cooldown: only a trident that carries
 * Riptide counts, not a plain trident, another enchantment or Riptide on another item.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PearlActionCooldownTest {

    @Test
    void onlyRiptideTridentsCount() {
        // The enchantment lookup comes from the test server's overworld registries.
        var registry = TestServer.host().server().overworld().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // The vanilla enchantment bootstrap runs against this lookup before the getOrThrow calls
        // below need its entries.
        Enchantments.bootstrap(registry);
        // The builder starts empty, so Riptide at level 2 is the only enchantment it holds.
        var riptide = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        riptide.set(registry.getOrThrow(Enchantments.RIPTIDE), 2);
        ItemStack trident = new ItemStack(Items.TRIDENT);
        // A trident with no enchantments component does not count.
        assertFalse(PearlActionCooldown.isRiptide(trident));
        trident.set(DataComponents.ENCHANTMENTS, riptide.toImmutable());
        // Setting the component on the same stack makes it count.
        assertTrue(PearlActionCooldown.isRiptide(trident));
        ItemStack stick = new ItemStack(Items.STICK);
        stick.set(DataComponents.ENCHANTMENTS, riptide.toImmutable());
        // The same Riptide component on a stick does not count, so the item type is checked as
        // well as the enchantment.
        assertFalse(PearlActionCooldown.isRiptide(stick));
        var other = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        other.set(registry.getOrThrow(Enchantments.EFFICIENCY), 3);
        // Setting the component again replaces it, leaving the trident with Efficiency 3 and no
        // Riptide.
        trident.set(DataComponents.ENCHANTMENTS, other.toImmutable());
        assertFalse(PearlActionCooldown.isRiptide(trident));
    }
}
