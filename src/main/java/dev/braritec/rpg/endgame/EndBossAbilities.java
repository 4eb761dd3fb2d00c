/*
 * Runs the ability effects of End encounter bosses: per-tick upkeep, control effects when the boss
 * lands a hit, a one-time summon, and a split on death. Per-boss data lives in immutable
 * EndEncounterState.Boss records, so every change builds a new record and stores it back under the
 * mob's UUID. Which abilities a boss has comes from the RegionalBossCatalog profile that matches
 * the record id. Every child spawned here is registered as a reinforcement of its parent in
 * ChallengeGeneratorState.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.enemy.EnemyAbility;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.spawn.EncounterMaterialization;
import dev.braritec.rpg.spawn.RegionalBossCatalog;
import dev.braritec.rpg.spawn.RegionalBossTactics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class EndBossAbilities {
	private EndBossAbilities() {}

	/**
	 * A boss whose id has no catalog profile has no abilities, so every ability branch below skips
	 * it.
	 */
	private static boolean has(EndEncounterState.Boss data, EnemyAbility ability) {
		RegionalBossCatalog.Profile profile = RegionalBossCatalog.byId(data.id());
		return profile != null && profile.abilities().contains(ability);
	}

	static void tick(ServerLevel level, Mob mob, EndEncounterState.Boss data) {
		RegionalBossTactics.install(mob);
		if (has(data, EnemyAbility.ALCHEMICAL_FAVOR)) {
			mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 0, false, true));
		}
		LivingEntity target = mob.getTarget();
		// The ability counter advances only while the boss has a living target.
		if (target == null || !target.isAlive()) return;
		// The counter moves in steps of 5 and wraps at 600, so 595 becomes 0. The new record has
		// to be stored because Boss is immutable.
		EndEncounterState.Boss after = data.tickAbilities();
		EndEncounterState.get(level.getServer()).boss(mob.getUUID(), after);
	}

	public static void afterDamage(LivingEntity victim, DamageSource source, float effective, boolean blocked) {
		if (effective <= 0 || blocked || !victim.isAlive() || source.is(DamageTypeTags.IS_EXPLOSION)
				|| !(source.getEntity() instanceof Mob mob)
				|| !(mob.level() instanceof ServerLevel level) || !mob.entityTags().contains("forest_end_boss")) return;
		Entity direct = source.getDirectEntity();
		// Only a direct hit by the boss or a projectile it owns counts. Damage it causes through
		// any other entity is ignored.
		if (direct != mob && (!(direct instanceof Projectile p) || p.getOwner() != mob)) return;
		EndEncounterState state = EndEncounterState.get(level.getServer());
		EndEncounterState.Boss data = state.boss(mob.getUUID());
		if (data == null) return;
		// Control effects need the victim's BallistaControlState reservation, made against
		// overworld game time, to succeed. The reservation is only tried when the boss has at
		// least one control ability.
		boolean control = (has(data, EnemyAbility.CURSED_TOUCH) || has(data, EnemyAbility.OVERWHELMING_KNOCKBACK))
				&& BallistaControlState.get(level.getServer()).reserve(victim.getUUID(), level.getServer().overworld().getGameTime(), 0, 120);
		if (control && has(data, EnemyAbility.CURSED_TOUCH)) {
			victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0), mob);
			emit(level, mob, EnemyAbility.CURSED_TOUCH);
		}
		if (control && has(data, EnemyAbility.OVERWHELMING_KNOCKBACK)) {
			Vec3 away = victim.position().subtract(mob.position());
			// The 1.0E-3 floor prevents division by zero when the victim stands straight above the
			// boss. For an offset of (3, y, 4) the length is 5 and the push is (0.9, 0.18, 1.2).
			double length = Math.max(1.0E-3, away.horizontalDistance());
			victim.push(away.x / length * 1.5, 0.18, away.z / length * 1.5);
			emit(level, mob, EnemyAbility.OVERWHELMING_KNOCKBACK);
		}
		// kinUsed is set only after a child actually spawns, so a failed summon is tried again on
		// the next qualifying hit.
		if (has(data, EnemyAbility.KIN_CALL) && !data.kinUsed()) {
			Mob child = spawnChild(level, mob, EntityTypes.SILVERFISH, victim, 1);
			if (child != null) {
				state.boss(mob.getUUID(), data.calledKin());
				emit(level, mob, EnemyAbility.KIN_CALL);
			}
		}
	}

	static void onDeath(EndgameRuntime runtime, ServerLevel level, Mob parent, EndEncounterState.Boss data) {
		if (!has(data, EnemyAbility.DIMINISHING_LEGACY)) return;
		// Two copies of the boss's own type are placed one block east and one block west. The
		// particle burst is emitted even when both spawns fail.
		for (int offset : new int[]{1, -1}) spawnChild(runtime, level, parent, parent.getType(), parent.getTarget(), offset);
		emit(level, parent, EnemyAbility.DIMINISHING_LEGACY);
	}
	private static Mob spawnChild(ServerLevel level, Mob parent, EntityType<?> type, LivingEntity target, int offset) {
		return spawnChild(null, level, parent, type, target, offset);
	}

	/**
	 * Returns null and discards the created entity when the spot is unsafe, the type is not a Mob,
	 * or the spot is obstructed, colliding or rejected by the level. Tags, persistence and target
	 * are set before the child enters the world.
	 */
	private static Mob spawnChild(EndgameRuntime runtime, ServerLevel level, Mob parent, EntityType<?> type, LivingEntity target, int offset) {
		BlockPos pos = parent.blockPosition().offset(offset, 0, 0);
		if (!EndChallengeRuntime.safeSpawn(level, pos)) return null;
		Entity created = type.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (!(created instanceof Mob child)) { if (created != null) created.discard(); return null; }
		EncounterMaterialization.position(child, pos);
		child.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.MOB_SUMMONED, null);
		child.entityTags().add("forest_end_challenge");
		CreativeMobContexts.inherit(child, parent);
		child.setPersistenceRequired();
		child.setTarget(target);
		// The parent UUID's low bits are XORed with the offset, so the two death children get
		// different values. Only the death path passes a runtime.
		if (runtime != null) runtime.platform().prepareMob(child, parent.getUUID().getLeastSignificantBits() ^ offset, 1000, "", true);
		if (!child.checkSpawnObstruction(level) || !level.noCollision(child) || !level.addFreshEntity(child)) { child.discard(); return null; }
		// Registration happens only after addFreshEntity has succeeded.
		ChallengeGeneratorState.get(level.getServer()).addReinforcement(parent.getUUID(), child.getUUID());
		return child;
	}

	private static void emit(ServerLevel level, Mob mob, EnemyAbility ability) {
		// Particles come from the registry entry "ability/<id>" and appear at 72% of the boss's
		// height.
		level.sendParticles(EndContent.particle("ability/" + ability.id()), mob.getX(),
				mob.getY() + mob.getBbHeight() * 0.72, mob.getZ(), 12, 0.35, 0.35, 0.35, 0.02);
	}
}
