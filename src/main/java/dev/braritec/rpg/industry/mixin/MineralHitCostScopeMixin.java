/*
 * Wraps every server-side hurtServer call on living entities in MineralCombatService.damageScope,
 * so mineral combat logic can act while the damage is applied.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.mineral.MineralCombatService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Runs every server-side hurt inside the mineral combat damage scope. */
@Mixin(LivingEntity.class)
abstract class MineralHitCostScopeMixin {
	@WrapMethod(method = "hurtServer")
	private boolean forest$coatingScope(ServerLevel level, DamageSource source,
			float amount, Operation<Boolean> original) {
		// The scope's return value becomes the result of hurtServer, so callers receive whatever
		// the scope returns.
		return MineralCombatService.damageScope(
			() -> original.call(level, source, amount));
	}
}
