/*
 * Checks worn-equipment grades: a grade worn on equipment counts for the wearer and raises the grade
 * of the held work tool in a merged copy, a plain item is not equipment, and unknown names give 0.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;

class RunicEquipmentTest {
    /**
     * Sets ENCHANTMENTS, the enchantments an item actually carries, unlike the stored ones on a
     * book.
     */
    private static ItemStack enchanted(ItemStack stack, Holder<Enchantment> enchantment, int grade) {
        var enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(enchantment, grade);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        return stack;
    }

    @Test
    void wornGradesCountAndRaiseTheHeldTool() {
        var player = TestServer.host().player();
        var registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // The enchantment registry is bootstrapped so EFFICIENCY can be looked up.
        Enchantments.bootstrap(registry);
        Holder<Enchantment> efficiency = registry.getOrThrow(Enchantments.EFFICIENCY);
        try {
            // A stick with Efficiency 2 in the main hand still reads 0 for the player, because a
            // plain held item does not count as equipment.
            ItemStack tool = enchanted(new ItemStack(Items.STICK), efficiency, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, tool);
            assertEquals(0, RunicEquipment.level(player, "efficiency"));
            // A compass with Efficiency 4 in the off hand does count, so the player's efficiency
            // grade becomes 4.
            player.setItemInHand(InteractionHand.OFF_HAND, enchanted(new ItemStack(Items.COMPASS), efficiency, 4));
            assertEquals(4, RunicEquipment.level(player, "efficiency"));
            assertEquals(0, RunicEquipment.level(player, "no_such_rune"));
            // workTool returns a merged stack that reads 4, the worn grade, while the original
            // stick still reads 2, so the merge leaves the held tool unchanged.
            ItemStack merged = RunicEquipment.workTool(tool, player);
            assertEquals(4, RunicEquipment.level(merged, player.level(), "efficiency"));
            assertEquals(2, RunicEquipment.level(tool, player.level(), "efficiency"));
            // The player's action level matches the worn grade of 4.
            assertEquals(4, RunicEquipment.actionLevel(player, "efficiency"));
        } finally {
            // Clean-up in finally empties the inventory and the off hand, so other tests never see
            // the enchanted items.
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
    }
}
