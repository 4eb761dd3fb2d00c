/*
 * Scales damage dealt by ordinary mobs through projectiles or explosions using the species
 * modifier from ArmorSpawnDirector, before the rest of hurtServer runs.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.creature.bestiary.BestiaryMonster;
import dev.braritec.rpg.spawn.ArmorSpawnDirector;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Applies the species damage modifier to ordinary mobs hitting through a
 * projectile or an explosion. Bestiary creatures are left untouched.
 */
@Mixin(LivingEntity.class)
abstract class ArmorVariantRangedDamageMixin {
	@ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
	private float forest$nativeRangedDamage(float amount, ServerLevel level, DamageSource source, float original) {
		// Only a Mob that is not a bestiary creature counts as the source.
		if (!(source.getEntity() instanceof Mob attacker) || attacker instanceof BestiaryMonster) {
			return amount;
		}
		// Direct hits by the mob itself that are not explosions are melee and stay unchanged.
		if (source.getDirectEntity() == attacker && !source.is(DamageTypeTags.IS_EXPLOSION)) return amount;
		return ArmorSpawnDirector.speciesDamage(attacker, amount);
	}
}
