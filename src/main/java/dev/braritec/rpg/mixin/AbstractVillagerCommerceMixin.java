/*
 * Reports every completed villager trade to VillagerCommerceService. The hook sits at the head of
 * notifyTrade, so the service sees the offer before vanilla updates uses, experience and other
 * trade bookkeeping.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.economy.VillagerCommerceService;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractVillager.class)
abstract class AbstractVillagerCommerceMixin {
    @Inject(method = "notifyTrade", at = @At("HEAD"))
    private void braritec$confirmGlobalTrade(MerchantOffer offer, CallbackInfo ci) {
        VillagerCommerceService.confirmTrade((AbstractVillager) (Object) this, offer);
    }
}
