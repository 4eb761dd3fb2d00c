/*
 * Credits trading progress when a server player takes a merchant trade result. Only trades that
 * really raised the active offer's use count are credited.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionActions;
import dev.braritec.rpg.profession.ProfessionEvidence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(MerchantResultSlot.class)
abstract class ProfessionMerchantMixin {
    @Shadow
    @Final
    private MerchantContainer slots;
    @Shadow
    @Final
    private Merchant merchant;

    @WrapMethod(method = "onTake")
    private void forest$completedTrade(Player actor, ItemStack result, Operation<Void> original) {
        // Captured before the call because taking the result records a use on this offer, and
        // comparing counts afterwards confirms a real trade.
        MerchantOffer offer = slots.getActiveOffer();
        // With no active offer, uses stays 0, and the offer != null test below blocks any credit.
        int uses = offer == null ? 0 : offer.getUses();
        original.call(actor, result);
        // Only merchants that are entities count. An interval check keyed by merchant UUID and
        // item id, with 300_000, limits repeat credit for the same pair.
        if (actor instanceof ServerPlayer p && merchant instanceof Entity entity && offer != null && offer.getUses() > uses && ProfessionEvidence.interval(p, "merchant:" + entity.getStringUUID() + ":" + ProfessionActions.id(result), 300_000L))
            ProfessionEvidence.event(p, Profession.TRADING, "npc_sale:" + ProfessionActions.id(result), 4, 1);
    }
}
