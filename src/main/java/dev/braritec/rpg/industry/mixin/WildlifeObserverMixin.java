/*
 * Runs six per-player updates at the end of every server player tick, in a fixed order: wildlife
 * study, highland study, stables, voyages, aerial and naval services. Each receives the same
 * ServerPlayer, so whatever one call changes on the player is already in place when the next one
 * runs, and reordering the calls can change results.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.air.AerialService;
import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.industry.naval.NavalService;
import dev.braritec.rpg.industry.stables.StableService;
import dev.braritec.rpg.industry.voyage.VoyageService;
import dev.braritec.rpg.industry.wildlife.WildlifeStudy;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class WildlifeObserverMixin {
	@Inject(method = "tick", at = @At("TAIL"))
	private void forest$wildlife(CallbackInfo ci) {
		WildlifeStudy.tick((ServerPlayer) (Object) this);
		HighlandStudy.tick((ServerPlayer) (Object) this);
		StableService.tick((ServerPlayer) (Object) this);
		VoyageService.tick((ServerPlayer) (Object) this);
		AerialService.tick((ServerPlayer) (Object) this);
		NavalService.tick((ServerPlayer) (Object) this);
	}
}
