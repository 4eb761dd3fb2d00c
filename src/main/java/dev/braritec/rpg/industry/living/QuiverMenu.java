/*
 * Shows a quiver's four arrow pockets as a one-row chest menu, with four pocket-select buttons and
 * a close button. The menu is bound to one quiver: the exact stack and hotbar slot it was opened
 * from. The menu stays valid only while that same stack is still in that slot. Every change goes
 * back into the stack's container component through save, and the quiver's own slot and any locked
 * slots are kept from being clicked.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;

// The inventory belongs to the held quiver instance; rearranging other slots cannot move it.
public final class QuiverMenu extends ChestMenu {
    /**
     * carrier is compared by identity, so replacing the stack in the slot, even with an equal
     * copy, makes the menu invalid and stops saving.
     */
    private final ServerPlayer owner; private final ItemStack carrier; private final int lockedSlot;
    public QuiverMenu(int id, Inventory inv, ServerPlayer p) {
        super(FunctionMenus.forPlayer("quiver", inv.player), id, inv, new SimpleContainer(9), 1);
        owner = p; lockedSlot = inv.getSelectedSlot(); carrier = inv.getItem(lockedSlot);
        NonNullList<ItemStack> items = QuiverStorage.contents(carrier);
        // Slots 0–3 hold the pockets, 4–7 the selector dyes and 8 the close button. Player
        // inventory slots start at 9.
        for (int n = 0; n < 4; n++) getContainer().setItem(n, items.get(n));
        controls();
    }

    public static void open(ServerPlayer p) {
        if (p.isUsingItem() || !QuiverStorage.is(p.getMainHandItem())
                || !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot())) return;
        p.openMenu(new SimpleMenuProvider((id, inv, who) -> new QuiverMenu(id, inv, p), LivingTools.text("quiver")));
    }

    private void controls() {
        for (int n = 0; n < 4; n++) {
            // The selected pocket shows lime dye and the other pockets show gray.
            ItemStack s = new ItemStack(n == QuiverStorage.pocket(carrier) ? (ItemLike) Items.DYE.lime() : (ItemLike) Items.DYE.gray());
            s.set(DataComponents.CUSTOM_NAME, LivingTools.text("quiver_select", n + 1));
            s.set(DataComponents.LORE, new ItemLore(List.of(LivingTools.text("quiver_help"))));
            getContainer().setItem(n + 4, s);
        }
        ItemStack close = new ItemStack(Items.BARRIER);
        close.set(DataComponents.CUSTOM_NAME, Component.translatable("gui.done"));
        getContainer().setItem(8, close);
    }

    private boolean locked(int slot) {
        // Applies only to player-inventory slots: the quiver's own slot, so it cannot be moved
        // while open, and any slot the platform has not unlocked.
        return slot >= 9 && slot < slots.size() && getSlot(slot).container == owner.getInventory()
                && (getSlot(slot).getContainerSlot() == lockedSlot
                        || !LivingTools.inventoryAccess(owner, getSlot(slot).getContainerSlot()));
    }

    private void save() {
        // Nothing is written once the quiver has left its slot, so another stack in that slot is
        // never overwritten.
        if (owner.getInventory().getItem(lockedSlot) != carrier) return;
        List<ItemStack> items = new ArrayList<>();
        for (int n = 0; n < 4; n++) items.add(getContainer().getItem(n).copy());
        carrier.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        owner.getInventory().setChanged();
    }

    @Override public void clicked(int slot, int button, ContainerInput type, Player p) {
        if (!stillValid(p) || locked(slot)) return;
        // Controls react only to a plain left click. Any other input on them is ignored, so they
        // can never be picked up.
        if (slot >= 4 && slot < 9) {
            if (type == ContainerInput.PICKUP && button == 0) {
                if (slot == 8) owner.closeContainer();
                else { QuiverStorage.select(carrier, slot - 4); controls(); broadcastFullState(); }
            }
            return;
        }
        // Only pickup and shift-click are allowed. Swaps, drags and throws are dropped so items
        // cannot get round the pocket rules.
        if (type != ContainerInput.PICKUP && type != ContainerInput.QUICK_MOVE) return;
        // A pocket accepts a carried stack only if it is an arrow. Clicking with an empty hand
        // still takes items out.
        if (slot < 0 || slot < 4 && !getCarried().isEmpty() && !QuiverStorage.arrow(getCarried())) return;
        if (type == ContainerInput.QUICK_MOVE) { quickMoveStack(p, slot); broadcastFullState(); return; }
        super.clicked(slot, button, type, p);
        save();
    }

    @Override public ItemStack quickMoveStack(Player p, int index) {
        // Refuses the control slots and locked slots.
        if (!stillValid(p) || index < 0 || index >= slots.size() || index >= 4 && index < 9 || locked(index))
            return ItemStack.EMPTY;
        Slot slot = getSlot(index); ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack before = stack.copy();
        if (index < 4) {
            // Pockets empty into unlocked player slots, searched from the end.
            boolean moved = false;
            for (int n = slots.size() - 1; n >= 9; n--) if (!locked(n)) moved |= moveItemStackTo(stack, n, n + 1, false);
            if (!moved) return ItemStack.EMPTY;
        } else if (!QuiverStorage.arrow(stack) || !moveItemStackTo(stack, 0, 4, false)) return ItemStack.EMPTY;
        // before is returned as a copy, because moving items changes stack in place.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        save();
        return before;
    }

    @Override public boolean stillValid(Player p) {
        // The menu closes if another player uses it, the owner starts using an item, the quiver
        // leaves its slot or the slot becomes locked.
        return p == owner && !owner.isUsingItem() && owner.getInventory().getItem(lockedSlot) == carrier
                && LivingTools.inventoryAccess(owner, lockedSlot);
    }
    /**
     * Saves before the parent closes the menu, so the latest pocket contents are written back.
     */
    @Override public void removed(Player p) { save(); super.removed(p); }
}
