/*
 * Shows a trial room's choices as a 27-slot chest menu of icon items: a description book, one or
 * two mode buttons and a stop barrier. Left clicks on those slots call TrialService.start or
 * cancel for the owner. The menu stays usable only while TrialService.access allows the owner into
 * the room.
 */
package dev.braritec.rpg.industry.trial;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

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
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class TrialMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final TrialRooms.Room room;

    public TrialMenu(int id, Inventory inv, ServerPlayer p, TrialRooms.Room r) {
        // The backing container is a fresh SimpleContainer, so the icons exist only inside this
        // menu.
        super(FunctionMenus.forPlayer("trial", inv.player), id, inv, new SimpleContainer(27), 3);
        owner = p;
        room = r;
        icon(4, Items.BOOK, TrialService.text("kind." + r.kind()),
                TrialService.text("reward"));
        icon(11, Items.COPPER_INGOT, TrialService.text("mode." + r.kind() + ".0"),
                TrialService.text("instructions." + r.kind() + ".0"));
        // Kind 1 rooms offer a single mode, so slot 15 stays empty and clicks on it are ignored.
        if (r.kind() != 1)
            icon(15, Items.CLOCK, TrialService.text("mode." + r.kind() + ".1"),
                    TrialService.text("instructions." + r.kind() + ".1"));
        icon(22, Items.BARRIER, TrialService.text("stop"), TrialService.text("stop.help"));
    }

    /**
     * Recognises stacks built by icon through their forest_trial_control flag; a stack with no
     * custom data reads as false.
     */
    public static boolean isIcon(ItemStack s) {
        return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getBooleanOr("forest_trial_control", false);
    }

    private void icon(int slot, Item item, Component title, Component help) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, title.copy().withStyle(v -> v.withItalic(false)));
        CustomData.update(DataComponents.CUSTOM_DATA, s,
                t -> t.putBoolean("forest_trial_control", true));
        ArrayList<Component> lines = new ArrayList<>();
        String h = LibraryDocuments.plain(owner, help);
        // Wrap the help text at word boundaries into lines of at most 35 characters.
        while (h.length() > 35) {
            // Breaks at the last space at or before index 35. If that space comes before index 12,
            // or there is none (lastIndexOf gives -1), a hard cut at 35 is used instead. Example:
            // a space at index 8 gives a cut at 35.
            int cut = h.lastIndexOf(' ', 35);
            if (cut < 12) cut = 35;
            lines.add(Component.literal(h.substring(0, cut))
                    .withStyle(v -> v.withItalic(false).withColor(0xCCCCCC)));
            // Leading spaces are stripped so the next lore line doesn't start with the space at
            // the cut.
            h = h.substring(cut).stripLeading();
        }
        lines.add(Component.literal(h).withStyle(v -> v.withItalic(false).withColor(0xCCCCCC)));
        s.set(DataComponents.LORE, new ItemLore(lines));
        getContainer().setItem(slot, s);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player p) {
        // super.clicked is never called, so no item moves; only left pickup clicks on control
        // slots act, and broadcastFullState resends every slot so the client's predicted move is
        // undone.
        if (!stillValid(p)) return;
        if (input == ContainerInput.PICKUP && button == 0) {
            if (slot == 11 || slot == 15 && room.kind() != 1) {
                // Slot 11 starts mode 0 and slot 15 mode 1; the menu closes only when start
                // succeeds.
                if (TrialService.start(owner, room, slot == 11 ? 0 : 1))
                    owner.closeContainer();
            } else if (slot == 22) {
                TrialService.cancel(owner);
                owner.closeContainer();
            }
        }
        broadcastFullState();
    }

    @Override
    public boolean stillValid(Player p) {
        return p == owner && TrialService.access(owner, room);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int slot) {
        return ItemStack.EMPTY;
    }
}
