/*
 * Forwards every stat award on a server player, with its amount, to OriginService.statistic after
 * vanilla has recorded it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.origin.OriginService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class OriginStatisticMixin {
    @Inject(method = "awardStat", at = @At("TAIL"))
    private void forest$originStatistic(Stat<?> stat, int amount, CallbackInfo ci) {
        // Called for every stat, so any filtering by stat type is left to OriginService.
        OriginService.statistic((ServerPlayer) (Object) this, stat, amount);
    }
}
