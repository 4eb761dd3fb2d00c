/*
 * Small stateless helpers for mob combat effects: a line-of-sight test, ring and line particle
 * patterns, and a hostile sound. The last helper removes a fixed list of attribute modifiers from
 * a mob.
 */
package dev.braritec.rpg.industry;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CombatSignals {
	/**
	 * True only when a ray from the entity's eyes to the point hits no block collider; fluids are
	 * ignored.
	 */
	public static boolean clear(LivingEntity from, Vec3 to) {
		return from.level().clip(new ClipContext(from.getEyePosition(), to,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, from)).getType()
				== HitResult.Type.MISS;
	}

	public static void ring(ServerLevel level, Vec3 center, double radius,
			SimpleParticleType particle) {
		// Sixteen points spaced PI/8 apart close a full circle, each lifted 0.15 above the center.
		for (int n = 0; n < 16; n++) {
			double a = n * Math.PI / 8.0;
			level.sendParticles(particle, center.x + Math.cos(a) * radius, center.y + 0.15,
					center.z + Math.sin(a) * radius, 1, 0.0, 0.0, 0.0, 0.0);
		}
	}

	public static void line(ServerLevel level, Vec3 from,
			Vec3 to, SimpleParticleType particle) {
		// About two points per block, clamped to 1 to 24 steps: 5 blocks gives 10 steps, 20 blocks
		// gives 24. Both ends are drawn, so steps plus one particles appear. A zero distance still
		// uses one step, with no division by zero.
		int steps = Math.min(24, Math.max(1, (int) Math.ceil(from.distanceTo(to) * 2.0)));
		for (int i = 0; i <= steps; i++) {
			var p = from.lerp(to, i / (double) steps);
			level.sendParticles(particle, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
		}
	}

	public static void sound(LivingEntity mob, SoundEvent event, float pitch) {
		// A null player makes the sound play for everyone near the mob, at volume 0.8 in the
		// hostile category.
		mob.level().playSound(null, mob.blockPosition(), event, SoundSource.HOSTILE, 0.8F, pitch);
	}

	public static void clearLegacyProfile(LivingEntity mob) {
		List<Holder<Attribute>> attrs = List.of(
				Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED,
				Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED, Attributes.KNOCKBACK_RESISTANCE,
				Attributes.FOLLOW_RANGE, Attributes.LUCK);
		// Attributes the mob lacks are skipped. Every listed modifier id is removed from every
		// remaining attribute, not only the attribute it names.
		for (Holder<Attribute> attr : attrs) {
			var value = mob.getAttribute(attr);
			if (value == null)
				continue;
			for (String id : List.of("enemy_strength_attack_damage", "enemy_vitality_max_health",
					"enemy_dexterity_attack_speed", "enemy_agility_movement_speed", "enemy_agility_flying_speed",
					"enemy_willpower_knockback_resistance", "enemy_luck", "mob_strength", "mob_vitality",
					"mob_agility", "mob_awareness", "regional_boss_health", "regional_boss_attack"))
				value.removeModifier(Identifier.fromNamespaceAndPath("braritec_rpg", id));
		}
	}

	private CombatSignals() {
	}
}
