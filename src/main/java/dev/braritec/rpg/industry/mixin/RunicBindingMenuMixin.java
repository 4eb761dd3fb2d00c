/*
 * Blocks menu clicks that would take items out of a bound slot in the player's inventory. The
 * check runs at HEAD, so vanilla never processes a cancelled click. On the server the whole menu
 * is then resent, so the client's predicted move is undone.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicBinding;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels clicks on, and hotbar swaps from, a bound inventory slot before vanilla handles them. */
@Mixin(AbstractContainerMenu.class)
abstract class RunicBindingMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void forest$boundSource(int slotIndex, int button, ContainerInput input, Player player,
                                     CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // For a SWAP click, the button is the inventory index of the hotbar slot (0 to 8) or of
        // the offhand (40). A swap is blocked when that slot is bound, even when the clicked slot
        // is not.
        boolean swap = input == ContainerInput.SWAP && (button >= 0 && button <= 8 || button == 40)
                && RunicBinding.slot(player, button);
        // Applies to every click type, not only quick moves. The index is checked against the slot
        // count before getSlot is called, because negative values such as outside clicks would
        // otherwise fail. Only slots backed by the player's own inventory are checked, by their
        // container index.
        boolean quickMove = slotIndex >= 0 && slotIndex < menu.slots.size()
                && menu.getSlot(slotIndex).container == player.getInventory()
                && RunicBinding.slot(player, menu.getSlot(slotIndex).getContainerSlot());
        if (swap || quickMove) {
            ci.cancel();
            // Only the server resends. A client-side cancel leaves the client's local state for
            // this synchronisation to correct.
            if (player instanceof ServerPlayer) menu.sendAllDataToRemote();
        }
    }
}
