/*
 * The experience a killed mob drops passes through ArmorSpawnDirector.combatExperience, which adds
 * the armoured variant's bonus once for a natural reinforced or veteran mob killed by a player.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.spawn.ArmorSpawnDirector;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
abstract class ArmorVariantExperienceMixin {
    @WrapOperation(method = "dropExperience", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;getExperienceReward(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;)I"))
    private int braritecRpg$variantExperience(LivingEntity dead, ServerLevel level, Entity killer, Operation<Integer> original) {
        return ArmorSpawnDirector.combatExperience(dead, killer, original.call(dead, level, killer));
    }
}
