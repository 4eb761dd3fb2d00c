/*
 * Keeps an atlas's map pages as an ordered list in its container component, with index 0 as the
 * selected page. Every mutator first rebuilds the list through pages, which drops non-map or
 * id-less entries, caps it at MAX_PAGES and sets counts to one. It then edits that copy and writes
 * it back with store. Adding or selecting a page notifies AtlasJournal.importPage, and copying a
 * page passes through AtlasJournal.exportPage.
 */
package dev.braritec.rpg.navigation;

import dev.braritec.rpg.industry.atlas.AtlasJournal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.saveddata.maps.MapId;

/** Page operations on an atlas's container component; the first page is the selected one. */
public final class AtlasContents {
    /**
     * Also the cap AtlasCarriedMapAccess applies when scanning held atlas pages.
     */
    public static final int MAX_PAGES = 16;

    public enum AddResult { ADDED, SELECTED_EXISTING, FULL, NOT_A_FILLED_MAP }

    private AtlasContents() {}

    /**
     * Returns an unmodifiable list of single-count copies, which is why mutators wrap it in an
     * ArrayList. Valid entries beyond the sixteenth are not returned, and so are not written back
     * by the next store.
     */
    public static List<ItemStack> pages(ItemStack atlas) {
        return atlas.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
            .nonEmptyItemCopyStream()
            .filter(page -> page.is(Items.FILLED_MAP) && page.has(DataComponents.MAP_ID))
            .limit(MAX_PAGES)
            .map(page -> page.copyWithCount(1))
            .toList();
    }

    public static ItemStack selectedPage(ItemStack atlas) {
        List<ItemStack> pages = pages(atlas);
        return pages.isEmpty() ? ItemStack.EMPTY : pages.getFirst();
    }

    /** A map already in the atlas is moved to the front; a new map is copied to the front unless the atlas is full. */
    public static AddResult addOrSelect(ItemStack atlas, ItemStack filledMap) {
        // Anything other than a filled map, or a filled map without a map id, yields null and is
        // rejected before the atlas is read.
        MapId requested = filledMap.is(Items.FILLED_MAP) ? filledMap.get(DataComponents.MAP_ID) : null;
        if (requested == null) return AddResult.NOT_A_FILLED_MAP;
        List<ItemStack> pages = new ArrayList<>(pages(atlas));
        // Pages match by MapId only, so a renamed stack of the same map counts as the same page.
        // Example: pages [A, B, C] plus B gives [B, A, C].
        for (int index = 0; index < pages.size(); index++) {
            if (requested.equals(pages.get(index).get(DataComponents.MAP_ID))) {
                ItemStack existing = pages.remove(index);
                pages.addFirst(existing);
                store(atlas, pages);
                // Journal import runs for existing and new pages alike, using the caller's stack
                // rather than the stored copy.
                AtlasJournal.importPage(atlas, filledMap);
                return AddResult.SELECTED_EXISTING;
            }
        }
        // The full check comes after the duplicate scan, so a full atlas can still reselect a page
        // it already holds.
        if (pages.size() >= MAX_PAGES) return AddResult.FULL;
        // Only a single item is stored; the caller's stack is not shrunk here.
        pages.addFirst(filledMap.copyWithCount(1));
        store(atlas, pages);
        AtlasJournal.importPage(atlas, filledMap);
        return AddResult.ADDED;
    }

    /** Rotates only when a second page exists. */
    public static boolean cycle(ItemStack atlas) {
        List<ItemStack> pages = new ArrayList<>(pages(atlas));
        if (pages.size() < 2) return false;
        // Example: [A, B, C] becomes [B, C, A], making B the selected page.
        pages.addLast(pages.removeFirst());
        store(atlas, pages);
        return true;
    }

    /** Removes the selected page and returns it. */
    public static ItemStack removeSelected(ItemStack atlas) {
        List<ItemStack> pages = new ArrayList<>(pages(atlas));
        if (pages.isEmpty()) return ItemStack.EMPTY;
        // The following page, if any, becomes selected.
        ItemStack removed = pages.removeFirst();
        store(atlas, pages);
        return removed;
    }

    public static boolean renameSelected(ItemStack atlas, Component name) {
        // Null, empty and whitespace-only names are refused before the atlas is read.
        if (name == null || name.getString().isBlank()) return false;
        List<ItemStack> pages = new ArrayList<>(pages(atlas));
        if (pages.isEmpty()) return false;
        // copy() gives the page its own mutable component instead of sharing the caller's.
        pages.getFirst().set(DataComponents.CUSTOM_NAME, name.copy());
        store(atlas, pages);
        return true;
    }

    /** The copy keeps the page's MapId and is passed through AtlasJournal.exportPage. */
    public static ItemStack copySelected(ItemStack atlas) {
        ItemStack selected = selectedPage(atlas);
        if (selected.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = selected.copyWithCount(1);
        AtlasJournal.exportPage(atlas, copy);
        return copy;
    }

    public static int pageCount(ItemStack atlas) {
        // Counts valid pages up to MAX_PAGES, not raw container entries.
        return pages(atlas).size();
    }

    private static void store(ItemStack atlas, List<ItemStack> pages) {
        atlas.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(pages));
    }
}
