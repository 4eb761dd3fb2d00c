/*
 * Lets equipment trade cost code replace a merchant offer's second cost by writing its costB
 * field. @Mutable removes the final modifier so the generated setter can assign it.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.economy.EquipmentTradeCosts;

import java.util.Optional;

import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MerchantOffer.class)
abstract class EquipmentTradeOfferMixin implements EquipmentTradeCosts.MutableSecondCost {
    @Override
    @Mutable
    @Accessor("costB")
    public abstract void forest$setMaterialCost(Optional<ItemCost> value);
}
