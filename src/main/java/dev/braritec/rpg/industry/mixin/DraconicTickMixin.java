/*
 * Calls DraconicStudy.tick once per server player tick, after the vanilla tick has finished.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.draconic.DraconicStudy;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class DraconicTickMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$observe(CallbackInfo ci) {
        // TAIL placement means the study logic sees the player state as already updated for this
        // tick.
        DraconicStudy.tick((ServerPlayer) (Object) this);
    }
}
