/*
 * Runs the ailment update for every living entity at the start of each of its ticks, before
 * vanilla tick logic, whether or not the entity is currently affected.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.ailment.Ailments;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class AilmentLivingMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void forest$boundedCase(CallbackInfo ci) { Ailments.tick((LivingEntity) (Object) this); }
}
