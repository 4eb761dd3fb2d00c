/*
 * Wraps ServerPlayer.hurtServer so that every hit on a player first passes its damage source
 * through CombatResidualDamage.source. Level and amount reach vanilla unchanged, and vanilla's
 * result is returned.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.CombatResidualDamage;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;

/** Lets CombatResidualDamage substitute the damage source before a player is hurt. */
@Mixin(value = ServerPlayer.class, priority = 2500)
abstract class CombatPlayerResidualDamageMixin {
    /**
     * Priority 2500 places this wrapper among other mixins on the same method. The substituted
     * source is the one the rest of the damage path receives.
     */
    @WrapMethod(method = "hurtServer")
    private boolean forest$observedPlayerBurn(ServerLevel level, DamageSource source, float amount,
            Operation<Boolean> original) {
        return original.call(level, CombatResidualDamage.source((ServerPlayer) (Object) this, source), amount);
    }
}
