/*
 * Routes every villager's offers through CivicTrades. Each getOffers result is rewritten and
 * stored back into the offers field, and each trade is reported before vanilla notifyTrade runs.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.CivicTrades;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractVillager.class)
abstract class CivicMerchantMixin {
    @Shadow protected MerchantOffers offers;

    @Inject(method = "getOffers", at = @At("RETURN"), cancellable = true)
    private void catalog(CallbackInfoReturnable<MerchantOffers> info) {
        // Writing back to the field means later readers of offers see the rewritten list.
        // CivicTrades.offers receives the previous result on every call, so it is applied again
        // each time.
        this.offers = CivicTrades.offers((AbstractVillager) (Object) this, info.getReturnValue());
        info.setReturnValue(this.offers);
    }

    @Inject(method = "notifyTrade", at = @At("HEAD"))
    private void traded(MerchantOffer offer, CallbackInfo info) {
        // Runs at the head, so CivicTrades sees the trade before vanilla's own trade handling.
        CivicTrades.traded((AbstractVillager) (Object) this, offer);
    }
}
