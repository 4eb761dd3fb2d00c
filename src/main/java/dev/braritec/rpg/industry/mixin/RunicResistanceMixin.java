/*
 * Reworks how the resistance effect reduces damage after magic absorption. The amplifier that
 * vanilla reads is capped so resistance never grants full immunity. The whole method is also
 * wrapped, which decides whether the hit counts as PvP and adds a further, slowly growing
 * reduction for high amplifiers.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
abstract class RunicResistanceMixin {
	@ModifyExpressionValue(method = "getDamageAfterMagicAbsorb", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/effect/MobEffectInstance;getAmplifier()I"))
	private int forest$noTotalImmunity(int amplifier) {
		// Vanilla removes 20% per amplifier step plus one, so the cap of 3 limits the reduction to
		// 80% outside PvP, and the cap of 1 limits it to 40% in PvP.
		return Math.min(RunicCombat.pvpDefence() ? 1 : 3, amplifier);
	}
	@WrapMethod(method = "getDamageAfterMagicAbsorb")
	private float forest$advancedResistance(DamageSource source, float damage, Operation<Float> original) {
		LivingEntity self = (LivingEntity) (Object) this;
		// A hit counts as PvP when it is attributed to a player, or when the victim is a server
		// player in a PvP context.
		boolean pvp = CombatAttribution.versusPlayer(self, source)
				|| (self instanceof ServerPlayer player && CombatAttribution.pvpContext(player));
		// The vanilla body, including the capped amplifier read above, runs inside
		// RunicCombat.defence, which receives the pvp flag computed here.
		float result = RunicCombat.defence(pvp, () -> original.call(source, damage));
		MobEffectInstance effect = self.getEffect(MobEffects.RESISTANCE);
		if (effect == null || source.is(DamageTypeTags.BYPASSES_EFFECTS) || source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return result;
		// In PvP, amplifiers of 2 and above add a divisor: amplifier 5 with a tail of 0.1 divides
		// the result by 1.4. Amplifiers are counted only up to 49.
		if (pvp) return effect.getAmplifier() < 2 ? result : (float) (result / (1 + (Math.min(49, effect.getAmplifier()) - 1) * RunicArtRules.get().pvpResistanceTail()));
		// Outside PvP, amplifiers of 4 and above add 1.2% per level above 3: amplifier 9 divides
		// the result by 1.072. The cap at 49 limits the divisor to 1.552.
		return effect.getAmplifier() < 4 ? result : result / (1 + (Math.min(49, effect.getAmplifier()) - 3) * 0.012F);
	}
}
