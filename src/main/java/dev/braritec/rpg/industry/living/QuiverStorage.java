/*
 * Keeps up to four arrow stacks in a quiver's container component, remembers the selected pocket
 * in custom data, and supplies that pocket's stack to projectile weapons. projectile() picks the
 * first usable quiver in the 36 main inventory slots and, for server players, records a snapshot
 * keyed by the exact stack object it returns. valid() checks that snapshot, and consumed() writes
 * the ammo's current state back into the pocket. The expected order is projectile, then optionally
 * valid, then consumed, all with that same stack object and player.
 */
package dev.braritec.rpg.industry.living;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

/** Centraliza los cuatro bolsillos de flechas, la selección visible y su confirmación de consumo. */
public final class QuiverStorage {
    /**
     * Records where the ammo came from: the quiver stack object, its slot, the pocket and the
     * container contents at selection time, so later calls can detect any change before writing
     * back.
     */
    private record Selection(ServerPlayer owner, ItemStack carrier, int inventorySlot, int pocket, ItemContainerContents before) {}
    /**
     * Entries disappear once the ammo stack is no longer referenced elsewhere, and the wrapper
     * synchronizes access to the WeakHashMap.
     */
    private static final Map<ItemStack, Selection> SELECTED = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof LivingTools tool && tool.kind.equals("quiver");
    }

    public static boolean arrow(ItemStack stack) {
        // Arrow items that themselves hold a container or bundle contents are rejected, so quivers
        // cannot nest storage.
        return stack.is(ItemTags.ARROWS) && !stack.has(DataComponents.CONTAINER) && !stack.has(DataComponents.BUNDLE_CONTENTS);
    }

    public static NonNullList<ItemStack> contents(ItemStack quiver) {
        // The list always has four entries, and a quiver without the component yields four empty
        // stacks.
        NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
        quiver.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        return items;
    }

    public static int pocket(ItemStack quiver) {
        // A missing value reads as pocket 0, and an out-of-range value is clamped, so a stored 7
        // reads as pocket 3.
        return Math.clamp(quiver.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("forest_quiver_pocket", 0), 0, 3);
    }

    public static void select(ItemStack quiver, int pocket) {
        CustomData.update(DataComponents.CUSTOM_DATA, quiver, tag -> tag.putInt("forest_quiver_pocket", Math.clamp(pocket, 0, 3)));
    }

    public static ItemStack projectile(Player player, ItemStack weapon) {
        // Only projectile weapons draw from quivers.
        if (!(weapon.getItem() instanceof ProjectileWeaponItem weapons)) return ItemStack.EMPTY;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack quiver = player.getInventory().getItem(slot);
            // Server players also need LivingTools.inventoryAccess for the slot; plain Player
            // instances skip that check.
            if (!is(quiver) || player instanceof ServerPlayer owner && !LivingTools.inventoryAccess(owner, slot)) continue;
            // The snapshot is taken before reading the pocket so that valid and consumed compare
            // against the state the ammo was taken from.
            ItemContainerContents before = quiver.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
            // Only the selected pocket is tried; if it is empty or unsupported, the loop moves on
            // to the next quiver instead of trying other pockets.
            ItemStack selected = contents(quiver).get(pocket(quiver));
            if (!selected.isEmpty() && arrow(selected) && weapons.getAllSupportedProjectiles().test(selected)) {
                // Only server players get a selection, and the returned stack object itself is the
                // key.
                if (player instanceof ServerPlayer owner) SELECTED.put(selected, new Selection(owner, quiver, slot, pocket(quiver), before));
                return selected;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns null when the stack was never selected here, so callers can tell ordinary ammo
     * apart. Otherwise it returns true only if the owner, the quiver object in that slot, access
     * to the slot and the container contents are all unchanged.
     */
    public static Boolean valid(ItemStack ammo, ServerPlayer player) {
        Selection selection = SELECTED.get(ammo);
        if (selection == null) return null;
        return selection.owner() == player && player.getInventory().getItem(selection.inventorySlot()) == selection.carrier()
                && LivingTools.inventoryAccess(player, selection.inventorySlot())
                && selection.before().equals(selection.carrier().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
    }

    /** Devuelve al bolsillo seleccionado el estado actual de la munición si el carcaj no cambió entretanto. */
    public static void consumed(ItemStack ammo, ServerPlayer player) {
        // The entry is removed before checking, so a selection is used at most once even when the
        // write-back is abandoned.
        Selection selection = SELECTED.remove(ammo);
        if (selection == null || selection.owner() != player || player.getInventory().getItem(selection.inventorySlot()) != selection.carrier()
                || !selection.before().equals(selection.carrier().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY))) return;
        NonNullList<ItemStack> items = contents(selection.carrier());
        // The pocket takes the ammo's state after firing; for example, 16 arrows reduced to 15
        // store 15, and an emptied stack leaves the pocket empty.
        items.set(selection.pocket(), ammo.copy());
        selection.carrier().set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        // The inventory is marked changed so the rewritten quiver is picked up.
        player.getInventory().setChanged();
    }

    private QuiverStorage() {}
}
