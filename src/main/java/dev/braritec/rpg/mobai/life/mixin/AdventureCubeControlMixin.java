/*
 * Suspends the cube mob's own movement control while the adventure combat goal owns the mob, so
 * that goal alone drives its jumps.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.AdventureCombatGoal;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.entity.monster.cubemob.AbstractCubeMob$CubeMobMoveControl")
abstract class AdventureCubeControlMixin extends MoveControl<AbstractCubeMob> {
    protected AdventureCubeControlMixin(AbstractCubeMob mob) {
        super(mob);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void committedJump(CallbackInfo ci) {
        // Cancelling at the head skips the whole vanilla move tick, so no hop or turn is issued
        // that tick. Once owns returns false, normal control runs again.
        if (AdventureCombatGoal.owns(mob)) ci.cancel();
    }
}
