/*
 * Anvil screen used as a text box for library search. The constructor names a paper in the first
 * input slot after the current query, so the rename field starts with it. Each rename stores the
 * trimmed text, cut to 64 code points. A left pickup on the result slot reopens the library
 * through LibraryService.open, with the new query and the unchanged field and archive flag. Items
 * can't be taken out, and both slot groups are emptied on close.
 */
package dev.braritec.rpg.industry.library;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LibrarySearchMenu extends AnvilMenu {
    private final ServerPlayer owner;
    private final LibraryService.Context context;
    private final int field;
    private final boolean archives;
    private String query = "";

    public LibrarySearchMenu(int id, Inventory inv, ServerPlayer player,
                             LibraryService.Context context, String query, int field, boolean archives) {
        // ContainerLevelAccess.NULL ties the menu to no block, so no anvil has to be present.
        super(id, inv, ContainerLevelAccess.NULL);
        this.owner = player;
        this.context = context;
        this.field = field;
        this.archives = archives;
        this.query = query;
        ItemStack paper = new ItemStack(Items.PAPER);
        paper.set(DataComponents.CUSTOM_NAME, Component.literal(query));
        this.inputSlots.setItem(0, paper);
        createResult();
    }

    @Override
    public void createResult() {
        if (this.resultSlots != null) {
            // The result never depends on the input; it is always the same labelled book.
            ItemStack result = new ItemStack(Items.BOOK);
            result.set(DataComponents.CUSTOM_NAME, LibraryService.text("show_results"));
            this.resultSlots.setItem(0, result);
        }
    }

    @Override
    public boolean setItemName(String name) {
        // "  Épée  " is stored as "Épée", and a 70-character name keeps its first 64 code points.
        // Returning true accepts every name.
        query = LibraryDocuments.shorten(name.strip(), 64);
        createResult();
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && LibraryService.valid(owner, context);
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Slot 2 is the anvil's result slot. Every other click only resyncs the client.
        if (stillValid(player) && slotIndex == 2 && button == 0 && input == ContainerInput.PICKUP) {
            LibraryService.open(owner, context, query, field, archives);
        } else broadcastFullState();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        // Forbids taking the result, so the display book never leaves the menu.
        return false;
    }

    @Override
    public void removed(Player player) {
        // Clears both groups before super.removed, so the display paper and book are not handed
        // back to the player.
        this.inputSlots.clearContent();
        this.resultSlots.clearContent();
        super.removed(player);
    }
}
