/*
 * Applies the anvil rename field to a result stack and returns the level cost of the rename: 1
 * when the name changes, 0 otherwise.
 */
package dev.braritec.rpg.settlement.workshop;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Vanilla rename rule for occupied and intentionally empty rename fields. */
public final class AnvilNaming {
    /** Returns one when a rename change is valid (including a valid removal). */
    public static int apply(ItemStack source, ItemStack result, String requested) {
        if (requested == null) return 0;
        if (requested.isBlank()) {
            if (!source.has(DataComponents.CUSTOM_NAME)) return 0;
            result.remove(DataComponents.CUSTOM_NAME);
            return 1;
        }
        // Typing the current display name counts as no change; a blank field counts only when
        // there is a custom name to remove.
        if (requested.equals(source.getHoverName().getString())) return 0;
        result.set(DataComponents.CUSTOM_NAME, Component.literal(requested));
        return 1;
    }

    private AnvilNaming() {}
}
