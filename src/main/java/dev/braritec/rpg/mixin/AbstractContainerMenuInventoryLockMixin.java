/*
 * Decides, for every click in any container menu, whether the player may act on a player-inventory
 * slot that is locked. The clicked menu slot is first turned into an index in the player's own
 * inventory, and that index goes with the player's lock data to InventoryLockInteractionPolicy. A
 * click that the policy blocks is dropped before vanilla sees it, unless the player has
 * instabuild. Any other click is passed to runMenuClick, which is handed the original call as a
 * callback.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.inventory.InventoryLockData;
import dev.braritec.rpg.inventory.InventoryLockInteractionPolicy;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractContainerMenu.class)
abstract class AbstractContainerMenuInventoryLockMixin {
    @WrapMethod(method = "clicked")
    private void braritecRpg$allowOnlyManualLeftClickInLockedSlots(
            int slotId,
            int mouseButton,
            ContainerInput input,
            Player player,
            Operation<Void> original
    ) {
        // Fetched once so that the slot mapping and runMenuClick both work against the same
        // inventory object.
        Inventory inventory = player.getInventory();
        int playerSlot = braritecRpg$playerSlot(slotId, inventory);
        InventoryLockData locks = InventoryLockAttachments.get(player);
        // Players with instabuild skip the lock check, but their clicks still go through
        // runMenuClick below.
        if (!player.getAbilities().instabuild && InventoryLockInteractionPolicy.blocksClick(
                locks,
                playerSlot,
                mouseButton,
                input
        )) {
            // Returning without calling original cancels the whole click, so no vanilla slot logic
            // runs.
            return;
        }
        InventoryLockInteractionPolicy.runMenuClick(input, mouseButton, inventory, playerSlot, () -> original.call(
                slotId,
                mouseButton,
                input,
                player
        ));
    }

    /**
     * Gives -1 for ids outside the slot list (for example, clicks outside the window use negative
     * ids) and for slots backed by another container. For a chest slot it gives -1, and for a menu
     * slot wrapping inventory index 9 it gives 9.
     */
    private int braritecRpg$playerSlot(int slotId, Inventory inventory) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        if (slotId < 0 || slotId >= menu.slots.size()) {
            return -1;
        }
        Slot slot = menu.slots.get(slotId);
        // The check is by identity, so only slots backed by this exact player's inventory map to
        // an index.
        return slot.container == inventory ? slot.getContainerSlot() : -1;
    }
}
