/*
 * Adds a per-tick spell update for server players by calling SpellRuntime.tick after vanilla's
 * tick has finished.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spell.SpellRuntime;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class SpellPlayerMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$spellTick(CallbackInfo callback) {
        // Runs at TAIL, so the spell runtime sees this tick's completed player state.
        SpellRuntime.tick((ServerPlayer) (Object) this);
    }
}
