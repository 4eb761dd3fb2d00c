/*
 * Exposes MerchantMenu's private trader and trade slot container for colony trade handling.
 */
package dev.braritec.rpg.settlement.mixin;

import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MerchantMenu.class)
public interface ColonyMerchantAccess {
    /**
     * The merchant on the other side of the open trade screen.
     */
    @Accessor("trader")
    Merchant forest$merchant();

    /**
     * The container holding the two payment slots and the result slot.
     */
    @Accessor("tradeContainer")
    MerchantContainer forest$tradeSlots();
}
