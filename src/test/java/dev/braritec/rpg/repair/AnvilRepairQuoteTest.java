/*
 * Checks the anvil repair quote: a damaged tool combined with an unenchanted copy is priced from
 * restored durability; other inputs get no quote; the rules refuse empty repairs.
 */
package dev.braritec.rpg.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class AnvilRepairQuoteTest {
    /**
     * MAX_DAMAGE is forced to 250 so the quote's numbers don't depend on the item's default
     * durability.
     */
    private static ItemStack pickaxe(int damage) {
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        pick.set(DataComponents.MAX_DAMAGE, 250);
        pick.setDamageValue(damage);
        return pick;
    }

    @Test
    void combiningWithAnUnenchantedCopyIsPricedFromRestoredDurability() {
        TestServer.host();
        // A pickaxe at 130 damage with an undamaged copy and an undamaged result is quoted 130
        // restored durability.
        var quote = AnvilRepairQuote.create(pickaxe(130), pickaxe(0), pickaxe(0));
        assertEquals(130, quote.restoredDurability());
        assertEquals(new AnvilRepairRules.RepairCost(1, 2, 1, 0, 0, 4), quote.cost());
    }

    @Test
    void nonRepairsGetNoQuoteAndRulesRefuseEmptyRepairs() {
        TestServer.host();
        // An undamaged pair is not a pure repair, and neither is a damaged pickaxe with stone.
        assertFalse(AnvilRepairQuote.isPureRepair(pickaxe(0), pickaxe(0)));
        assertFalse(AnvilRepairQuote.isPureRepair(pickaxe(10), new ItemStack(Items.STONE)));
        // A result still at 10 damage restores nothing, so no quote is made.
        assertNull(AnvilRepairQuote.create(pickaxe(10), pickaxe(0), pickaxe(10)));
        // Restoring 130 of 250 with the arguments 3, 10 and true gives the cost (1, 2, 2, 2, 1,
        // 8).
        assertEquals(new AnvilRepairRules.RepairCost(1, 2, 2, 2, 1, 8), AnvilRepairRules.calculate(130, 250, 3, 10, true));
        // Zero restored durability is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AnvilRepairRules.calculate(0, 250, 1, 0, false));
    }
}
