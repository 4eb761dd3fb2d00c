/*
 * Hooks the end of two villager trade updates to add mod economy logic after vanilla has finished
 * each one.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.economy.VillageCommissionService;
import dev.braritec.rpg.economy.VillagerCommerceService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Villager.class)
abstract class VillagerCommerceMixin {
	/**
	 * At TAIL the vanilla trade list for this update is already built, so ensureOffer works on the
	 * final list.
	 */
	@Inject(method = "updateTrades", at = @At("TAIL"))
	private void braritec$appendGlobalOffer(ServerLevel level, CallbackInfo ci) {
		VillagerCommerceService.ensureOffer((Villager) (Object) this);
	}

	/**
	 * Runs after vanilla has set this player's special prices, so the community adjustments are
	 * applied after the vanilla ones.
	 */
	@Inject(method = "updateSpecialPrices", at = @At("TAIL"))
	private void braritecRpg$applyCommunityPrices(Player player, CallbackInfo ci) {
		VillageCommissionService.applyCommunityPrices((Villager) (Object) this, player);
	}
}
