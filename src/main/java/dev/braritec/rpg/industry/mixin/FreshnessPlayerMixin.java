/*
 * Gives the freshness runtime one call per server player per tick. The call comes after the
 * vanilla ServerPlayer tick has run, so it sees the state that tick finished with.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.nutrition.FreshnessRuntime;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class FreshnessPlayerMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$freshness(CallbackInfo ci) {
        FreshnessRuntime.player((ServerPlayer) (Object) this);
    }
}
