/*
 * Takes over instant healing and harming at amplifier 2 and above, for both a direct effect tick
 * and an area application with a distance scale. Each path decides whether the target heals or is
 * hurt, and whether the exchange counts as PvP, then picks the flat per-grade formula or the
 * square-root PvP formula and applies the amount itself instead of vanilla's. Amplifiers 0 and 1
 * always keep vanilla behaviour.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.effect.HealOrHarmMobEffect")
abstract class RunicInstantEffectMixin {
    @Shadow @Final private boolean isHarm;

    /**
     * Extra grades above the first are capped at 48, and scale is clamped to 0..1. For example,
     * healing at amplifier 3 with scale 0.5 gives 0.5 * (8 + 2 * instantHealingPerGrade).
     */
    private float forest$amount(int amplifier, boolean healing, double scale) {
        RunicArtRules rules = RunicArtRules.get();
        return (float) (Math.clamp(scale, 0.0, 1.0) * (healing
                ? 8 + Math.min(48, amplifier - 1) * rules.instantHealingPerGrade()
                : 12 + Math.min(48, amplifier - 1) * rules.instantHarmPerGrade()));
    }

    private float forest$pvpAmount(int amplifier, boolean healing, double scale) {
        RunicArtRules rules = RunicArtRules.get();
        // Growth follows the square root of the extra grades. Amplifier 10 gives sqrt(9) = 3, so
        // healing is 8 + 3 * pvpInstantHealingPerGrade, and anything past amplifier 49 stays at
        // sqrt(48).
        double growth = Math.sqrt(Math.clamp(amplifier - 1, 0, 48));
        return (float) (Math.clamp(scale, 0.0, 1.0) * (healing
                ? 8 + growth * rules.pvpInstantHealingPerGrade()
                : 12 + growth * rules.pvpInstantHarmPerGrade()));
    }

    @Inject(method = "applyEffectTick", at = @At("HEAD"), cancellable = true)
    private void forest$highDose(ServerLevel level, LivingEntity target, int amplifier,
            CallbackInfoReturnable<Boolean> cir) {
        if (amplifier < 2) return;
        // The target heals when the effect is healing on a normal entity or harming on an entity
        // with inverted heal and harm.
        boolean healing = isHarm == target.isInvertedHealAndHarm();
        boolean pvp = target instanceof ServerPlayer player && CombatAttribution.pvpContext(player);
        float amount = pvp ? forest$pvpAmount(amplifier, healing, 1.0) : forest$amount(amplifier, healing, 1.0);
        if (healing) target.heal(amount);
        else target.hurtServer(level, target.damageSources().magic(), amount);
        // Returning true here replaces vanilla's tick entirely, so the amount is never applied
        // twice.
        cir.setReturnValue(true);
    }

    @Inject(method = "applyInstantaneousEffect", at = @At("HEAD"), cancellable = true)
    private void forest$highSplash(ServerLevel level, Entity source, Entity owner, LivingEntity target,
            int amplifier, double scale, CallbackInfo ci) {
        if (amplifier < 2) return;
        boolean healing = isHarm == target.isInvertedHealAndHarm();
        // The credited player comes from the owner first and then from the source. Failing both,
        // only a UUID is read from the source, which still lets an offline or unresolved thrower
        // count.
        ServerPlayer actor = CombatAttribution.player(owner);
        if (actor == null) actor = CombatAttribution.player(source);
        UUID observed = actor != null ? actor.getUUID() : CombatAttribution.playerId(source);
        // A target player is in PvP when harmed by a different player's UUID, when it is itself in
        // a PvP context, or when it is healed by an actor who is in a PvP context.
        boolean pvp = target instanceof ServerPlayer player && (!healing && observed != null
                && !observed.equals(player.getUUID())
                || CombatAttribution.pvpContext(player)
                || healing && actor != null && CombatAttribution.pvpContext(actor));
        float amount = pvp ? forest$pvpAmount(amplifier, healing, scale) : forest$amount(amplifier, healing, scale);
        if (healing) target.heal(amount);
        else target.hurtServer(level, source == null ? target.damageSources().magic()
                : target.damageSources().indirectMagic(source, owner), amount);
        ci.cancel();
    }
}
