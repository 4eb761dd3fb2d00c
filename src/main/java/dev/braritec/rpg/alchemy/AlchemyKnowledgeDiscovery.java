/*
 * Scans every slot of a container and returns the knowledge with each matching ingredient marked
 * as discovered; the input record is left as it was.
 */
package dev.braritec.rpg.alchemy;

import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class AlchemyKnowledgeDiscovery {
    private AlchemyKnowledgeDiscovery() {
    }

    public static AlchemyKnowledgeData discover(final AlchemyKnowledgeData before, final Container inventory) {
        AlchemyKnowledgeData after = Objects.requireNonNull(before, "knowledge");
        Objects.requireNonNull(inventory, "inventory");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            final ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                // Every ingredient is tested against each stack. Already-known ingredients return
                // the same instance from `discover`, so repeats allocate nothing.
                for (final AlchemyIngredient ingredient : AlchemyIngredient.values()) {
                    if (stack.is(ingredient.item())) {
                        after = after.discover(ingredient);
                    }
                }
            }
        }
        return after;
    }
}
