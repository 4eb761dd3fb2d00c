/*
 * Backs one player's three-row chest screen for a ram. Slot 0 holds the head from the block's own
 * container, slot 9 shows a paper carrying a snapshot of the ram's data, and the remaining chest
 * slots act as buttons. Every click bypasses vanilla slot handling and goes to
 * RamRuntime.configure or RamForms.transfer, after which the view is rebuilt and sent again in
 * full.
 */
package dev.braritec.rpg.industry.siege.ram;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.ui.FunctionMenus;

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

/** Ram menu: one head slot, one data view item, the remaining slots act as buttons. */
public final class RamMenu extends ChestMenu {
    private final ElectricBlockEntity block;
    private final ServerPlayer actor;
    private int ticks;
    private int messageAge;
    private long revision;
    private String message = "";

    /**
     * Replaces every chest slot the superclass created. Slot 0 accepts only stacks RamHeads
     * recognises, and all other slots come from the local container and refuse both placing and
     * taking.
     */
    public RamMenu(int id, Inventory inventory, ElectricBlockEntity block) {
        super(FunctionMenus.forPlayer("siege_ram", inventory.player), id, inventory,
                new SimpleContainer(27), 3);
        this.block = block;
        this.actor = (ServerPlayer) inventory.player;
        for (int i = 0; i < 27; i++) {
            Slot slot = i == 0 ? new Slot(block, 0, 0, 0) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return RamHeads.of(stack) != null;
                }
            } : new Slot(getContainer(), i, 0, 0) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            };
            slot.index = i;
            slots.set(i, slot);
        }
        refresh();
    }

    /**
     * Keeps the snapshot's revision so button clicks can hand it back to configure, and adds the
     * current status message before writing the paper into slot 9.
     */
    private void refresh() {
        CompoundTag data = RamForms.snapshot(actor, block);
        revision = data.getLongOr("revision", 0);
        data.putString("message", message);
        ItemStack view = new ItemStack(Items.PAPER);
        view.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        getContainer().setItem(9, view);
    }

    public ElectricBlockEntity block() { return block; }

    @Override
    public boolean stillValid(Player player) {
        return player == actor && RamAuthority.view(actor, block);
    }

    /**
     * Runs each tick while the menu is open: the message clears after 60 calls without a click,
     * and the snapshot refreshes on every fifth call.
     */
    @Override
    public void broadcastChanges() {
        if (++messageAge > 60) message = "";
        if (++ticks % 5 == 0) refresh();
        super.broadcastChanges();
    }

    @Override
    public void clicked(int row, int button, ContainerInput action, Player player) {
        if (!stillValid(player)) return;
        messageAge = 0;
        if (row >= 9 && row < 27) {
            if (button != 0 || action != ContainerInput.PICKUP) return;
            if (row == 26) actor.closeContainer();
            else {
                message = RamRuntime.configure(actor, block,
                        row == 18 ? "rotate" : row == 19 ? "helper" : "", revision);
                refresh();
                broadcastFullState();
            }
            return;
        }
        if (row != 0 && (row < 27 || row >= slots.size())) return;
        if ((action == ContainerInput.QUICK_MOVE
                || action == ContainerInput.PICKUP)
                && (button == 0 || button == 1)) {
            int target = row == 0 ? 0 : slots.get(row).getContainerSlot();
            message = RamForms.transfer(actor, block, target, row == 0);
            refresh();
            broadcastFullState();
        }
    }

    /**
     * Moves nothing; all shift-click transfers go through clicked instead.
     */
    @Override public ItemStack quickMoveStack(Player player, int row) {
        return ItemStack.EMPTY;
    }
}
