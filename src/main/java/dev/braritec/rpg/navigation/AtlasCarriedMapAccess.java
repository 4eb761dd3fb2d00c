/*
 * Answers inventory predicate queries while also looking inside a held cartographer's atlas, so a
 * map kept as an atlas page counts as carried. The plain inventory is checked first. Only if
 * nothing matches are the main-hand and off-hand stacks examined, and of those only items
 * registered under ATLAS_ID.
 */
package dev.braritec.rpg.navigation;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

/** Reads only item components, never chunk- or level-loading map inspection APIs. */
public final class AtlasCarriedMapAccess {
    private static final Identifier ATLAS_ID =
        Identifier.fromNamespaceAndPath("braritec_rpg", "cartographers_atlas");

    private AtlasCarriedMapAccess() {}

    /** Matches the inventory first, then up to MAX_PAGES map pages of an atlas held in either hand. */
    public static boolean contains(Inventory inventory, Predicate<ItemStack> predicate) {
        if (inventory.contains(predicate)) return true;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack atlas = inventory.player.getItemInHand(hand);
            // The item is recognised by its registry id rather than a class reference, so whatever
            // item is registered under that id qualifies.
            if (atlas.isEmpty()
                || !BuiltInRegistries.ITEM.getKey(atlas.getItem()).equals(ATLAS_ID)) continue;
            // Pages are filtered exactly as in AtlasContents.pages: only filled maps carrying a
            // map id, and only the first MAX_PAGES of them. The predicate is tested against item
            // copies, not the stored entries.
            boolean found = atlas.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .nonEmptyItemCopyStream()
                .filter(page -> page.is(Items.FILLED_MAP) && page.has(DataComponents.MAP_ID))
                .limit(AtlasContents.MAX_PAGES)
                .anyMatch(predicate);
            if (found) return true;
        }
        return false;
    }
}
