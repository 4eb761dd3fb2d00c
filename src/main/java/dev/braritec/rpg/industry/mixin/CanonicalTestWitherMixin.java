/*
 * Limits withers flagged by CreativeMobContexts. Flagged withers never break surrounding blocks
 * through the destroyBlocksTick countdown, and progress-excluded withers skip their custom death
 * loot.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitherBoss.class)
abstract class CanonicalTestWitherMixin {
    /**
     * This is the wither's countdown that leads to block breaking.
     */
    @Shadow private int destroyBlocksTick;

    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void forest$noTestWallBreak(ServerLevel level, CallbackInfo ci) {
        // Zeroing the countdown at the start of every server AI step keeps it from ever running
        // down to a break.
        if (CreativeMobContexts.test((WitherBoss) (Object) this)) destroyBlocksTick = 0;
    }

    /**
     * The two predicates are separate, so a wither can lose wall breaking yet still drop its loot,
     * or the reverse.
     */
    @Inject(method = "dropCustomDeathLoot", at = @At("HEAD"), cancellable = true)
    private void forest$noTestStar(ServerLevel level, DamageSource source, boolean hit, CallbackInfo ci) {
        if (CreativeMobContexts.progressExcluded((WitherBoss) (Object) this)) ci.cancel();
    }
}
