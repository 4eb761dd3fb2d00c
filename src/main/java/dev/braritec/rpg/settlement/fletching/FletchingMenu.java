/*
 * Shows fletching table controls as a 27-slot chest menu whose slots hold flagged icon stacks
 * rather than real items, and turns left clicks on those icons into FletchingService calls. Clicks
 * on the player's own inventory rows pick an ammo stack for marking. The chosen slot and dye
 * colour live only in this menu and are passed to the service when needed. After every click, and
 * at most once per second during broadcasts, refresh rebuilds every icon from the player's saved
 * contract record, so labels follow state changes. Clicks and shift-clicks never reach the
 * superclass's item handling, so icons cannot be taken out.
 */
package dev.braritec.rpg.settlement.fletching;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.CivicCommunityService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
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

/** Fletching table interface drawn as a three-row chest menu of control icons. */
public final class FletchingMenu extends ChestMenu {
    /**
     * selected is a player-inventory index from 0 to 35 of the ammo stack picked for marking, or
     * -1 when nothing is picked; it is cleared after organizing because stacks move then.
     */
    private final ServerPlayer owner; private final BlockPos table; private int selected = -1;
    /**
     * color cycles 0, 1, 2 and picks both the dye consumed and the mark text; refreshAt is the
     * game tick from which broadcastChanges next rebuilds the icons, starting at 0 so the first
     * broadcast always rebuilds.
     */
    private int color; private long refreshAt;

    public FletchingMenu(int id, Inventory inventory, ServerPlayer player, BlockPos table) {
        // Three rows of nine give the 27 icon slots; menu slot indexes from 27 upward belong to
        // the player's inventory slots that the superclass appends.
        super(FunctionMenus.forPlayer("fletching", inventory.player), id, inventory, new SimpleContainer(27), 3);
        this.owner = player; this.table = table.immutable(); refresh();
    }

    public BlockPos table() { return table; }

    /**
     * Recognises a control icon by the boolean flag that icon() writes into its custom data; a
     * stack without custom data reads as the empty tag and gives false.
     */
    public static boolean isIcon(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBooleanOr("forest_fletching_control", false);
    }

    private static Component text(String key, Object... args) { return FletchingService.text(key, args); }

    /**
     * Builds a non-italic named stack, flags it as a control, and renders each help component to
     * plain text for this player before wrapping it into grey lore lines.
     */
    private void icon(int slot, Item item, Component label, Component... help) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME,
                label.copy().withStyle((UnaryOperator<Style>) style -> style.withItalic(false)));
        CustomData.update(
                DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putBoolean("forest_fletching_control", true));
        List<Component> lore = new ArrayList<>();
        for (Component line : help) {
            String plain = LibraryDocuments.plain(owner, line);
            // Wrap each paragraph at 34 characters, preferring a space that leaves at least 12
            for (String source : plain.split("\n")) {
                String rest = source;
                while (rest.length() > 34) {
                    // lastIndexOf searches back from index 34, so a 50-character line whose last
                    // space in range is at 30 splits there, while one whose only space is at 5 is
                    // cut hard at 34.
                    int cut = rest.lastIndexOf(' ', 34); if (cut < 12) cut = 34;
                    lore.add(Component.literal(rest.substring(0, cut)).withStyle(
                            (UnaryOperator<Style>) style -> style.withItalic(false).withColor(0xAAAAAA)));
                    // The space at the break is dropped so the next line does not start indented;
                    // whatever remains at 34 characters or fewer becomes the final line below,
                    // even when it is empty.
                    rest = rest.substring(cut).stripLeading();
                }
                lore.add(Component.literal(rest).withStyle((UnaryOperator<Style>) style -> style.withItalic(false)
                        .withColor(0xAAAAAA)));
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        getContainer().setItem(slot, stack);
    }

    /**
     * Clears and redraws every icon; the contract icon uses the same conditions as the click
     * handler, and with no active contract it previews completed % 3, the contract that accept
     * will assign.
     */
    private void refresh() {
        FletchingState.Record record = FletchingService.record(owner);
        getContainer().clearContent();
        icon(4, Items.TARGET, text("title"), text("help"), FletchingService.journal(owner));
        icon(10, Items.ARROW, text("batch", 8), text("batch_cost", 1));
        icon(11, Items.ARROW, text("batch", 32), text("batch_cost", 4));
        icon(13, Items.BUNDLE, text("organize"), text("organize_help"));
        // The selected slot is read again on each refresh, so the label names whatever stack is in
        // that slot now.
        icon(15, Items.NAME_TAG, text("mark"), selected >= 0
                ? text("selected", owner.getInventory().getItem(selected).getHoverName()) : text("select"), text("mark_help"));
        icon(19, color == 0 ? CivicCommunityService.item("red_dye") : color == 1 ? CivicCommunityService.item("blue_dye")
                : CivicCommunityService.item("yellow_dye"), text("mark." + color), text("color_help"));
        icon(21, Items.TARGET, text(record.ready() ? "claim" : record.contract() < 0 ? "accept" : "in_progress"),
                text("contract." + (record.contract() < 0 ? record.completed() % 3 : record.contract())), text("reward_help"));
        icon(23, Items.BOOK, text("certificate"), text("certificate_help"));
        icon(25, Items.SHEARS, text("cancel"), text("cancel_help"));
        icon(26, Items.BARRIER, Component.translatable("gui.done"));
    }

    @Override public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Only plain left clicks with an empty cursor act; super.clicked is never called, so this
        // menu moves neither icons nor inventory items.
        if (!stillValid(player) || type != ContainerInput.PICKUP || button != 0 || !getCarried().isEmpty()) return;
        if (slot >= 27 && slot < slots.size()) {
            // inventorySlot is the index inside the backing container; requiring the owner's
            // inventory and an index below 36 limits selection to main and hotbar slots.
            Slot backing = getSlot(slot); int inventorySlot = backing.getContainerSlot();
            if (backing.container == owner.getInventory() && inventorySlot < 36
                    && FletchingService.ammo(backing.getItem())) selected = inventorySlot;
        } else switch (slot) {
            case 10 -> FletchingService.prepare(owner, table, 1);
            case 11 -> FletchingService.prepare(owner, table, 4);
            case 13 -> { FletchingService.organize(owner, table); selected = -1; }
            case 15 -> FletchingService.mark(owner, table, color, selected);
            // Only the menu-side colour changes; the refresh below updates the dye icon.
            case 19 -> color = (color + 1) % 3;
            // The record is read fresh so the action matches the icon's state; an in-progress
            // contract does nothing.
            case 21 -> { FletchingState.Record current = FletchingService.record(owner);
                if (current.ready()) FletchingService.claim(owner, table);
                else if (current.contract() < 0) FletchingService.accept(owner, table); }
            case 23 -> FletchingService.certificate(owner, table);
            case 25 -> FletchingService.cancel(owner, table);
            case 26 -> owner.closeContainer();
        }
        // The Done button or a failed stillValid may leave another menu open; otherwise the
        // rebuild and full sync overwrite whatever the client predicted for the clicked slot.
        if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
    }

    /**
     * Binds the menu to the player it was opened for and rechecks table access, distance and block
     * type on every call.
     */
    @Override public boolean stillValid(Player player) {
        return player == owner && FletchingService.access(owner, table);
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override public void broadcastChanges() {
        // Rebuilds at most once per 20 game ticks so journal and contract labels update while the
        // menu stays open.
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            refreshAt = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }
}
