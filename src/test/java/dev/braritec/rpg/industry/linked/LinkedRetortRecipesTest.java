/*
 * Checks the copper retort recipes (LinkedRetortRecipes.matching, listed by
 * LinkedRecipeCatalog.entries): the three input slots must cover a recipe's inputs without counting
 * an item twice, and any foreign item blocks it; every recipe appears in the catalog.
 */
package dev.braritec.rpg.industry.linked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class LinkedRetortRecipesTest {
    private static LinkedRetortRecipes.Recipe match(ItemStack... slots) {
        return LinkedRetortRecipes.matching(i -> i < slots.length ? slots[i] : ItemStack.EMPTY);
    }

    /* Two heat mushrooms and a bowl make spore meal; one mushroom, or a stray stick, makes nothing. */
    @Test
    void slotsMustCoverInputs() {
        TestServer.host();
        ItemStack mushrooms = new ItemStack(LinkedCatalog.item("heat_mushroom"), 2);
        assertEquals("spore_meal", match(mushrooms, new ItemStack(Items.BOWL)).id());
        assertEquals("spore_meal", match(new ItemStack(Items.BOWL), new ItemStack(LinkedCatalog.item("heat_mushroom")), new ItemStack(LinkedCatalog.item("heat_mushroom"))).id());
        assertNull(match(new ItemStack(LinkedCatalog.item("heat_mushroom")), new ItemStack(Items.BOWL)));
        assertNull(match(mushrooms, new ItemStack(Items.BOWL), new ItemStack(Items.STICK)));
        List<String> ids = LinkedRecipeCatalog.entries().stream().map(entry -> entry.id()).toList();
        assertEquals(LinkedRetortRecipes.all().size(), ids.size());
        assertEquals("braritec_rpg:linked_retort/spore_meal", ids.stream().filter(id -> id.endsWith("/spore_meal")).findFirst().orElseThrow());
    }
}
