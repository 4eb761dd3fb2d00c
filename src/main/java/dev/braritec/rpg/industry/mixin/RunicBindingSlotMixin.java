/*
 * Makes any slot that maps to a bound index of the viewing player's own inventory refuse pickup.
 * Slots of other containers are not affected.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicBinding;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Slot.class)
abstract class RunicBindingSlotMixin {
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void forest$equippedBinding(Player player, CallbackInfoReturnable<Boolean> cir) {
        Slot slot = (Slot) (Object) this;
        // Both the container and the index must match, so a chest slot with the same index is
        // still free.
        if (slot.container == player.getInventory() && RunicBinding.slot(player, slot.getContainerSlot()))
            cir.setReturnValue(false);
    }
}
