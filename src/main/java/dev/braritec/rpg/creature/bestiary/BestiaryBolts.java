/*
 * Fires ability projectiles for bestiary creatures as tagged snowballs, then checks them through
 * flight and impact. launch validates the shooter, range and access. It then stamps the item with
 * a compound under TAG that records the source UUID, kind, action, profile, expiry tick and firing
 * point, and aims and spawns the snowball. beforeTick and impact both recover the shooter through
 * authority, which rejects a bolt whose stamp no longer matches its live owner, has expired or has
 * travelled too far. impact marks the stamp spent before applying damage or effects, and area
 * actions hand off to splash.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.mobai.life.AdventureFields;
import dev.braritec.rpg.mobai.life.CreatureAdventureConfig;

import java.util.Comparator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BestiaryBolts {
	/**
	 * Key under which the stamp compound sits in the item's custom data; it is also the entity tag
	 * added to every bolt.
	 */
	public static final String TAG = "forest_bestiary_bolt_v1";
	/**
	 * Action names accepted by both launch and authority: launch refuses any other action, and a
	 * stamp naming any other action is invalid in flight.
	 */
	private static final Set<String> ACTIONS = Set.of(
			"VOLLEY",
			"DART_VOLLEY",
			"SOUL_VOLLEY",
			"SPORE_BOLT",
			"GOO_BOLT",
			"CHILL_BOLT",
			"HARPOON",
			"WITHER_ARROW",
			"POISON_ARROW",
			"LAVA_LOB",
			"FLAME_VOLLEY");

	private BestiaryBolts() {
	}

	/**
	 * Returns true only when the engine accepted the new bolt. side shifts the aim sideways along
	 * the horizontal perpendicular (-z, 0, x) of the aim vector, normalized and scaled by side, so
	 * positive and negative values swing shots to opposite sides.
	 */
	public static boolean launch(
			PathfinderMob shooter,
			BestiaryKind kind,
			BestiaryKind.Ability action,
			Vec3 target,
			double side) {
		// The shooter must really be of the given kind and have either a canonical bestiary entry
		// for that kind or a canonical profile.
		if (!ACTIONS.contains(action.name())
				    || BestiaryTypes.kind(shooter) != kind
				    || CanonicalBestiary.of(kind) == null && CanonicalProfiles.of(shooter) == null) {
			return false;
		}
		// A construct without canonical charge cannot fire, and the shooter's own position must
		// pass the access and troop-budget check.
		if (!(shooter.level() instanceof ServerLevel level)
				    || !shooter.isAlive()
				    || shooter instanceof BestiaryConstruct construct && !construct.hasCanonicalCharge()
				    || !allowed(level, shooter, shooter.blockPosition())) {
			return false;
		}
		// Non-finite targets are rejected, as are targets farther than 12 blocks (144 is 12
		// squared).
		if (!Double.isFinite(target.lengthSqr()) || shooter.position().distanceToSqr(target) > 144.0) {
			return false;
		}
		if (!allowed(level, shooter, BlockPos.containing(target))) {
			return false;
		}

		// The item is the visible payload; any action not listed falls back to slime ball.
		var item = switch (action) {
			case CHILL_BOLT -> Items.SNOWBALL;
			case HARPOON -> Items.PRISMARINE_SHARD;
			case WITHER_ARROW, DART_VOLLEY -> Items.BONE;
			case LAVA_LOB, FLAME_VOLLEY, FIRE_CONE -> Items.BLAZE_POWDER;
			case SOUL_VOLLEY -> Items.ECHO_SHARD;
			default -> Items.SLIME_BALL;
		};
		var payload = new ItemStack(item);
		var owned = new CompoundTag();
		// The stamp lets authority later confirm the bolt still belongs to this shooter. until
		// gives it a 32-tick life, and x, y, z record the eye position so flight distance can be
		// bounded.
		owned.putString("source", shooter.getStringUUID());
		owned.putString("kind", kind.id);
		owned.putString("action", action.name());
		var profile = CanonicalProfiles.of(shooter);
		// An empty id stands for no profile and must match what authority computes the same way.
		owned.putString("profile", profile == null ? "" : profile.id());
		owned.putLong("until", level.getGameTime() + 32L);
		owned.putDouble("x", shooter.getX());
		owned.putDouble("y", shooter.getEyeY());
		owned.putDouble("z", shooter.getZ());
		CustomData.update(DataComponents.CUSTOM_DATA, payload, data -> data.put(TAG, owned));
		var bolt = new Snowball(level, shooter, payload);
		bolt.addTag(TAG);
		// Aim runs from the bolt's spawn point to 0.8 above the target.
		Vec3 aim = target.add(0.0D, 0.8D, 0.0D).subtract(bolt.position());
		aim = aim.add(new Vec3(-aim.z, 0.0D, aim.x).normalize().scale(side));
		// Los disparos de área van en arco; el resto compensa sólo la gravedad.
		boolean arcing = action == BestiaryKind.Ability.LAVA_LOB || action == BestiaryKind.Ability.SPORE_BOLT;
		float velocity = arcing ? 0.8F : action == BestiaryKind.Ability.HARPOON ? 0.85F : 1.2F;
		// time approximates flight ticks as horizontal distance over speed, and drop = 0.015·t²
		// raises the aim against gravity. A 9-block shot at 1.2 gives t = 7.5 and drop ≈ 0.84. An
		// arcing 8-block shot at 0.8 gives t = 10, drop 1.5 and lift 0.32.
		double time = aim.horizontalDistance() / velocity;
		double drop = 0.015D * time * time;
		double lift = arcing ? aim.horizontalDistance() * 0.04D : 0.0D;
		// shoot normalizes the direction, so the added height only tilts the angle; zero
		// inaccuracy keeps the shot exact.
		bolt.shoot(aim.x, aim.y + drop + lift, aim.z, velocity, 0.0F);
		boolean accepted = level.addFreshEntity(bolt);
		// La carga sólo se gasta cuando el motor la ha aceptado.
		if (accepted && shooter instanceof BestiaryConstruct construct) {
			construct.spendCanonicalCharge();
		}
		return accepted;
	}

	/**
	 * Shared by launch, flight and impact checks: the position must be allowed for the shooter's
	 * actor, and a construct must also have an active troop budget.
	 */
	private static boolean allowed(ServerLevel level, PathfinderMob shooter, BlockPos position) {
		return CreatureAccess.allows(level, position, BestiaryTypes.actor(shooter))
				       && (!(shooter instanceof BestiaryConstruct construct) || TroopBudget.active(construct));
	}

	/**
	 * Returns the live shooter only if every check passes, otherwise null, so callers discard or
	 * ignore the bolt. The owner must be a living PathfinderMob in the bolt's own level.
	 */
	private static PathfinderMob authority(Snowball bolt) {
		if (bolt.isRemoved()
				    || !(bolt.level() instanceof ServerLevel level)
				    || !(bolt.getOwner() instanceof PathfinderMob shooter)
				    || !shooter.isAlive() || shooter.level() != level) {
			return null;
		}
		var kind = BestiaryTypes.kind(shooter);
		if (kind == null || CanonicalBestiary.of(kind) == null && CanonicalProfiles.of(shooter) == null) {
			return null;
		}
		var owned = data(bolt);
		var profile = CanonicalProfiles.of(shooter);
		// The profile recorded at launch must still equal the shooter's current one, so a profile
		// change invalidates bolts already in flight.
		if (!ACTIONS.contains(owned.getStringOr("action", ""))
				    || !owned.getStringOr("profile", "").equals(profile == null ? "" : profile.id())) {
			return null;
		}
		// A missing until reads as -1 and always counts as expired. A value more than 32 ticks
		// ahead cannot come from launch and is refused, as are spent stamps and source or kind
		// mismatches.
		long until = owned.getLongOr("until", -1L);
		if (owned.getBooleanOr("spent", false)
				    || !shooter.getStringUUID().equals(owned.getStringOr("source", ""))
				    || !kind.id.equals(owned.getStringOr("kind", ""))
				    || level.getGameTime() > until
				    || until > level.getGameTime() + 32L) {
			return null;
		}
		// Missing coordinates read as NaN and fail the finiteness test. The bolt may be no more
		// than 16 blocks from where it was fired, and both the shooter and the bolt must stand on
		// allowed positions.
		var fired = new Vec3(
				owned.getDoubleOr("x", Double.NaN),
				owned.getDoubleOr("y", Double.NaN),
				owned.getDoubleOr("z", Double.NaN));
		if (!Double.isFinite(fired.lengthSqr())
				    || bolt.position().distanceToSqr(fired) > 256.0
				    || !allowed(level, shooter, shooter.blockPosition())
				    || !allowed(level, shooter, bolt.blockPosition())) {
			return null;
		}
		return shooter;
	}

	/**
	 * Reads the stamp from a copy of the custom data; an item without one yields an empty
	 * compound, so every field falls back to its default.
	 */
	private static CompoundTag data(Snowball bolt) {
		return bolt.getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				       .copyTag().getCompoundOrEmpty(TAG);
	}

	/**
	 * True for any bolt whose item carries a TAG entry, spent or not.
	 */
	public static boolean visibleFlight(Snowball bolt) {
		return bolt.getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				       .copyTag().contains(TAG);
	}

	/**
	 * Returns false after discarding the bolt when it must not keep flying. The client side always
	 * continues, since only the server checks the stamp.
	 */
	public static boolean beforeTick(Snowball bolt) {
		if (bolt.level().isClientSide()) {
			return true;
		}
		var shooter = authority(bolt);
		var motion = bolt.getDeltaMovement();
		// Squared speed above 9, that is faster than 3 blocks per tick, discards the bolt.
		if (shooter == null || !Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() > 9.0D) {
			bolt.discard();
			return false;
		}
		// El tramo de este tick debe estar cargado y permitido en cada punto muestreado.
		var level = (ServerLevel) bolt.level();
		// The area from the current block to the block the motion reaches must be loaded before
		// any position in it is checked.
		var from = bolt.blockPosition();
		var to = BlockPos.containing(bolt.position().add(motion));
		if (!level.hasChunksAt(
				Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ()),
				Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ()))) {
			bolt.discard();
			return false;
		}
		// Samples five points, at 0, 0.25, 0.5, 0.75 and 1 of this tick's motion.
		for (double step = 0.0D; step <= 1.0D; step += 0.25D) {
			if (!allowed((ServerLevel) bolt.level(), shooter,
					BlockPos.containing(bolt.position().add(motion.scale(step))))) {
				bolt.discard();
				return false;
			}
		}
		return true;
	}

	/**
	 * A bolt that fails authority, including one already spent, has no effect.
	 */
	public static void impact(Snowball bolt, HitResult hit) {
		var shooter = authority(bolt);
		if (shooter == null) {
			return;
		}
		// Marca la munición como gastada para que no pueda impactar dos veces.
		var item = bolt.getItem().copy();
		CustomData.update(DataComponents.CUSTOM_DATA, item, data -> {
			var owned = data.getCompoundOrEmpty(TAG);
			owned.putBoolean("spent", true);
			data.put(TAG, owned);
		});
		// Writing the item back is what makes the spent flag visible to authority; the action is
		// then read from the updated stamp.
		bolt.setItem(item);
		var action = data(bolt).getStringOr("action", "");
		// Las acciones de área detonan en el punto de impacto.
		if (action.equals("SPORE_BOLT") || action.equals("LAVA_LOB") || action.equals("SOUL_VOLLEY")) {
			splash(bolt, shooter, hit, action);
			return;
		}
		// Direct hits need a living, non-allied, attackable entity; block hits of single-target
		// actions end here.
		if (!(hit instanceof EntityHitResult contact)
				    || !(contact.getEntity() instanceof LivingEntity target)
				    || !target.isAlive() || shooter.isAlliedTo(target)
				    || !shooter.canAttack(target)) {
			return;
		}
		if (shooter instanceof BestiaryConstruct construct && !construct.mayAttack(target)) {
			return;
		}
		var level = (ServerLevel) bolt.level();
		// The target's own position must also be allowed for the shooter.
		if (!allowed(level, shooter, target.blockPosition())) {
			return;
		}
		var kind = BestiaryTypes.kind(shooter);
		var attack = shooter.damageSources().mobProjectile(bolt, shooter);
		// Damage is the kind's base damage scaled for this shooter. If hurtServer refuses the hit,
		// no secondary effect follows.
		float damage = CanonicalActions.scaledDamage(shooter, (float) kind.damage);
		if (!target.hurtServer(level, attack, damage)) {
			return;
		}
		if (action.equals("CHILL_BOLT") || action.equals("GOO_BOLT") || action.equals("SPORE_BOLT")) {
			// La ralentización sólo se aplica si se puede reservar el objetivo.
			if (BallistaControlState.get(level.getServer())
					    .reserve(
							    target.getUUID(),
							    level.getServer().overworld().getGameTime(),
							    0,
							    120)) {
				// Slowness lasts 35 ticks at amplifier 0.
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 0), shooter);
			}
			if (action.equals("SPORE_BOLT")) {
				target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), shooter);
			}
		} else if (action.equals("FLAME_VOLLEY") || action.equals("LAVA_LOB")) {
			// Fire lasts 2 seconds; the poison and wither effects below last 40 ticks at amplifier
			// 0.
			target.igniteForSeconds(2.0F);
		} else if (action.equals("POISON_ARROW")) {
			target.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), shooter);
		} else if (action.equals("WITHER_ARROW")) {
			target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0), shooter);
		}
	}

	/**
	 * Damages up to maxTargets living entities within 1.4 blocks of the impact, nearest first,
	 * excluding the shooter.
	 */
	private static void splash(Snowball bolt, PathfinderMob shooter, HitResult hit, String action) {
		var level = (ServerLevel) bolt.level();
		var kind = BestiaryTypes.kind(shooter);
		Vec3 center = hit.getLocation();
		// Separa ligeramente el centro de la cara del bloque golpeado.
		if (hit instanceof BlockHitResult surface) {
			// The 0.03 step along the face normal puts the centre in the block in front of the hit
			// face rather than inside the hit block, which is the position the access check and
			// gel placement use.
			center = center.add(new Vec3(
					surface.getDirection().getStepX(),
					surface.getDirection().getStepY(),
					surface.getDirection().getStepZ()).scale(0.03D));
		}
		if (!allowed(level, shooter, BlockPos.containing(center))) {
			return;
		}
		var particle = action.equals("LAVA_LOB") ? ParticleTypes.FLAME
			       : action.equals("SOUL_VOLLEY") ? ParticleTypes.SOUL
					       : ParticleTypes.ITEM_SLIME;
		BestiaryAttackGoal.ring(level, center, 1.4D, particle);
		Vec3 point = center;
		int hit_count = 0;
		// The query box extends 1.4 on each side. Candidates are sorted by distance and capped at
		// 12 before the finer checks, so crowded spots only consider the nearest twelve.
		for (var candidate : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(point, point).inflate(1.4D),
						value -> value != shooter && value.isAlive())
				           .stream()
				           .sorted(Comparator.comparingDouble(
						           value -> value.position().distanceToSqr(point)))
				           .limit(12L)
				           .toList()) {
			// Box corners reach about 2.4 blocks, so the 1.4 radius is enforced again here. The
			// line from the centre to the candidate's eyes must be clear of block colliders.
			// hurtServer comes last, so damage is dealt only after every other check passes, and
			// only successful hits count toward the limit.
			if (candidate.position().distanceToSqr(point) > 1.4D * 1.4D
					    || hit_count >= CreatureAdventureConfig.get(level.getServer())
							                    .maxTargets()
					    || shooter.isAlliedTo(candidate)
					    || !shooter.canAttack(candidate)
					    || !allowed(level, shooter, candidate.blockPosition())
					    || shooter instanceof BestiaryConstruct construct && !construct.mayAttack(candidate)
					    || level.clip(new ClipContext(
							               point, candidate.getEyePosition(),
							               ClipContext.Block.COLLIDER,
							               ClipContext.Fluid.NONE, bolt))
							       .getType() != HitResult.Type.MISS
					    || !candidate.hurtServer(level,
							    shooter.damageSources().mobProjectile(bolt, shooter),
							    CanonicalActions.scaledDamage(shooter, (float) kind.damage))) {
				continue;
			}
			hit_count++;
			if (action.equals("LAVA_LOB")) {
				candidate.igniteForSeconds(2.0F);
			} else if (action.equals("SPORE_BOLT")) {
				candidate.addEffect(
						new MobEffectInstance(
								MobEffects.POISON, 40, 0),
						shooter);
			}
		}
		// Las esporas dejan gel cuando hay suelo sólido bajo el impacto.
		var surface = BlockPos.containing(point);
		if (action.equals("SPORE_BOLT")
				    && level.hasChunkAt(surface)
				    && level.getBlockState(surface.below()).isSolid()) {
			// Gel is placed at the bottom centre of the impact block, only after that chunk is
			// confirmed loaded.
			AdventureFields.gel(level, shooter, Vec3.atBottomCenterOf(surface));
		}
	}
}
