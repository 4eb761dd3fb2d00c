/*
 * Intercepts clicks on the result slot of a merchant trade screen on the server and lets
 * ColonyCommerce settle the trade instead of vanilla.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommerce;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class ColonyMerchantClickMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void trade(int slot, int button, ContainerInput input, Player player, CallbackInfo ci) {
        // Only server-side MerchantMenu clicks pass. Slot 2 is the result slot, and only a plain
        // pickup or a shift-click quick move counts. Drags, swaps, throws and clicks on payment
        // slots fall through to vanilla.
        if (!((Object)this instanceof MerchantMenu) || !(player instanceof ServerPlayer sp) || slot != 2 || input != ContainerInput.PICKUP && input != ContainerInput.QUICK_MOVE) return;
        ColonyMerchantAccess menu = (ColonyMerchantAccess)this;
        // When submit returns true, the vanilla click is cancelled so the trade is not applied
        // twice. When it returns false, vanilla takes the result as usual.
        if (ColonyCommerce.submit(sp, menu.forest$merchant(), menu.forest$tradeSlots())) ci.cancel();
    }
}
