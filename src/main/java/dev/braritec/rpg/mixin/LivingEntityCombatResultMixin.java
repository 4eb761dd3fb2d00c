/*
 * Wraps each actuallyHurt call inside hurtServer. It hands the call the amount that
 * RpgCombatService.modifyDamage makes of the hit, snapshots health and absorption before the
 * call and measures what was really lost afterwards. It then reports that loss to five combat
 * services in a fixed order. require and allow of 2 make mixin application fail unless exactly two
 * call sites match.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.combat.ActiveCombatService;
import dev.braritec.rpg.combat.CombatResidualDamage;
import dev.braritec.rpg.mineral.MineralCombatService;
import dev.braritec.rpg.mmr.MmrCombatTracker;
import dev.braritec.rpg.mmr.MmrService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.specialization.RpgCombatService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps both {@code actuallyHurt} calls in {@code hurtServer} and reports the
 * health and absorption actually lost to the combat services.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityCombatResultMixin {
	@WrapOperation(
		method = "hurtServer",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/entity/LivingEntity;actuallyHurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)V"
		),
		require = 2,
		allow = 2
	)
	private void forest$recordCombatResult(
		LivingEntity victim,
		ServerLevel level,
		DamageSource source,
		float amount,
		Operation<Void> original
	) {
		// The snapshots must be taken before original.call, because the real loss is the
		// difference before and after.
		float healthBefore = victim.getHealth();
		float absorptionBefore = victim.getAbsorptionAmount();
		original.call(victim, level, source, RpgCombatService.modifyDamage(victim, source, amount));
		// Clamped at zero, so a hit that somehow raises health reports no loss rather than a
		// negative amount.
		float healthLost = Math.max(0.0F, healthBefore - victim.getHealth());
		// Example: health 20 to 14 and absorption 4 to 0 gives healthLost 6 and a reported total
		// of 10. The mineral, residual and active services receive health plus absorption lost.
		MineralCombatService.acceptedDamage(victim, source, healthLost + Math.max(
			0.0F,
			absorptionBefore - victim.getAbsorptionAmount()
		));
		CombatResidualDamage.meleeAccepted(victim, source, healthLost + Math.max(
			0.0F,
			absorptionBefore - victim.getAbsorptionAmount()
		));
		// MMR tracking and SurvivalCombat get health lost only, without absorption. SurvivalCombat
		// is also given MmrService::areAlliedPlayers so it can tell allied players apart.
		MmrCombatTracker.afterDamage(victim, source, healthLost);
		SurvivalCombat.damage(victim, source, healthLost, MmrService::areAlliedPlayers);
		ActiveCombatService.acceptedDamage(victim, source, healthLost + Math.max(
			0.0F,
			absorptionBefore - victim.getAbsorptionAmount()
		));
	}
}
