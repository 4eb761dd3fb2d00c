/*
 * Guards shift-clicking the merchant menu's result slot. On the server, ColonyCommerce.submit gets
 * the first chance to handle the click. Otherwise CivicTrades.mayTake may refuse the active offer.
 * Returning an empty stack from quickMoveStack cancels the vanilla move.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.CivicTrades;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantMenu.class)
abstract class CivicMenuMixin {
    @Shadow @Final private Merchant trader;
    @Shadow @Final private MerchantContainer tradeContainer;

    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void quota(Player player, int slot, CallbackInfoReturnable<ItemStack> info) {
        // Slot 2 is the result slot. When submit returns true the click is fully handled and the
        // trade check is skipped.
        if (slot == 2 && player instanceof ServerPlayer serverPlayer
                && ColonyCommerce.submit(serverPlayer, this.trader, this.tradeContainer)) {
            info.setReturnValue(ItemStack.EMPTY);
            return;
        }
        // This check has no ServerPlayer guard, so it runs on both sides. If mayTake allows the
        // offer, the vanilla quick move proceeds.
        if (slot == 2 && !CivicTrades.mayTake(player, this.trader, this.tradeContainer.getActiveOffer()))
            info.setReturnValue(ItemStack.EMPTY);
    }
}
