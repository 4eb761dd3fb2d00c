/*
 * Changes how often poison, wither and regeneration apply their periodic tick, and reports each
 * server effect tick on a player to CombatEffectContext. After tickServer returns, a player
 * target's effect instance goes to CombatEffectContext.tick. The vanilla cadence check still
 * decides for non-player targets and outside a PvP context, but these three effects have their
 * amplifier capped at 4 first. For a player in a PvP context the check is replaced by an interval
 * taken from a per-effect base, shortened by the amplifier and kept at or above a configured
 * minimum.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.CombatEffectContext;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobEffectInstance.class)
abstract class RunicEffectCadenceMixin {
    @Inject(method = "tickServer", at = @At("RETURN"))
    private void forest$ageObservedOrigin(ServerLevel level, LivingEntity target, Runnable changed, CallbackInfoReturnable<Boolean> ci) {
        // Only players are reported, once per tickServer call, after all of vanilla's work for
        // that tick.
        if (target instanceof ServerPlayer player) CombatEffectContext.tick(player, (MobEffectInstance) (Object) this);
    }

    @WrapOperation(method = "tickServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/effect/MobEffect;shouldApplyEffectTickThisTick(II)Z"))
    private boolean forest$finiteCadence(MobEffect type, int duration, int amplifier, Operation<Boolean> original,
            @Local(argsOnly = true) LivingEntity target) {
        MobEffectInstance self = (MobEffectInstance) (Object) this;
        boolean periodic = self.is(MobEffects.POISON) || self.is(MobEffects.WITHER) || self.is(MobEffects.REGENERATION);
        // Poison at amplifier 7 asks vanilla as if it were amplifier 4, and other effects keep
        // their amplifier. This capped value also drives the PvP interval below.
        int effective = periodic ? Math.min(4, amplifier) : amplifier;
        if (!periodic || !(target instanceof ServerPlayer player) || !CombatAttribution.pvpContext(player))
            return original.call(type, duration, effective);
        RunicArtRules rules = RunicArtRules.get();
        int base = self.is(MobEffects.REGENERATION) ? 50 : self.is(MobEffects.POISON) ? 25 : 40;
        int minimum = self.is(MobEffects.REGENERATION) ? rules.pvpRegenerationIntervalTicks()
                : self.is(MobEffects.POISON) ? rules.pvpPoisonIntervalTicks() : rules.pvpWitherIntervalTicks();
        // Each amplifier step halves the base, and a negative amplifier counts as 0. For example,
        // poison at amplifier 1 gives 25 >> 1 = 12 ticks, which is raised to the configured poison
        // minimum if that is larger.
        int interval = Math.max(minimum, base >> Math.max(0, effective));
        // The modulo is taken on overworld game time, not on the effect's remaining duration. All
        // PvP players with the same interval therefore tick on the same server ticks, whatever
        // dimension they are in.
        return player.level().getServer().overworld().getGameTime() % interval == 0L;
    }
}
