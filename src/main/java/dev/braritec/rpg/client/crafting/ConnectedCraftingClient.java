/*
 * Holds the latest crafting snapshot the server sent for the open crafting menu. It lets
 * recipe-book counting include the snapshot's extra items and skip inventory slots the snapshot
 * marks as locked. receive stores the menu and snapshot together. fill and available use the extra
 * stock only when they are asked about that same menu, and otherwise fall back to the plain
 * inventory.
 */
package dev.braritec.rpg.client.crafting;

import dev.braritec.rpg.crafting.CraftingProtocol;
import dev.braritec.rpg.inventory.InventoryLockData;
import dev.braritec.rpg.inventory.InventoryManagementRuntime;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.ItemStack;

public final class ConnectedCraftingClient {
    /**
     * A weak reference, so a closed menu can be garbage-collected. The match is by identity, and
     * the empty reference never equals a real menu.
     */
    private static WeakReference<RecipeBookMenu> current = new WeakReference<>(null);
    private static CraftingProtocol.Snapshot stock;

    private ConnectedCraftingClient() {
    }

    /**
     * Snapshots are dropped unless the player has a CraftingMenu open whose container id equals
     * the snapshot's menu id.
     */
    public static void receive(CraftingProtocol.Snapshot snapshot) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null
            || !(player.containerMenu instanceof CraftingMenu menu)
            || menu.containerId != snapshot.menu()) {
            return;
        }
        current = new WeakReference<>(menu);
        stock = snapshot;
        // Marks the player inventory as changed once the new stock is in place.
        player.getInventory().setChanged();
    }

    public static void fill(RecipeBookMenu menu, Inventory inventory, StackedItemContents contents) {
        // For any other menu, or before any snapshot arrives, contents are filled exactly as
        // vanilla does.
        if (menu != current.get() || stock == null) {
            inventory.fillStackedContents(contents);
            return;
        }
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            // locks is a bitmask where bit n stands for inventory slot n. A set bit keeps that
            // slot out of the contents.
            if ((stock.locks() & (1L << slot)) == 0L) {
                contents.accountSimpleStack(inventory.getItem(slot));
            }
        }
        // Each snapshot entry maps a numeric item id to a count and is added as a fresh default
        // stack of that item.
        stock.items().forEach((item, count) -> contents.accountStack(
            new ItemStack(BuiltInRegistries.ITEM.byId(item), count), 576));
    }

    /**
     * Counts how many items matching the ingredient, components included, the player can use. A
     * missing player or an empty ingredient gives zero.
     */
    public static int available(RecipeBookMenu menu, ItemStack ingredient) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || ingredient.isEmpty()) return 0;
        boolean connected = menu == current.get() && stock != null;
        int count = 0;
        InventoryLockData locks = InventoryManagementRuntime.locks(client.player);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            // && binds tighter than ||. A slot is therefore skipped if it is locked locally, or if
            // it is locked in the snapshot while connected.
            if (locks.isLocked(slot) || connected && (stock.locks() & (1L << slot)) != 0L) continue;
            ItemStack candidate = client.player.getInventory().getItem(slot);
            if (ItemStack.isSameItemSameComponents(candidate, ingredient)) count += candidate.getCount();
        }
        // Snapshot stock is keyed by item id alone, so it is added only for ingredients with
        // default components. For example, 10 in a free slot plus 20 in stock gives 30.
        if (connected && ItemStack.isSameItemSameComponents(ingredient, ingredient.getItem().getDefaultInstance())) {
            count += stock.items().getOrDefault(BuiltInRegistries.ITEM.getId(ingredient.getItem()), 0);
        }
        return count;
    }
}
