/*
 * Keeps a test Ender Dragon tied to its spawn point: CanonicalTestBoss.dragonTick runs at the start
 * of every AI step, and when it has discarded the dragon the rest of the step is skipped.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.creature.bestiary.CanonicalTestBoss;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnderDragon.class)
abstract class CanonicalTestDragonMixin {
    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void forest$testDragonLeash(CallbackInfo ci) {
        if (!CanonicalTestBoss.dragonTick((EnderDragon) (Object) this)) ci.cancel();
    }
}
