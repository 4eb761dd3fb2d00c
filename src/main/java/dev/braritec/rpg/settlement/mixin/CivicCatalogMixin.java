/*
 * Replaces trade refreshing on villagers and wandering traders. It calls getOffers, whose result
 * CivicMerchantMixin rewrites through CivicTrades, and then stops vanilla generation.
 */
package dev.braritec.rpg.settlement.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Villager.class, WanderingTrader.class})
abstract class CivicCatalogMixin {
    // Offers come from getOffers, so the vanilla trade generation is always skipped
    @Inject(method = "updateTrades", at = @At("HEAD"), cancellable = true)
    private void civicCatalog(ServerLevel level, CallbackInfo info) {
        ((AbstractVillager) (Object) this).getOffers();
        // Cancelling at the head means vanilla updateTrades never runs for either type.
        info.cancel();
    }
}
