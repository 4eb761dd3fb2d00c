/*
 * Shows a player's fossil records in a three-row chest-style menu opened at a cartography table,
 * one record at a time, with buttons that call into FossilService. Every slot holds a display icon
 * that refresh rebuilds from FossilState. Clicks never move items; they change the selected index
 * or trigger a service action, and then the whole grid is rebuilt and sent again.
 */
package dev.braritec.rpg.industry.archaeology;

import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;

public final class FossilMenu extends ChestMenu {
    /**
     * selected is an index into the owner's record list and is passed to FossilService as that
     * index; refresh clamps it when the list shrinks.
     */
    private final ServerPlayer owner; private final BlockPos table; private int selected;
    public FossilMenu(int id, Inventory inv, ServerPlayer player, BlockPos table) {
        super(FunctionMenus.forPlayer("fossil", inv.player), id, inv, new SimpleContainer(27), 3); owner = player; this.table = table.immutable(); refresh();
    }
    /**
     * Puts a named item with lore lines in a slot; the stack serves only as a label.
     */
    private void icon(int slot, Item item, Component title, Component... lore) { var s = new ItemStack(item); s.set(DataComponents.CUSTOM_NAME, title); s.set(DataComponents.LORE, new ItemLore(List.of(lore))); getContainer().setItem(slot, s); }
    /**
     * Slot layout: 0 help, 4 current record, 10 restore, 12 to 14 the three species choices, 16
     * catalogue, 18 previous, 22 next, 26 close.
     */
    private void refresh() { getContainer().clearContent(); var records = FossilState.get(owner.level().getServer()).records(owner.getUUID());
        icon(0, Items.BOOK, FossilService.text("workshop"), FossilService.text("controls"));
        // With two records and selected at 5, selected becomes 1. With no records, selected is
        // left unchanged and only the empty icon is shown.
        if (!records.isEmpty()) { selected = Math.min(selected, records.size() - 1); var s = records.get(selected);
            // The record number is shown starting from 1, and the observed count is the number of
            // set bits in the observations mask.
            icon(4, Items.BONE, FossilService.text("record", selected + 1, FossilService.text(s.skull() ? "skull" : "axial"), FossilService.coordinates(s.origin())), FossilService.text("preservation", s.bones(), s.total(), FossilService.biome(s.biome())), FossilService.text("clue." + s.species()), FossilService.text("observed", Integer.bitCount(s.observations())));
            icon(10, Items.CLAY_BALL, FossilService.text(s.restored() ? "restored" : "restore"), FossilService.text("restore_cost"));
            for (int k = 0; k < 3; k++) icon(12 + k, k == 0 ? Items.BONE_BLOCK : k == 1 ? Items.NAUTILUS_SHELL : Items.BLAZE_ROD, FossilService.species(k), FossilService.text("clue." + k), FossilService.text(s.identified() ? "done" : "choose"));
            // The catalogue hint depends on whether FossilState finds a partner record for this
            // one.
            icon(16, Items.WRITTEN_BOOK, FossilService.text("catalogue"), FossilService.text(FossilState.get(owner.level().getServer()).partner(owner.getUUID(), s).isPresent() ? "catalogue_cost" : "compare_need"));
        } else icon(4, Items.BRUSH, FossilService.text("empty"));
        icon(18, Items.ARROW, FossilService.text("previous")); icon(22, Items.ARROW, FossilService.text("next")); icon(26, Items.BARRIER, Component.translatable("gui.done")); broadcastChanges(); }
    /**
     * The menu stops being valid when anyone other than its owner uses it, when the table is no
     * longer a cartography table, or when FossilService.allowed refuses the owner.
     */
    @Override public boolean stillValid(Player player) { return player == owner && owner.level().getBlockState(table).is(Blocks.CARTOGRAPHY_TABLE) && FossilService.allowed(owner, table); }
    /**
     * Returning EMPTY makes shift-clicks move nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * The base click handling is never called, so icons cannot be taken. Only a plain left click
     * acts; any other click just rebuilds the grid.
     */
    @Override public void clicked(int slot, int button, ContainerInput input, Player player) { if (!stillValid(player)) return; if (input == ContainerInput.PICKUP && button == 0) { int size = FossilState.get(owner.level().getServer()).records(owner.getUUID()).size();
            // Next stops at the last record: with 3 records and selected at 2, min(2, 3) keeps it
            // at 2. The record count is read before any action runs, and the catalogue button
            // hands over a book only when the service returns a non-empty stack.
            if (slot == 26) { owner.closeContainer(); return; } if (slot == 18) selected = Math.max(0, selected - 1); else if (slot == 22) selected = Math.min(Math.max(0, size - 1), selected + 1);
            else if (slot == 10) FossilService.reconstruct(owner, selected); else if (slot >= 12 && slot <= 14) FossilService.identify(owner, selected, slot - 12); else if (slot == 16) { var book = FossilService.catalogue(owner, selected); if (!book.isEmpty()) BotanyInteractions.give(owner, book); } } refresh(); broadcastFullState(); }
}
