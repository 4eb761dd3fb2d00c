/*
 * Calls CombatRunes.playerTick for the server player at the end of every tick, after all of the
 * player's own tick logic has run.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.CombatRunes;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class RunicGuardStepMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$paidGuard(CallbackInfo ci) {
        CombatRunes.playerTick((ServerPlayer) (Object) this);
    }
}
