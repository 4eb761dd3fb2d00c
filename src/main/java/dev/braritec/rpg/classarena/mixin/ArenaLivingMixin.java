/*
 * Adds arena rules and combat logging to living entities, acting only when the entity is a server
 * player. The two heal hooks share forestArenaHealth: the HEAD hook stores the health and the
 * RETURN hook logs the real gain against it. The addEffect HEAD hook runs several refusal rules in
 * turn, and the RETURN hook logs the outcome of effects that got past them. The item-use hooks
 * block or log the start, finish and release of using an item while the player is in a locked
 * activity or is being logged.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.TntRun;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.industry.city.CityProtection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class ArenaLivingMixin {
    /**
     * Set only at heal HEAD and read at heal RETURN for the same player. For other living entities
     * it is never written, and its value is never used.
     */
    @Unique private float forestArenaHealth;

    @Inject(method = "heal", at = @At("HEAD")) private void healBefore(float amount, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p) forestArenaHealth = p.getHealth();
    }

    @Inject(method = "heal", at = @At("RETURN")) private void healAfter(float amount, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p && ClassArena.logActive(p)) {
            // The effective gain is health after minus health before, floored at zero. Example: 18
            // health, heal of 4, max health 20 gives requested 4 and effective 2.
            ClassArena.event(p, "heal", ArenaCombatLog.fields(
                    "requested", amount,
                    "effective", Math.max(0F, p.getHealth() - forestArenaHealth),
                    "healthBefore", forestArenaHealth, "healthAfter", p.getHealth()));
        }
    }

    /**
     * The rules run in order and the first match returns false. That return skips vanilla's own
     * code, so the RETURN logging hook below never records effects refused here.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void effectGuard(MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> ci) {
        // In city levels, a harmful effect whose source resolves to a different player is refused.
        // Beneficial effects, self-applied effects and sources with no owner pass.
        if ((Object) this instanceof ServerPlayer city && CityProtection.city(city.level())
                && !effect.getEffect().value().isBeneficial()
                && ClassArena.owner(source) != null && ClassArena.owner(source) != city) {
            ci.setReturnValue(false);
            return;
        }
        // The same harmful, other-player rule applies while the player is engaged in wave defense
        // or on its course.
        if ((Object) this instanceof ServerPlayer p
                && (WaveDefense.engaged(p) || WaveDefense.course(p))
                && !effect.getEffect().value().isBeneficial()
                && ClassArena.owner(source) != null && ClassArena.owner(source) != p) {
            ci.setReturnValue(false);
            return;
        }
        // TNT-run isolation refuses every effect, beneficial or harmful, from any source,
        // including a null one.
        if ((Object) this instanceof ServerPlayer p && TntRun.isolated(p)) {
            ci.setReturnValue(false);
            return;
        }
        // Arena isolation refuses any effect, beneficial ones too, from another player's source
        // unless the two form an active pair. Self-applied effects and effects with no owner are
        // let through.
        if ((Object) this instanceof ServerPlayer p && ClassArena.isolated(p)) {
            ServerPlayer owner = ClassArena.owner(source);
            if (owner != null && owner != p && !ClassArena.activePair(owner, p)) {
                ClassArena.event(p, "action_blocked", ArenaCombatLog.fields("reason", "OUTSIDE_EFFECT"));
                ci.setReturnValue(false);
            }
        }
    }

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("RETURN"))
    private void effect(MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> ci) {
        // getReturnValueZ holds vanilla's boolean result, so "accepted" shows effects that vanilla
        // itself turned down. A null source is logged as null.
        if ((Object) this instanceof ServerPlayer p && ClassArena.logActive(p)) {
            ClassArena.event(p, "effect", ArenaCombatLog.fields(
                    "accepted", ci.getReturnValueZ(),
                    "effect", BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString(),
                    "amplifier", effect.getAmplifier(),
                    "duration", effect.getDuration(),
                    "source", source == null ? null : source.getStringUUID()));
        }
    }

    @Inject(method = "startUsingItem", at = @At("HEAD"), cancellable = true) private void use(InteractionHand hand, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p && ClassArena.activityLocked(p)) {
            // A refused use cancels the start, so no use_start is logged. An allowed use is logged
            // whether or not logActive holds.
            if (!ClassArena.useAllowed(p, p.getItemInHand(hand))) ci.cancel();
            else ClassArena.event(p, "use_start", ArenaCombatLog.fields(
                    "hand", hand.name(), "item", ClassArena.stack(p.getItemInHand(hand))));
        }
    }

    @Inject(method = "completeUsingItem", at = @At("HEAD")) private void finish(CallbackInfo ci) {
        // Runs at HEAD, before vanilla finishes the use, so getUseItem and the use-tick count
        // still describe the item being consumed.
        if ((Object) this instanceof ServerPlayer p && ClassArena.logActive(p)) {
            ClassArena.event(p, "consume", ArenaCombatLog.fields(
                    "item", ClassArena.stack(p.getUseItem()), "useTicks", p.getTicksUsingItem()));
        }
    }

    @Inject(method = "stopUsingItem", at = @At("HEAD")) private void release(CallbackInfo ci) {
        // The isUsingItem check keeps a stop call with nothing in use from logging an empty
        // use_end.
        if ((Object) this instanceof ServerPlayer p && ClassArena.logActive(p) && p.isUsingItem()) {
            ClassArena.event(p, "use_end", ArenaCombatLog.fields(
                    "item", ClassArena.stack(p.getUseItem()), "useTicks", p.getTicksUsingItem()));
        }
    }
}
