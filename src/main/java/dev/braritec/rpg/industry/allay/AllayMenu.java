/*
 * A six-row chest screen for one server player lists nearby allays as name tags in the top slots
 * and, once a controlled allay is selected, shows its task status, held filter item and action
 * buttons. refresh rebuilds the whole container from AllayService and AllayTask. It runs on
 * construction, every 20 game ticks from broadcastChanges, and after each click. A click either
 * selects an allay by its index in the last nearby list or sends the command name mapped to the
 * slot. Only the owner can use it, and it stays valid only while the selected allay is still
 * controlled.
 */
package dev.braritec.rpg.industry.allay;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class AllayMenu extends ChestMenu {
    private final ServerPlayer owner;
    private Allay selected;
    /**
     * Slot i shows nearby.get(i), so clicks resolve against the list from the most recent refresh.
     */
    private List<Allay> nearby = List.of();
    /**
     * Starts at zero, so the first broadcastChanges call always refreshes.
     */
    private long refreshAt;
    /**
     * Each key is a slot and each value a command name, which also builds the "button." and
     * "hint." text keys.
     */
    private static final Map<Integer, String> ACTIONS = Map.of(
            28, "assign", 29, "radius", 30, "area", 32, "start", 33, "pause", 37, "courier", 38, "recover", 43, "vanilla");

    public AllayMenu(int id, Inventory inv, ServerPlayer owner, Allay selected) {
        super(FunctionMenus.forPlayer("allay", inv.player), id, inv, new SimpleContainer(54), 6);
        this.owner = owner;
        this.selected = selected;
        refresh();
    }

    private static ItemStack icon(Item item, Component name, Component... lines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        stack.set(DataComponents.LORE, new ItemLore(List.of(lines)));
        return stack;
    }

    private void refresh() {
        // Clearing first drops tags for allays that are no longer nearby and buttons for an allay
        // that is no longer controlled.
        getContainer().clearContent();
        nearby = AllayService.nearby(owner);
        for (int i = 0; i < nearby.size(); i++)
            getContainer().setItem(i, icon(Items.NAME_TAG, nearby.get(i).getDisplayName(), AllayService.text("select")));
        // Status, filter and buttons appear only while the owner still controls the selection.
        if (selected != null && AllayService.controls(owner, selected)) {
            AllayTask task = AllayTask.of(selected);
            var station = task.station == null ? AllayService.text("station_missing")
                    : AllayService.text("station", task.station.pos().getX(), task.station.pos().getY(), task.station.pos().getZ());
            getContainer().setItem(22, icon(Items.BOOK, AllayService.text("state." + task.state), selected.getDisplayName(), station,
                    AllayService.text("range", task.radius), AllayService.text("cargo", selected.getInventory().getItem(0).getCount())));
            // Slot 23 stays empty from the clear when the allay's main hand is empty.
            if (!selected.getMainHandItem().isEmpty()) {
                ItemStack filter = selected.getMainHandItem().copy();
                filter.set(DataComponents.LORE, new ItemLore(List.of(AllayService.text("filter"))));
                getContainer().setItem(23, filter);
            }
            for (var e : ACTIONS.entrySet()) {
                // The default branch covers "vanilla", the only other command name.
                Item item = switch (e.getValue()) {
                    case "assign" -> Items.NOTE_BLOCK;
                    case "radius" -> Items.COMPASS;
                    case "area" -> Items.SPYGLASS;
                    case "start" -> Items.FEATHER;
                    case "pause" -> Items.OAK_SIGN;
                    case "courier" -> Items.BRUSH;
                    case "recover" -> Items.BUNDLE;
                    default -> Items.LEAD;
                };
                getContainer().setItem(e.getKey(), icon(item, AllayService.text("button." + e.getValue()), AllayService.text("hint." + e.getValue())));
            }
        }
        getContainer().setItem(49, icon(Items.WRITABLE_BOOK, AllayService.text("help"),
                AllayService.text("limits"), AllayService.text("music")));
    }

    @Override
    public void broadcastChanges() {
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            // For example, a refresh at tick 100 schedules the next one for tick 120.
            refreshAt = owner.level().getGameTime() + 20;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        if (player != owner || !stillValid(player)) return;
        // Any input other than a plain left-click pickup only resends the full state, so the
        // client's predicted item move is undone.
        if (type != ContainerInput.PICKUP || button != 0) {
            broadcastFullState();
            return;
        }
        if (slot >= 0 && slot < nearby.size()) {
            // Picking an allay the owner doesn't control leaves the current selection unchanged.
            if (AllayService.controls(owner, nearby.get(slot))) selected = nearby.get(slot);
        } else if (selected != null && ACTIONS.containsKey(slot)) {
            AllayService.command(owner, selected, ACTIONS.get(slot));
        }
        // The command may close or replace this menu, so it redraws only if this menu is still
        // open.
        if (owner.containerMenu == this) {
            refresh();
            broadcastFullState();
        }
    }

    /**
     * Shift-clicking never moves items.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * The owner also needs PetService access at their own position.
     */
    @Override
    public boolean stillValid(Player player) { return player == owner && PetService.access(owner, owner.blockPosition()) && (selected == null || AllayService.controls(owner, selected)); }
}
