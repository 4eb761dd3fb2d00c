/*
 * Checks the vanilla equipment rebalance registered on the default-component event, which the loader
 * fires once the mods are initialized: covered tools and armor get durability, enchantability and attributes (iron tools 720 durability, pickaxes a
 * mining rule), while uncovered items are left alone.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VanillaEquipmentRebalanceTest {

    /** The item's default components, as the loader leaves them once the mods have changed them. */
    private static DataComponentMap modified(net.minecraft.world.item.Item item) {
        return item.components();
    }

    @Test
    void coveredVanillaEquipmentIsRebalanced() {
        TestServer.host();
        DataComponentMap pickaxe = modified(Items.IRON_PICKAXE);
        assertEquals(720, pickaxe.get(DataComponents.MAX_DAMAGE));
        assertTrue(pickaxe.has(DataComponents.TOOL));
        assertTrue(pickaxe.has(DataComponents.ENCHANTABLE));
        assertTrue(pickaxe.has(DataComponents.ATTRIBUTE_MODIFIERS));
        DataComponentMap chestplate = modified(Items.IRON_CHESTPLATE);
        assertTrue(chestplate.has(DataComponents.MAX_DAMAGE));
        assertTrue(chestplate.has(DataComponents.ATTRIBUTE_MODIFIERS));
        assertTrue(!modified(Items.STICK).has(DataComponents.MAX_DAMAGE) && !modified(Items.STICK).has(DataComponents.TOOL));
    }
}
