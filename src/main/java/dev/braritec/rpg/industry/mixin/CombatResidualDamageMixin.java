/*
 * Wraps every server-side hurt of a living entity. The damage source is first passed through
 * CombatResidualDamage.source together with the victim, and the original method then runs with the
 * returned source and the unchanged level and amount.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.CombatResidualDamage;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
abstract class CombatResidualDamageMixin {
    @WrapMethod(method = "hurtServer")
    private boolean forest$observedBurn(final ServerLevel level, final DamageSource source, final float amount,
                                        final Operation<Boolean> original) {
        return original.call(level, CombatResidualDamage.source((LivingEntity)(Object)this, source), amount);
    }
}
