/*
 * Shows a 27-slot chest view made entirely of display icons for one server player. The icons
 * describe either a brewing stand or a cauldron at a fixed position. refresh rebuilds every icon
 * from live state: the station's contents, the stack in the player's selected inventory slot, and
 * the player's journal entries nine per page. clicked turns left clicks on icons into paging,
 * printing, batch, transfer or navigation calls. Left clicks on the player's own inventory pick
 * the selected slot. After each handled click, and every tenth game tick, the icons are rebuilt
 * and resent; clicks never reach the base menu's item handling.
 */
package dev.braritec.rpg.settlement.brewing;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

/** The client has no knowledge of its backing container or station. */
public final class BrewMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final BlockPos station;
    /**
     * selected is an inventory slot index, or -1 for none. status is used directly as a text key
     * for the status icon.
     */
    private int page; private int selected = -1; private String status = "select";

    /**
     * Backed by a fresh SimpleContainer, so nothing placed in these slots belongs to the station.
     */
    public BrewMenu(int id, Inventory inventory, ServerPlayer player, BlockPos station) {
        super(FunctionMenus.forPlayer("brew", inventory.player), id, inventory, new SimpleContainer(27), 3);
        this.owner = player; this.station = station.immutable(); refresh();
    }

    public BlockPos station() { return station; }
    /**
     * True for any stack built by icon, which tags each one with the forest_brew_journal flag.
     */
    public static boolean isIcon(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBooleanOr("forest_brew_journal", false);
    }
    private static Component t(String key, Object... arguments) { return BrewService.text(key, arguments); }

    private void icon(int slot, Item item, Component name, Component... lore) { icon(slot, new ItemStack(item), name, Arrays.asList(lore)); }
    /**
     * An empty source is shown as a glass bottle. Each lore line is resolved to plain text for the
     * owner, split on newlines, and wrapped to at most 34 characters.
     */
    private void icon(int slot, ItemStack source, Component name, List<Component> lore) {
        var stack = source.isEmpty() ? new ItemStack(Items.GLASS_BOTTLE) : source.copyWithCount(1);
        stack.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(style -> style.withItalic(false)));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.putBoolean("forest_brew_journal", true));
        var wrapped = new ArrayList<Component>();
        for (var entry : lore) for (var physical : LibraryDocuments.plain(owner, entry).split("\n")) {
            // A 40-character line whose last space at or before index 34 is at 30 yields 30
            // characters, then the 9 left after stripping the space. If that space falls before
            // index 12, the line is cut hard at 34.
            var remaining = physical; while (remaining.length() > 34) { var cut = remaining.lastIndexOf(' ', 34); if (cut < 12) cut = 34;
                wrapped.add(Component.literal(remaining.substring(0, cut)).withStyle(value -> value.withItalic(false).withColor(0xAAAAAA)));
                remaining = remaining.substring(cut).stripLeading(); }
            wrapped.add(Component.literal(remaining).withStyle(value -> value.withItalic(false).withColor(0xAAAAAA)));
        }
        stack.set(DataComponents.LORE, new ItemLore(wrapped)); getContainer().setItem(slot, stack);
    }
    /**
     * Reads the slot live at every refresh, so the selection follows whatever currently sits in
     * that slot.
     */
    private ItemStack chosen() { return selected < 0 ? ItemStack.EMPTY : owner.getInventory().getItem(selected); }

    public void refresh() {
        if (owner == null) return;
        // The view is chosen by the block entity type at the station; anything other than a
        // brewing stand gets the cauldron layout.
        getContainer().clearContent(); var carried = chosen(); var standMenu = owner.level().getBlockEntity(station) instanceof BrewingStandBlockEntity;
        if (standMenu) {
            var stand = (BrewingStandBlockEntity) owner.level().getBlockEntity(station);
            // A selected stack, passed through BrewService.sample, replaces the stand's first slot
            // as the base being previewed.
            var base = carried.isEmpty() ? stand.getItem(0) : BrewService.sample(carried);
            var reagent = stand.getItem(3); var preview = BrewService.result(owner.level(), base, reagent);
            icon(0, base, t("base"), BrewService.identify(base));
            icon(2, reagent, t("reagent"), List.of(reagent.isEmpty() ? t("insert") : reagent.getHoverName()));
            icon(4, preview, t(preview.isEmpty() ? "invalid" : "prediction"), BrewService.identify(preview));
            var slots = new ArrayList<Component>();
            // Predicts each of the three bottle slots against the reagent in slot 3.
            for (var slot = 0; slot < 3; slot++) {
                var out = BrewService.result(owner.level(), stand.getItem(slot), reagent);
                slots.add(t("slot", slot + 1, out.isEmpty() ? t("no_result") : out.getHoverName()));
            }
            slots.add(t("native"));
            icon(8, new ItemStack(Items.BREWING_STAND), t("stand"), slots);
            icon(20, Items.HOPPER, t("batch"), t("batch_help"));
        } else {
            var cauldron = BrewService.cauldronSample(owner, station);
            var lore = new ArrayList<>(BrewService.identify(cauldron));
            lore.add(t("doses", BrewService.doses(owner, station), 3));
            icon(0, cauldron, t("cauldron"), lore);
            icon(20, Items.GLASS_BOTTLE, t("take"), t("transfer_help"));
            icon(22, Items.POTION, t("pour"), t("transfer_help"));
            icon(8, Items.CAULDRON, t("cauldron_help"), t("exact"));
        }
        icon(6, carried, t("selected"), BrewService.identify(carried));
        // With 20 entries the last page index is 19/9 = 2. With none, -1/9 is 0 in integer
        // division, so page stays 0.
        var entries = BrewService.entries(owner); page = Math.clamp(page, 0, Math.max(0, (entries.size() - 1) / 9));
        for (var index = 0; index < 9 && page * 9 + index < entries.size(); index++) {
            var entry = entries.get(page * 9 + index); var lore = new ArrayList<Component>();
            lore.add(t("path", entry.base().getHoverName(), entry.reagent().getHoverName(), entry.result().getHoverName()));
            lore.addAll(BrewService.identify(entry.result())); lore.add(t("observed", entry.batches()));
            icon(9 + index, entry.result(), entry.result().getHoverName(), lore);
        }
        icon(18, Items.ARROW, t("previous")); icon(25, Items.ARROW, t("next"));
        // (entries + 8) / 9 rounds up the page count, with a floor of 1 for an empty journal.
        icon(7, Items.BOOK, t("history", entries.size(), page + 1, Math.max(1, (entries.size() + 8) / 9)), t("history_help"));
        icon(19, Items.WRITABLE_BOOK, t("print"), t("print_help"));
        icon(23, standMenu ? Items.BREWING_STAND : Items.CAULDRON, t("return"));
        icon(24, Items.PAPER, t(status), t("select_help")); icon(26, Items.BARRIER, Component.translatable("gui.done"));
    }

    @Override public void clicked(int slot, int button, ContainerInput clickType, Player player) {
        // Ignores clicks from anyone but the owner, or while this menu is not open or no longer
        // valid.
        if (player != owner || player.containerMenu != this || !stillValid(player)) return;
        // Only a plain left click with an empty cursor is handled. Every other click type returns
        // without effect, which keeps icons from being taken.
        if (clickType == ContainerInput.PICKUP && button == 0 && getCarried().isEmpty()) {
            if (slot >= 27 && slot < slots.size()) { var pressed = getSlot(slot);
                // Slots from 27 on belong to the player inventory; container indices below 36
                // limit selection to the main inventory and hotbar.
                if (pressed.container == owner.getInventory() && pressed.getContainerSlot() < 36) { selected = pressed.getContainerSlot(); status = "selected"; }
            } else switch (slot) {
                case 18 -> page--; case 25 -> page++; case 19 -> status = BrewService.print(owner, station) ? "printed" : "print_failed";
                // On a stand, slot 20 runs a batch. Otherwise it transfers with false, while slot
                // 22 transfers with true.
                case 20 -> status = owner.level().getBlockEntity(station) instanceof BrewingStandBlockEntity ? BrewService.batch(owner, station, selected) : BrewService.transfer(owner, station, selected, false);
                case 22 -> status = BrewService.transfer(owner, station, selected, true);
                // Opens the block's own menu, or closes this one when the block offers none.
                case 23 -> { var provider = owner.level().getBlockState(station).getMenuProvider(owner.level(), station); if (provider != null) owner.openMenu(provider); else owner.closeContainer(); }
                case 26 -> owner.closeContainer(); default -> { }
            }
            // The check skips the rebuild when the click opened another menu or closed this one.
            if (owner.containerMenu == this) { refresh(); broadcastFullState(); } return;
        }
    }
    /**
     * Refreshing only when game time is a multiple of 10 limits rebuilds to every tenth tick.
     */
    @Override public void broadcastChanges() { if (owner != null && owner.level().getGameTime() % 10 == 0L && stillValid(owner)) refresh(); super.broadcastChanges(); }
    @Override public boolean stillValid(Player player) { return player == owner && BrewService.access(owner, station); }
    /**
     * Returning empty disables shift-click transfers, and canDragTo blocks drag placement into any
     * slot.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    public boolean canDragTo(Slot slot) { return false; }
}
