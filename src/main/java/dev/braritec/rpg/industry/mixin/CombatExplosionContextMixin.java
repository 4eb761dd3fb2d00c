/*
 * Carries player ownership through ServerExplosion. The whole explode call runs inside
 * CombatAttribution.explosion with the player resolved from the damage source or from the direct
 * source entity. Inside hurtEntities, each target's knockback multiplier is first zeroed if
 * CombatAttribution.motionAllowed refuses the motion. The scaled knockback vector is then handed
 * to CombatControl.explosionImpulse, whose returned vector is the one vanilla uses.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.CombatControl;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Carries player ownership through vanilla explosions and their knockback. */
@Mixin(ServerExplosion.class)
abstract class CombatExplosionContextMixin {
    /** Runs the explosion with its player owner as the current explosion origin. */
    @WrapMethod(method = "explode")
    private int forest$chargeChainOrigin(Operation<Integer> original) {
        ServerExplosion explosion = (ServerExplosion) (Object) this;
        // Can stay null after both lookups. The explosion still runs, with a null owner passed on.
        UUID owner = CombatAttribution.playerId(explosion.getDamageSource());
        /* Fall back to the entity that directly caused the explosion. */
        if (owner == null) owner = CombatAttribution.playerId(explosion.getDirectSourceEntity());
        // The lambda defers vanilla's explode so the owner stays in place for the whole run, and
        // the integer result is returned unchanged.
        return CombatAttribution.explosion(owner, () -> original.call());
    }

    /** Zeroes the knockback multiplier for targets whose motion CombatAttribution does not allow. */
    @WrapOperation(method = "hurtEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/ExplosionDamageCalculator;getKnockbackMultiplier(Lnet/minecraft/world/entity/Entity;)F"))
    private float forest$permittedImpulse(ExplosionDamageCalculator calculator, Entity target,
            Operation<Float> original) {
        float multiplier = original.call(calculator, target);
        DamageSource source = ((ServerExplosion) (Object) this).getDamageSource();
        // A zero or negative multiplier already means no push, so motionAllowed is only asked when
        // there is knockback to suppress.
        if (multiplier <= 0.0F) return multiplier;
        // Example: a multiplier of 1.0 becomes 0.0 for a refused target, and vanilla then scales
        // that target's knockback by zero.
        return CombatAttribution.motionAllowed(target, source) ? multiplier : 0.0F;
    }

    /** Passes vanilla's scaled knockback vector through CombatControl. */
    @WrapOperation(method = "hurtEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/phys/Vec3;scale(D)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 forest$sharedWindControl(Vec3 direction, double scale,
            Operation<Vec3> original, @Local Entity target) {
        // The target is the local captured from hurtEntities. Vanilla's scaled vector is computed
        // first, and CombatControl returns the vector that is actually applied.
        return CombatControl.explosionImpulse(target, ((ServerExplosion) (Object) this).getDamageSource(),
                original.call(direction, scale));
    }
}
