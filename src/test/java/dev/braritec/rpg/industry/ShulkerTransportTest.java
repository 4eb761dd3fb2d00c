/*
 * Checks that copper golem transport treats shulker boxes in a container as nested storage
 * (ShulkerTransport.containsItems/take/insert/accepts), with the vanilla shulker box item.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.Test;

class ShulkerTransportTest {
    private static final Item SHULKER_BOX = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("shulker_box"));

    private static ItemStack box(ItemStack... items) {
        ItemStack box = new ItemStack(SHULKER_BOX);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(items)));
        return box;
    }

    private static ItemStack inside(ItemStack box) {
        return box.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyOne();
    }

    /* Items are taken out of a box in the container and the box is rewritten with the rest. */
    @Test
    void takesFromInsideBox() {
        SimpleContainer chest = new SimpleContainer(box(new ItemStack(Items.IRON_INGOT, 10)), ItemStack.EMPTY);
        assertTrue(ShulkerTransport.containsItems(chest));
        ItemStack taken = ShulkerTransport.take(chest, 4);
        assertTrue(taken.is(Items.IRON_INGOT));
        assertEquals(4, taken.getCount());
        assertEquals(6, inside(chest.getItem(0)).getCount());
        assertFalse(ShulkerTransport.containsItems(new SimpleContainer(box(), ItemStack.EMPTY)));
    }

    /* Carried items go into an empty box before an empty loose slot; a simulation writes nothing; boxes are refused. */
    @Test
    void insertsIntoEmptyBox() {
        SimpleContainer chest = new SimpleContainer(ItemStack.EMPTY, box());
        ItemStack cobble = new ItemStack(Items.COBBLESTONE, 20);
        assertTrue(ShulkerTransport.insert(chest, cobble, true).isEmpty());
        assertTrue(chest.getItem(0).isEmpty());
        assertTrue(ShulkerTransport.insert(chest, cobble, false).isEmpty());
        assertEquals(20, inside(chest.getItem(1)).getCount());
        assertTrue(chest.getItem(0).isEmpty());
        assertFalse(ShulkerTransport.accepts(chest, box()));
    }
}
