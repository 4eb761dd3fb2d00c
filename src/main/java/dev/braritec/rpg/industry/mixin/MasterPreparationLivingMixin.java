/*
 * Routes healing, knockback and incoming effects on a living entity through `MasterPreparations`.
 * Heal amount and knockback strength are replaced before the vanilla bodies read them. `addEffect`
 * is wrapped so `CombatControl` can bound an incoming effect first. `MasterPreparations` then
 * adjusts it and is told when an adjusted effect was accepted.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.CombatControl;
import dev.braritec.rpg.industry.mastery.MasterPreparations;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
abstract class MasterPreparationLivingMixin {
    /**
     * The returned value replaces the heal amount before vanilla uses it.
     */
    @ModifyVariable(method = "heal", at = @At("HEAD"), argsOnly = true)
    private float forest$saturation(float amount) {
        return MasterPreparations.healing((LivingEntity) (Object) this, amount);
    }

    /**
     * `ordinal = 0` selects the first double parameter, the knockback strength.
     */
    @ModifyVariable(
            method = "knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private double forest$steadfast(double force) {
        return MasterPreparations.knockback((LivingEntity) (Object) this, force);
    }

    @WrapMethod(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z")
    private boolean forest$temper(MobEffectInstance instance, Entity source, Operation<Boolean> original) {
        LivingEntity target = (LivingEntity) (Object) this;
        return CombatControl.incoming(target, instance, source, (bounded, actor) -> {
            // Effects an entity applies to itself skip `MasterPreparations.control` and pass
            // through as bounded.
            MobEffectInstance prepared = actor == target ? bounded : MasterPreparations.control(target, bounded);
            boolean accepted = original.call(prepared, actor);
            // This is a reference comparison, so acceptance is reported only when `control`
            // returned a different instance and vanilla `addEffect` took it.
            if (accepted && prepared != bounded) {
                MasterPreparations.controlAccepted(target);
            }
            return accepted;
        });
    }
}
