/*
 * Checks the workshop rules: grindstone salvage pays one ingot, one nugget or nothing by the
 * durability left and refuses unsalvageable inputs; the anvil rename charges one level only for
 * a real change.
 */
package dev.braritec.rpg.settlement.workshop;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkshopRulesTest {
    /**
     * Every item gets a maximum damage of 240, so the fraction left maps straight to damage: 0.25
     * left gives round(240 × 0.75) = 180 damage, 60 of 240 remaining.
     */
    private static ItemStack worn(net.minecraft.world.item.Item item, double left) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.MAX_DAMAGE, 240);
        stack.set(DataComponents.DAMAGE, (int) Math.round(240 * (1 - left)));
        return stack;
    }

    @Test
    void salvageDependsOnDurabilityLeft() {
        // The returned host is discarded; the call is made for its effect of getting the shared
        // test host up before the rules are asked.
        TestServer.host();
        assertEquals(Items.IRON_INGOT, RecoveryRules.result(worn(Items.IRON_CHESTPLATE, 0.5), ItemStack.EMPTY).getItem());
        // The same chestplate at a quarter left drops from an ingot to a nugget, while at full
        // durability a diamond chestplate pays a diamond.
        assertEquals(Items.IRON_NUGGET, RecoveryRules.result(worn(Items.IRON_CHESTPLATE, 0.25), ItemStack.EMPTY).getItem());
        assertTrue(RecoveryRules.result(worn(Items.DIAMOND_SHOVEL, 0.5), ItemStack.EMPTY).isEmpty());
        assertEquals(Items.DIAMOND, RecoveryRules.result(worn(Items.DIAMOND_CHESTPLATE, 1.0), ItemStack.EMPTY).getItem());
    }

    @Test
    void salvageRefusesStacksSecondInputsAndUnknownMaterials() {
        TestServer.host();
        // A full-durability chestplate is refused once a second input sits beside it, a stack of
        // two is refused, and wood has no salvage material.
        assertTrue(RecoveryRules.result(worn(Items.IRON_CHESTPLATE, 1.0), new ItemStack(Items.STICK)).isEmpty());
        assertTrue(RecoveryRules.result(new ItemStack(Items.IRON_INGOT, 2), ItemStack.EMPTY).isEmpty());
        assertTrue(RecoveryRules.result(worn(Items.WOODEN_SWORD, 1.0), ItemStack.EMPTY).isEmpty());
    }

    @Test
    void renameCostsOneLevelOnlyForAChange() {
        ItemStack source = new ItemStack(Items.IRON_SWORD);
        ItemStack result = source.copy();
        // Renaming to the item's current hover name, or to blanks, is no change and costs nothing.
        assertEquals(0, AnvilNaming.apply(source, result, source.getHoverName().getString()));
        assertEquals(0, AnvilNaming.apply(source, result, "  "));
        assertEquals(1, AnvilNaming.apply(source, result, "Filo"));
        assertEquals("Filo", result.getHoverName().getString());
        source.set(DataComponents.CUSTOM_NAME, Component.literal("Viejo"));
        // With "Viejo" set on the source, an empty name is a real change: it costs one level and
        // strips the custom name from the result, the same stack that earlier took "Filo".
        assertEquals(1, AnvilNaming.apply(source, result, ""));
        assertTrue(!result.has(DataComponents.CUSTOM_NAME));
    }
}
