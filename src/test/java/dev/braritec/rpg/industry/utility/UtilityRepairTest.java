/*
 * Checks anvil repair of catalogue tools (UtilityRepair.quote): a quarter of the durability comes
 * back with the matching material, renames are applied, and other inputs are refused.
 */
package dev.braritec.rpg.industry.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class UtilityRepairTest {
    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)));
    }

    /* The mooring needle regains a quarter of its durability from anchor metal, with the new name. */
    @Test
    void repairsWithMatchingMaterial() {
        TestServer.host();
        ItemStack needle = stack("ecos_mooring_needle");
        int max = needle.getMaxDamage();
        needle.setDamageValue(max - 1);
        UtilityRepair.Quote quote = UtilityRepair.quote(needle, stack("ecos_anchor_metal"), "Aguja");
        assertEquals(max - 1 - max / 4, quote.result().getDamageValue());
        assertEquals("Aguja", quote.result().get(DataComponents.CUSTOM_NAME).getString());
        assertTrue(quote.cost() > 0);
        assertEquals(max - 1, needle.getDamageValue());
    }

    /* Undamaged tools, the wrong material and vanilla tools get no quote. */
    @Test
    void refusals() {
        TestServer.host();
        ItemStack needle = stack("ecos_mooring_needle");
        assertNull(UtilityRepair.quote(needle, stack("ecos_anchor_metal"), null));
        needle.setDamageValue(10);
        assertNull(UtilityRepair.quote(needle, stack("ecos_chitin_joint"), null));
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.setDamageValue(10);
        assertNull(UtilityRepair.quote(sword, new ItemStack(Items.IRON_INGOT), null));
    }
}
