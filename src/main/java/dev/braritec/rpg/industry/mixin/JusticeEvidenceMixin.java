/*
 * Records, for villagers being hurt on the server, what `JusticeWitnesses` saw before each
 * `hurtServer` call, and hands that record back with the call's outcome once it returns. Each HEAD
 * injection pushes one entry and each RETURN injection pops the newest, so nested hurts on the
 * same villager pair up last-in first-out. A separate hook at the end of `die` reports the
 * entity's death.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.settlement.justice.JusticeWitnesses;

import java.util.ArrayDeque;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class JusticeEvidenceMixin {
    @Shadow
    protected boolean dead;
    /**
     * Per-entity stack of pending witness records. It stays null for any entity that was never
     * hurt as a villager, so the RETURN hook does nothing for those.
     */
    @Unique
    private ArrayDeque<Optional<JusticeWitnesses.Attack>> forest$witnessed;

    @Inject(method = "hurtServer", at = @At("HEAD"))
    private void forest$beforeCivicDamage(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if (!((Object) this instanceof Villager)) {
            return;
        }
        if (forest$witnessed == null) {
            forest$witnessed = new ArrayDeque<>();
        }
        // Caps the stack at eight entries by emptying it before pushing. Nesting deeper than that
        // discards the outer records, and a later RETURN that finds the stack empty reports
        // nothing.
        if (forest$witnessed.size() >= 8) {
            forest$witnessed.clear();
        }
        forest$witnessed.push(JusticeWitnesses.before((LivingEntity) (Object) this, source));
    }

    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void forest$afterCivicDamage(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if (forest$witnessed != null && !forest$witnessed.isEmpty()) {
            // `Boolean.TRUE.equals` treats a null return value as false, so only a hurt that
            // reported true counts as applied.
            JusticeWitnesses.after(forest$witnessed.pop(), Boolean.TRUE.equals(callback.getReturnValue()), source);
        }
    }

    @Inject(method = "die", at = @At("TAIL"))
    private void forest$actualOffenderDeath(DamageSource source, CallbackInfo callback) {
        // Only an entity that actually died creates the civic consequence.
        if (this.dead) {
            JusticeWitnesses.death((LivingEntity) (Object) this);
        }
    }
}
