/*
 * Server-side executors for bestiary creature abilities. support classifies helper abilities,
 * warning draws particle previews, phaseAction picks which ability a boss uses next, and perform
 * carries out the ability's effect. Every damaging path goes through strike, which checks
 * targeting, line of sight and CreatureAccess permission at the target's block, then applies
 * damage from scaledDamage. Area and beam effects gather nearby living entities, sort them by
 * distance and cap how many they scan, and they stop counting hits at the server's configured
 * maxTargets. Lines and hits stop at solid block colliders because the geometry is clipped against
 * the level.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.mobai.life.CreatureAdventureConfig;
import dev.braritec.rpg.spawn.ArmorSpawnDirector;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CanonicalActions {
	private CanonicalActions() {
	}

	/**
	 * Returns true only for these four abilities; every other ability, including MEND_ALLY and
	 * CAULDRON, yields false.
	 */
	public static boolean support(BestiaryKind kind) {
		return switch (kind.ability) {
			case SUMMON_ZOMBIE, SUMMON_BLAZE, STORM_SUMMON, SHIELD_LINK -> true;
			default -> false;
		};
	}

	/**
	 * Returns false when the target is null, dead, not attackable, allied or out of sight, when
	 * CreatureAccess denies this creature's actor at the target's block, or when a construct's own
	 * mayAttack rejects it; otherwise returns whether hurtServer reported damage.
	 */
	public static boolean strike(ServerLevel level, PathfinderMob mob, LivingEntity target, float base) {
		if (target == null || !target.isAlive() || !mob.canAttack(target) || mob.isAlliedTo(target)
				|| !mob.hasLineOfSight(target) || !allowed(level, mob, target.blockPosition())
				|| mob instanceof BestiaryConstruct construct && !construct.mayAttack(target))
			return false;
		boolean damaged = target.hurtServer(level, mob.damageSources().mobAttack(mob), scaledDamage(mob, base));
		var profile = CanonicalProfiles.of(mob);
		// Ravenous creatures regain 2 health only after a hit actually lands, and only while they
		// are still alive.
		if (damaged && mob.isAlive() && profile != null && profile.traits().contains("ravenous"))
			mob.heal(2.0F);
		return damaged;
	}

	/**
	 * Rescales a base damage by the ratio of the mob's live attack attribute to its kind's nominal
	 * damage; for example, base 6 with attribute 8 and kind damage 4 gives 6 * 8 / 4 = 12.
	 */
	public static float scaledDamage(PathfinderMob mob, float base) {
		BestiaryKind kind = BestiaryTypes.kind(mob);
		// Kinds with no canonical definition, or with a non-positive or NaN nominal damage, fall
		// back to the spawn director's species scaling, which also avoids dividing by zero.
		if (kind == null || CanonicalBestiary.of(kind) == null || !(kind.damage > 0.0))
			return ArmorSpawnDirector.speciesDamage(mob, base);
		double actual = mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
		// A non-finite attribute yields zero damage instead of an infinite or NaN amount.
		if (!Double.isFinite(actual))
			return 0.0F;
		return (float) (base * actual / kind.damage);
	}

	/**
	 * Permission is checked per block position, for the actor that BestiaryTypes derives from the
	 * mob.
	 */
	private static boolean allowed(ServerLevel level, PathfinderMob mob, BlockPos pos) {
		return CreatureAccess.allows(level, pos, BestiaryTypes.actor(mob));
	}

	/**
	 * True when a block-collider ray from just above point to the target's eyes hits nothing;
	 * fluids are ignored, and a null target is never exposed.
	 */
	public static boolean exposed(ServerLevel level, PathfinderMob mob, Vec3 point, LivingEntity target) {
		return target != null && level.clip(new ClipContext(point.add(0.0, 0.15, 0.0), target.getEyePosition(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType() == HitResult.Type.MISS;
	}

	/**
	 * Caps the segment at 12 blocks (144 is 12 squared) before clipping, so the result is either
	 * the capped end or the first block hit.
	 */
	private static Vec3 clipped(ServerLevel level, PathfinderMob mob, Vec3 origin, Vec3 end) {
		Vec3 bounded = end.subtract(origin);
		if (bounded.lengthSqr() > 144.0)
			end = origin.add(bounded.normalize().scale(12.0));
		BlockHitResult hit = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				mob));
		return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
	}

	/**
	 * Draws only the particle preview of an ability and returns true when that ability has one;
	 * any unlisted ability draws nothing and returns false.
	 */
	public static boolean warning(ServerLevel level, PathfinderMob mob, BestiaryKind.Ability ability, Vec3 at, Vec3 direction) {
		switch (ability) {
			case GUARDIAN_BEAM, SOUL_BEAM, CHAIN_PULL -> {
				// Aims 0.8 above the point, the same height that beam and CHAIN_PULL use, so the
				// preview traces the later hit line.
				Vec3 end = clipped(level, mob, mob.getEyePosition(), at.add(0.0, 0.8, 0.0));
				CombatSignals.line(level, mob.getEyePosition(), end,
						ability == BestiaryKind.Ability.GUARDIAN_BEAM ? ParticleTypes.BUBBLE : ParticleTypes.SOUL);
			}
			case FIRE_CONE -> {
				// acos(0.8) is about 36.9 degrees, the same half angle that the FIRE_CONE hit test
				// in perform accepts through its 0.8 dot-product threshold.
				double half = Math.acos(0.8);
				for (double angle : new double[] {-half, 0, half}) {
					Vec3 ray = direction.yRot((float) angle).scale(5.0);
					Vec3 origin = mob.getEyePosition();
					CombatSignals.line(level, origin, clipped(level, mob, origin, origin.add(ray)), ParticleTypes.SMOKE);
				}
			}
			case ELECTRIC_IMPACT, ENDER_SLAM -> BestiaryAttackGoal.ring(level, at, 2.2,
					ability == BestiaryKind.Ability.ELECTRIC_IMPACT ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.PORTAL);
			case FANG_LINE -> CanonicalFangs.warning(level, mob, direction);
			case DEATH_BURST -> BestiaryAttackGoal.ring(level, at, 2.0, ParticleTypes.SMOKE);
			default -> {
				return false;
			}
		}
		return true;
	}

	/**
	 * Non-boss kinds, kinds without a definition, and bosses above half health always get
	 * kind.ability; for example, a boss at 40 of 100 health gets its phase ability when completed
	 * is 3 and its regular one when completed is 4.
	 */
	public static BestiaryKind.Ability phaseAction(BestiaryKind kind, PathfinderMob mob, int completed) {
		CanonicalBestiary.Definition d = CanonicalBestiary.of(kind);
		// Bosses at or below half health switch to a phase ability on every other completed action.
		if (d == null || !d.boss() || mob.getHealth() > mob.getMaxHealth() * 0.5 || completed % 2 == 0)
			return kind.ability;
		// A boss whose canonical name is not listed keeps its own ability even in the low-health
		// phase.
		return switch (d.canonical()) {
			case "ancient_guardian" -> BestiaryKind.Ability.SPORE_BOLT;
			case "supreme_evoker" -> BestiaryKind.Ability.FANG_LINE;
			case "nameless_one" -> BestiaryKind.Ability.VOLLEY;
			case "soul_corrupted_witch", "monarch" -> BestiaryKind.Ability.SNARE;
			case "arch_illager" -> BestiaryKind.Ability.SUMMON_ZOMBIE;
			case "prime_enchanter" -> BestiaryKind.Ability.ELECTRIC_IMPACT;
			case "grand_illusioner" -> BestiaryKind.Ability.SUMMON_DECOY;
			case "vengeful_heart_of_ender" -> BestiaryKind.Ability.SUMMON_CUBES;
			case "heart_of_ender" -> BestiaryKind.Ability.ENDER_SLAM;
			case "tempest_golem" -> BestiaryKind.Ability.CHARGE;
			case "wretched_wraith" -> BestiaryKind.Ability.CHILL_BOLT;
			case "corrupted_cauldron" -> BestiaryKind.Ability.SPORE_BOLT;
			case "monstrous_opus" -> BestiaryKind.Ability.ENDER_SLAM;
			case "the_beast" -> BestiaryKind.Ability.SMASH;
			case "twisted_warden" -> BestiaryKind.Ability.LUNGE;
			case "the_devourer" -> BestiaryKind.Ability.SUMMON_ZOMBIE;
			case "jungle_abomination", "mosstrosity", "treetop_whisperer" -> BestiaryKind.Ability.SMASH;
			case "redstone_monstrosity", "copper_monstrosity" -> BestiaryKind.Ability.SUMMON_CUBES;
			case "obsidian_monstrosity" -> BestiaryKind.Ability.FIRE_CONE;
			case "mooshroom_monstrosity" -> BestiaryKind.Ability.CHARGE;
			case "the_great_hog", "the_unbreakable" -> BestiaryKind.Ability.FIRE_CONE;
			default -> kind.ability;
		};
	}

	private static void committedBurst(ServerLevel level, PathfinderMob mob, BestiaryKind kind, Vec3 at) {
		// The tag makes the burst fire at most once per creature.
		if (!(mob instanceof BestiaryMonster) || !mob.isAlive() || mob.position().distanceToSqr(at) > 0.25
				|| mob.entityTags().contains("forest_death_burst_paid") || !allowed(level, mob, mob.blockPosition())
				|| !allowed(level, mob, BlockPos.containing(at)))
			return;
		// Tagging before any damage is dealt marks the burst as spent even if every strike fails.
		mob.addTag("forest_death_burst_paid");
		BestiaryAttackGoal.ring(level, at, 2.0, ParticleTypes.FLAME);
		int hits = 0;
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(2.0),
				t -> t != mob && t.isAlive()).stream().sorted(Comparator.comparingDouble(
						t -> t.position().distanceToSqr(at))).limit(12).toList())
			if (hits < targets(level) && target.position().distanceToSqr(at) <= 4.0
					&& exposed(level, mob, at, target) && strike(level, mob, target, (float) kind.damage))
				hits++;
		// The creature is always killed after its burst, whether or not anything was hit.
		mob.hurtServer(level, mob.damageSources().genericKill(), Float.MAX_VALUE);
	}

	/**
	 * Carries out ability for mob, aimed at at along direction, using committed as the chosen
	 * target where one is needed; nothing happens if the mob is dead or if its block or the aim
	 * block is denied, and an unhandled ability throws IllegalArgumentException.
	 */
	public static void perform(ServerLevel level, PathfinderMob mob, BestiaryKind kind, BestiaryKind.Ability ability,
			Vec3 at, Vec3 direction, LivingEntity committed) {
		if (!mob.isAlive() || !allowed(level, mob, mob.blockPosition()) || !allowed(level, mob, BlockPos.containing(at)))
			return;
		switch (ability) {
			case SUMMON_ZOMBIE, SUMMON_BLAZE, STORM_SUMMON, CAULDRON -> {
				if (mob instanceof BestiaryMonster caster)
					CanonicalSummons.raise(caster, ability, committed);
			}
			case SHIELD_LINK, MEND_ALLY -> {
				// Takes at most two visible, permitted monsters within 8 blocks, ordered by lowest
				// health fraction, so the most wounded allies are served first.
				List<Monster> allies = level.getEntitiesOfClass(Monster.class, mob.getBoundingBox().inflate(8.0),
						m -> m != mob && m.isAlive() && mob.hasLineOfSight(m) && allowed(level, mob, m.blockPosition()))
						.stream().sorted(Comparator.comparingDouble(m -> m.getHealth() / m.getMaxHealth())).limit(2).toList();
				for (Monster ally : allies) {
					CombatSignals.line(level, mob.getEyePosition(), ally.getEyePosition(), ParticleTypes.HAPPY_VILLAGER);
					if (ability == BestiaryKind.Ability.MEND_ALLY)
						ally.heal(3.0F);
					else
						ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 0), mob);
				}
			}
			case GUARDIAN_BEAM, SOUL_BEAM -> beam(level, mob, kind, at, ability == BestiaryKind.Ability.SOUL_BEAM);
			case CHAIN_PULL -> {
				Vec3 origin = mob.getEyePosition();
				Vec3 end = clipped(level, mob, origin, at.add(0.0, 0.8, 0.0));
				CombatSignals.line(level, origin, end, ParticleTypes.SOUL);
				// The chain only hits when the committed target's slightly inflated box crosses
				// the clipped chain line, and only if strike then lands.
				if (committed != null && committed.getBoundingBox().inflate(0.2).clip(origin, end).isPresent()
						&& strike(level, mob, committed, (float) kind.damage)) {
					var server = level.getServer();
					// The tug applies only when this reservation for the target succeeds; if it
					// fails, the hit still stands but there is no pull.
					if (BallistaControlState.get(server).reserve(committed.getUUID(),
							server.overworld().getGameTime(), 0, 120)) {
						// A horizontal unit vector toward the mob, scaled to 0.35; the probe block
						// at three times that offset (about 1.05 blocks) must be loaded,
						// permitted, above a solid block and free of collision before the velocity
						// is added.
						Vec3 tug = mob.position().subtract(committed.position()).multiply(1.0, 0.0, 1.0).normalize()
								.scale(0.35);
						BlockPos next = BlockPos.containing(committed.position().add(tug.scale(3.0)));
						if (level.hasChunkAt(next) && allowed(level, mob, next) && level.getBlockState(next.below()).isSolid()
								&& level.getBlockState(next).getCollisionShape(level, next).isEmpty())
							committed.setDeltaMovement(committed.getDeltaMovement().add(tug));
					}
				}
			}
			case FIRE_CONE -> {
				// Constructs without a spare charge fall back to a plain melee hit.
				if (mob instanceof BestiaryConstruct construct && !construct.spendCanonicalCharge()) {
					if (committed != null && mob.isWithinMeleeAttackRange(committed))
						strike(level, mob, committed, (float) kind.damage);
					return;
				}
				Vec3 origin = mob.getEyePosition();
				// Unlike the warning preview, the hit line here has a fixed length of 5 blocks and
				// uses direction as given, without aiming at the target.
				Vec3 end = origin.add(direction.scale(5.0));
				BlockHitResult block = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, mob));
				if (block.getType() != HitResult.Type.MISS)
					end = block.getLocation();
				CombatSignals.line(level, origin, end, ParticleTypes.FLAME);
				int hits = 0;
				for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(5.0),
						t -> t != mob && t.isAlive()).stream().sorted(Comparator.comparingDouble(mob::distanceToSqr))
						.limit(16).toList()) {
					Vec3 delta = target.position().subtract(mob.position()).multiply(1.0, 0.0, 1.0);
					// Targets are judged on horizontal offset alone: beyond 5 blocks (25 squared),
					// outside the cone with a dot product below 0.8, or after maxTargets hits they
					// are skipped, and only the 16 nearest are scanned.
					if (delta.lengthSqr() > 25.0 || delta.normalize().dot(direction) < 0.8 || hits >= targets(level))
						continue;
					if (strike(level, mob, target, (float) kind.damage)) {
						// Ignition follows only a successful strike.
						target.igniteForSeconds(2.0F);
						hits++;
					}
				}
			}
			case GUARD -> {
				if (committed != null && mob.isWithinMeleeAttackRange(committed))
					strike(level, mob, committed, (float) kind.damage);
			}
			case ELECTRIC_IMPACT, ENDER_SLAM -> {
				BestiaryAttackGoal.ring(level, at, 2.2, ability == BestiaryKind.Ability.ELECTRIC_IMPACT ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.PORTAL);
				int hits = 0;
				for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(2.2),
						t -> t != mob && t.isAlive()).stream().sorted(Comparator.comparingDouble(
								t -> t.position().distanceToSqr(at))).limit(12).toList())
					if (hits < targets(level) && target.position().distanceToSqr(at) <= 4.840000000000001
							&& exposed(level, mob, at, target)
							&& strike(level, mob, target, (float) kind.damage))
						hits++;
			}
			case FANG_LINE -> CanonicalFangs.launch(level, mob, direction);
			case DEATH_BURST -> committedBurst(level, mob, kind, at);
			case VOLLEY, DART_VOLLEY, SOUL_VOLLEY, FLAME_VOLLEY -> {
				// Flame volleys fire two bolts at spreads of -0.35 and 0.35; the other volleys
				// fire three, at -0.6, 0 and 0.6.
				for (double spread : ability == BestiaryKind.Ability.FLAME_VOLLEY ? new double[] {-0.35, 0.35}
						: new double[] {-0.6, 0, 0.6})
					BestiaryBolts.launch(mob, kind, ability, at, spread);
			}
			case SPORE_BOLT, GOO_BOLT, CHILL_BOLT, HARPOON, WITHER_ARROW, POISON_ARROW, LAVA_LOB ->
				BestiaryBolts.launch(mob, kind, ability, at, 0.0);
			case POISON_BITE -> {
				if (committed != null && mob.isWithinMeleeAttackRange(committed)
						&& strike(level, mob, committed, (float) kind.damage))
					committed.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), mob);
			}
			case SUMMON_CUBES, SUMMON_DECOY -> {
				if (mob instanceof BestiaryMonster caster)
					CanonicalSummons.raise(caster, ability, committed);
			}
			default -> throw new IllegalArgumentException("Unintegrated canonical action: " + ability);
		}
	}

	/**
	 * The per-action hit cap is read from the server's adventure config on every check, so a
	 * config change applies mid-attack.
	 */
	private static int targets(ServerLevel level) {
		return CreatureAdventureConfig.get(level.getServer()).maxTargets();
	}

	/**
	 * The beam runs toward the point 0.8 above at, is capped at 12 blocks, and is then cut at the
	 * first block collider.
	 */
	private static void beam(ServerLevel level, PathfinderMob mob, BestiaryKind kind, Vec3 at, boolean soul) {
		Vec3 origin = mob.getEyePosition();
		Vec3 direction = at.add(0.0, 0.8, 0.0).subtract(origin).normalize();
		Vec3 end = origin.add(direction.scale(Math.min(12.0, origin.distanceTo(at.add(0.0, 0.8, 0.0)))));
		BlockHitResult block = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, mob));
		if (block.getType() != HitResult.Type.MISS)
			end = block.getLocation();
		CombatSignals.line(level, origin, end, soul ? ParticleTypes.SOUL : ParticleTypes.BUBBLE);
		int hits = 0;
		// Candidates come from the beam segment's box widened by 0.35, limited to the 16 nearest
		// the mob; each must have its box, inflated by 0.25, crossed by the segment.
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(origin, end).inflate(0.35),
				t -> t != mob && t.isAlive()).stream().sorted(Comparator.comparingDouble(mob::distanceToSqr))
				.limit(16).toList())
			if (hits < targets(level) && target.getBoundingBox().inflate(0.25).clip(origin, end).isPresent()
					&& strike(level, mob, target, (float) kind.damage))
				hits++;
	}
}
