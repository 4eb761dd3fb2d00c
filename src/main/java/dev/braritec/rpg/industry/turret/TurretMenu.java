/*
 * A 27-slot chest menu for one runic turret: slots 0-8 are bound directly to the block entity's
 * stock, and slots 9-26 are locked display slots in a private container. Slot 9 holds a paper
 * descriptor whose custom data carries the control snapshot, the preview mode and the last
 * message; it is refreshed every fifth broadcast and after each click. Vanilla item movement is
 * bypassed: stock clicks go to TurretForms.transferSlot, button clicks go to TurretControls.apply,
 * and quickMoveStack always returns empty.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.tutorial.TutorialService;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Nine real turret stock slots followed by a row of control buttons and a descriptor. */
public final class TurretMenu extends ChestMenu {
    private final ElectricBlockEntity be;
    private final ServerPlayer owner;
    /**
     * Mode shown before it is applied, cycling 0 to 2.
     */
    private int preview;
    private int ticks;
    /**
     * The turret_revision this view last saw; it is passed to apply.
     */
    private long expected;
    private String message = "";

    public TurretMenu(int id, Inventory inv, ElectricBlockEntity be) {
        super(FunctionMenus.forPlayer("runic_turret", inv.player), id, inv,
                new SimpleContainer(27), 3);
        // The cast requires the menu to be opened by a server player.
        this.be = be; this.owner = (ServerPlayer) inv.player;
        preview = (int) be.node().number("turret_mode");
        expected = be.node().number("turret_revision");
        for (int i = 0; i < 27; i++) {
            final int index = i;
            // Slots 0-8 write straight into the block entity and ask it which stacks fit; the rest
            // refuse all placing and picking up.
            Slot slot = i < 9 ? new Slot(be, i, 0, 0) {
                @Override public boolean mayPlace(ItemStack stack) { return be.canPlaceItem(this.index, stack); }
            } : new Slot(getContainer(), i, 0, 0) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player p) { return false; }
            };
            // Replaces the slot super added at the same index; only the first 27 are replaced, so
            // the player inventory slots after them remain.
            slot.index = i;
            this.slots.set(i, slot);
        }
        refresh();
    }

    private void refresh() {
        CompoundTag data = TurretControls.snapshot(owner, be);
        data.putInt("preview_mode", preview); data.putString("message", message);
        ItemStack descriptor = new ItemStack(Items.PAPER);
        descriptor.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        getContainer().setItem(9, descriptor);
    }

    public ElectricBlockEntity block() { return be; }
    @Override public boolean stillValid(Player p) { return p == owner && TurretControls.view(owner, be); }
    @Override public void broadcastChanges() {
        // Counter-based throttle: only every fifth broadcast rebuilds the descriptor.
        if (++ticks % 5 == 0) refresh(); super.broadcastChanges();
    }

    @Override public void clicked(int index, int button, ContainerInput kind, Player p) {
        if (!stillValid(p)) return;
        // While the player is in a borrowed tutorial view, slot 26 still closes the menu and every
        // other click only shows training_view.
        if (TutorialService.borrowed(owner)) {
            if (index == 26) owner.closeContainer();
            else { message = "training_view"; refresh(); broadcastFullState(); }
            return;
        }
        // During a journaled transfer, the full state is resent so any change the client predicted
        // is undone.
        if (be.transferring()) { broadcastFullState(); return; }
        if (index >= 9 && index < 27) {
            if (kind == ContainerInput.PICKUP && button == 0) {
                // Cycles the preview, for example 2 to 0, and takes the current revision as the
                // baseline for the next apply.
                if (index == 19) { preview = (preview + 1) % 3; expected = be.node().number("turret_revision");
                    message = "mode_preview"; }
                else if (index == 18 || index == 20 || index == 21) {
                    // Slot 18 toggles, 20 applies the mode and 21 rotates; after a "changed" reply
                    // the preview follows the turret's new mode.
                    message = TurretControls.apply(owner, be, index == 18 ? "toggle"
                            : index == 20 ? "mode" : "rotate", preview, expected);
                    expected = be.node().number("turret_revision");
                    if (message.equals("changed")) preview = (int) be.node().number("turret_mode");
                }
                else if (index == 26) { owner.closeContainer(); return; }
                refresh(); broadcastFullState();
            }
            return;
        }
        // Only left or right pickup and quick-move reach transferSlot. Stock slots pass their own
        // index, and other slots pass their container slot; the last flag is true only for a
        // right-button pickup.
        if ((kind == ContainerInput.PICKUP || kind == ContainerInput.QUICK_MOVE)
                && (button == 0 || button == 1) && index >= 0 && index < slots.size()) {
            int source = index < 9 ? index : slots.get(index).getContainerSlot();
            message = TurretForms.transferSlot(owner, be, source, index < 9,
                    kind == ContainerInput.PICKUP && button == 1);
        } else message = "slot_help";
        refresh(); broadcastFullState();
    }

    @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }
}
