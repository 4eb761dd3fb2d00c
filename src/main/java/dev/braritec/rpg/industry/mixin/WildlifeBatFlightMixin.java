/*
 * In a bat's AI step, WildlifeFlight.target picks or keeps a roost or forage spot; when it has one,
 * that spot becomes the bat's flight target for the step, otherwise the bat flies as vanilla does.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.wildlife.WildlifeFlight;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ambient.Bat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Bat.class)
abstract class WildlifeBatFlightMixin {
    @Shadow private BlockPos targetPosition;

    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void forest$wildlifeTarget(ServerLevel level, CallbackInfo ci) {
        BlockPos target = WildlifeFlight.target((Bat) (Object) this, level);
        if (target != null) targetPosition = target;
    }
}
