/*
 * Watches effect changes on server players. When addEffect returns true for a non-beneficial
 * effect, the effect and its source go to CombatEffectContext. If that source maps to a different
 * player, SurvivalCombat.hostileEffect is also called, with the source as ArtifactRuntime resolves
 * it and ArtifactRuntime::allied as the alliance test. Removals are passed to
 * CombatEffectContext.removed one effect at a time.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.CombatEffectContext;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Observes hostile effects that were accepted on a player and effects removed from a player. */
@Mixin(LivingEntity.class)
abstract class CombatEffectAttributionMixin {
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("RETURN"))
    private void forest$acceptedHostileEffect(MobEffectInstance effect, Entity source,
            CallbackInfoReturnable<Boolean> ci) {
        // Runs at RETURN, so only effects vanilla actually applied count. A false result, a
        // beneficial effect or a non-player target ends the hook here.
        if (!ci.getReturnValueZ()
                || effect.getEffect().value().isBeneficial()
                || !((Object) this instanceof ServerPlayer victim)) return;
        CombatEffectContext.observed(victim, effect, source);
        ServerPlayer owner = CombatAttribution.player(source);
        // Self-inflicted effects are still recorded in the context but are not reported as
        // hostile.
        if (owner != null && owner != victim)
            SurvivalCombat.hostileEffect(victim, ArtifactRuntime.source(owner, source),
                    ArtifactRuntime::allied);
    }

    /** Reports each removed effect of a player. */
    @Inject(method = "onEffectsRemoved", at = @At("TAIL"))
    private void forest$removedHostileEffect(Collection<MobEffectInstance> effects, CallbackInfo ci) {
        if (!((Object) this instanceof ServerPlayer player)) return;
        // At TAIL vanilla has already handled the removals. An empty collection reports nothing.
        for (MobEffectInstance effect : effects) CombatEffectContext.removed(player, effect);
    }
}
