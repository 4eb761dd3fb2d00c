/*
 * Every time a villager's offers are read on the server, each returned offer is passed through the
 * equipment trade cost migration before the caller sees it. Client-side reads return the offers
 * unchanged.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.economy.EquipmentTradeCosts;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractVillager.class)
abstract class EquipmentTradeMigrationMixin {
    @Inject(method = "getOffers", at = @At("RETURN"))
    private void forest$materialGate(CallbackInfoReturnable<MerchantOffers> cir) {
        if (!((AbstractVillager) (Object) this).level().isClientSide()) {
            cir.getReturnValue().forEach(EquipmentTradeCosts::migrate);
        }
    }
}
