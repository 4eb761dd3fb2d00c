/*
 * Chooses a variant kind for a newly spawned mob from its type, spawn reason, biome, depth and
 * dimension, and stores it through VariantState. It then drives each variant's behaviour once per
 * server tick. select runs at spawn, while tick runs every tick and dispatches by kind to small
 * phase machines. Those machines share the VariantState fields home, phase, warning (a countdown),
 * committed (the chosen player), cooldown and direction. chorusEvade is a separate one-shot
 * sidestep. Every line-of-sight check goes through visible, which refuses unloaded chunks before
 * it raycasts.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Variants {

	private Variants() {
	}

	/**
	 * True for every ForestCreature and for exactly the five kinds whose stock goals tick clears,
	 * so callers can tell when movement comes from this class. This list must match the custom
	 * check in tick.
	 */
	public static boolean ownsMovement(Mob m) {
		return m instanceof ForestCreature
			|| switch (VariantState.kind(m)) {
				case CAVE_PHANTOM, CALCITE_SILVERFISH, WILD_RAVAGER, CUSTODIAN_VEX, ABYSSAL_GUARDIAN -> true;
				default -> false;
			};
	}

	public static void select(Mob m, EntitySpawnReason reason) {
		// A variant is chosen at most once. Mobs that already have a kind, a custom name or a
		// vehicle keep vanilla behaviour, as do spawns with no reason.
		if (reason == null || VariantState.kind(m) != VariantKind.NONE || m.hasCustomName() || m.isPassenger()) {
			return;
		}
		if (!(m.level() instanceof ServerLevel s)) {
			return;
		}
		String native_ = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath();
		// Summoned vexes skip the origin rule entirely: one in three becomes a custodian and the
		// rest stay plain.
		if (reason == EntitySpawnReason.MOB_SUMMONED && m instanceof Vex) {
			if (m.getRandom().nextInt(3) == 0) {
				VariantState.assign(m, VariantKind.CUSTODIAN_VEX);
			}
			return;
		}
		if (!CreatureRules.eligibleVariantOrigin(reason.name())) {
			return;
		}
		BlockPos p = m.blockPosition();
		// Most rolls are one in eight, and guardians are one in four but only inside a structure
		// found by CreatureSpawns.structureKey. Natural ravagers always convert, as do natural
		// silverfish below Y 40 and natural phantoms below Y 48 without sky view. For example, a
		// natural silverfish at Y 30 always becomes CALCITE_SILVERFISH.
		VariantKind k = switch (native_) {
			case "creeper" -> m.getRandom().nextInt(8) == 0 ? VariantKind.SPORE_CREEPER : VariantKind.NONE;
			// Checks whether the biome key's path contains warped; a biome without a key counts as
			// not warped.
			case "enderman" -> s.getBiome(p).unwrapKey()
				.map(b -> b.identifier().getPath().contains("warped")).orElse(false)
				&& m.getRandom().nextInt(8) == 0 ? VariantKind.WARPED_ENDERMAN : VariantKind.NONE;
			// Only biomes with a base temperature under 0.2 qualify.
			case "witch" -> s.getBiome(p).value().getBaseTemperature() < 0.2F && m.getRandom().nextInt(8) == 0
				? VariantKind.FROST_WITCH : VariantKind.NONE;
			case "silverfish" -> reason == EntitySpawnReason.NATURAL && p.getY() < 40
				? VariantKind.CALCITE_SILVERFISH : VariantKind.NONE;
			case "phantom" -> reason == EntitySpawnReason.NATURAL && !s.canSeeSky(p) && p.getY() < 48
				? VariantKind.CAVE_PHANTOM : VariantKind.NONE;
			case "endermite" -> s.dimension() == Level.END && m.getRandom().nextInt(8) == 0
				? VariantKind.CHORUS_ENDERMITE : VariantKind.NONE;
			case "shulker" -> m.getRandom().nextInt(8) == 0
				? VariantKind.ANCHOR_SHULKER : VariantKind.NONE;
			case "ravager" -> reason == EntitySpawnReason.NATURAL
				? VariantKind.WILD_RAVAGER : VariantKind.NONE;
			case "guardian" -> CreatureSpawns.structureKey(s, p, true) != null
				&& m.getRandom().nextInt(4) == 0 ? VariantKind.ABYSSAL_GUARDIAN : VariantKind.NONE;
			default -> VariantKind.NONE;
		};
		if (k != VariantKind.NONE) {
			VariantState.assign(m, k);
		}
	}

	/**
	 * Discovery runs for every living server-side mob, including those with no variant; per-kind
	 * behaviour follows.
	 */
	public static void tick(Mob m) {
		if (!(m.level() instanceof ServerLevel s) || !m.isAlive()) {
			return;
		}
		CreatureDiscovery.tick(m, s);
		VariantKind k = VariantState.kind(m);
		VariantState st = VariantState.of(m);
		// On the first tick, or the first after a dimension change, the current block becomes home
		// and the phase machine resets. This keeps positions and players from another dimension
		// from being reused.
		if (st.home == null || !st.dimension.equals(s.dimension().identifier().toString())) {
			st.home = m.blockPosition();
			st.dimension = s.dimension().identifier().toString();
			st.phase = 0;
			st.warning = 0;
			st.committed = null;
		}
		// Goal clearing happens once per mob. The third argument is true only for the cave phantom
		// and the custodian vex.
		if (!st.installed) {
			boolean custom = k == VariantKind.CAVE_PHANTOM || k == VariantKind.CALCITE_SILVERFISH
				|| k == VariantKind.WILD_RAVAGER || k == VariantKind.CUSTODIAN_VEX
				|| k == VariantKind.ABYSSAL_GUARDIAN;
			if (custom) {
				((VariantState.Carrier) m).forest$clearVariantGoals(true, true,
					k == VariantKind.CAVE_PHANTOM || k == VariantKind.CUSTODIAN_VEX);
			}
			st.installed = true;
		}
		// The one shared cooldown drops by one per tick before any behaviour runs, so a cooldown
		// of 40 blocks the next action for 40 ticks.
		if (st.cooldown > 0) {
			st.cooldown--;
		}
		// Every 40 ticks, two particles at head height mark the mob: snowflakes for frost witches
		// and spore blossoms for any other kind.
		if (m.tickCount % 40 == 0) {
			s.sendParticles(k == VariantKind.FROST_WITCH ? ParticleTypes.SNOWFLAKE : ParticleTypes.SPORE_BLOSSOM_AIR,
				m.getX(), m.getY() + m.getBbHeight(), m.getZ(), 2, .25, .1, .25, 0);
		}
		switch (k) {
			case WARPED_ENDERMAN -> proximity(m, s, st);
			case CALCITE_SILVERFISH -> ceiling(m, s, st);
			case CAVE_PHANTOM -> caveFlight(m, s, st);
			case WILD_RAVAGER -> territorialCharge(m, s, st);
			case CUSTODIAN_VEX -> protectInvoker((Vex) m, s, st);
			case ABYSSAL_GUARDIAN -> abyssalPush(m, s, st);
			default -> {
			}
		}
	}

	public static boolean visible(ServerLevel s, Entity from, Entity to) {
		return visible(s, from.getEyePosition(), to.getEyePosition(), from);
	}

	/**
	 * Fails fast beyond 32 blocks (1024 squared) or when the target point lies outside the world
	 * border. It also fails when any chunk in the x/z rectangle between the points is not loaded,
	 * so the raycast never loads chunks. Only collider blocks stop the ray and fluids are ignored.
	 */
	public static boolean visible(ServerLevel s, Vec3 from, Vec3 to, Entity e) {
		if (from.distanceToSqr(to) > 1024 || !s.getWorldBorder().isWithinBounds(BlockPos.containing(to))) {
			return false;
		}
		// The shift by 4 turns block coordinates into chunk coordinates; for example, x from -3 to
		// 20 spans chunks -1 to 1.
		for (int cx = (int) Math.floor(Math.min(from.x, to.x)) >> 4; cx <= (int) Math.floor(Math.max(from.x, to.x)) >> 4; cx++) {
			for (int cz = (int) Math.floor(Math.min(from.z, to.z)) >> 4; cz <= (int) Math.floor(Math.max(from.z, to.z)) >> 4; cz++) {
				if (s.getChunkSource().getChunkNow(cx, cz) == null) {
					return false;
				}
			}
		}
		return s.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e))
			.getType() == HitResult.Type.MISS;
	}

	/**
	 * Returns the closest player strictly inside the radius who is alive, attackable, not in
	 * creative or spectator mode, and visible, or null. Since d shrinks to each accepted distance,
	 * each later player must be closer to replace the best.
	 */
	private static Player nearby(Mob m, ServerLevel s, double radius) {
		Player best = null;
		double d = radius * radius;
		for (Player p : s.players()) {
			double nd = m.distanceToSqr(p);
			if (nd < d && !p.isCreative() && !p.isSpectator() && p.isAlive() && m.canAttack(p) && visible(s, m, p)) {
				best = p;
				d = nd;
			}
		}
		return best;
	}

	/**
	 * A player within 4 blocks is first warned with a stare sound and a 40-tick countdown, and the
	 * enderman targets them only if they stay the nearest player until it runs out. A different
	 * player restarts the warning. Having no player clears it, and so does already having a
	 * target.
	 */
	private static void proximity(Mob m, ServerLevel s, VariantState st) {
		if (m.getTarget() != null) {
			st.warning = 0;
			st.committed = null;
			return;
		}
		Player p = nearby(m, s, 4);
		if (p == null) {
			st.warning = 0;
			st.committed = null;
			return;
		}
		if (st.committed != p) {
			st.committed = p;
			st.warning = 40;
			m.playSound(SoundEvents.ENDERMAN_STARE, .8F, .8F);
			return;
		}
		// The decrement comes before the compare, so a warning of 40 fires on the 40th following
		// tick.
		if (--st.warning <= 0) {
			m.setTarget(p);
			st.committed = null;
			st.warning = 0;
		}
	}

	/**
	 * Phase 0 looks for a ceiling, phase 1 clings to it, phase 2 is the drop warning and phase 3
	 * is the ground chase.
	 */
	private static void ceiling(Mob m, ServerLevel s, VariantState st) {
		if (st.phase == 0) {
			if (m.tickCount % 20 != 0) {
				return;
			}
			// Scans up to 5 blocks up. An unloaded block ends this poll with phase still 0, so it
			// retries in 20 ticks. The first solid-render block ends the scan, whether or not the
			// silverfish fits beneath it.
			for (int i = 1; i <= 5; i++) {
				BlockPos c = m.blockPosition().above(i);
				if (!s.hasChunkAt(c)) {
					return;
				}
				if (s.getBlockState(c).isSolidRender()) {
					Vec3 target = Vec3.atBottomCenterOf(c.below());
					if (s.noCollision(m, m.getBoundingBox().move(target.subtract(m.position())))) {
						m.setPos(target);
						m.setNoGravity(true);
						st.home = c.below();
						st.phase = 1;
					}
					break;
				}
			}
			// Having no ceiling within 5 blocks, or no room below it, sends the silverfish
			// straight to the chase.
			if (st.phase == 0) {
				st.phase = 3;
				m.setNoGravity(false);
			}
		}
		if (st.phase == 1) {
			// Gravity is off, so zeroing motion every tick pins the silverfish to the ceiling.
			m.setDeltaMovement(Vec3.ZERO);
			Player p = nearby(m, s, 5);
			// Only a player below the silverfish triggers the drop, which comes 20 ticks later.
			if (p != null && p.getY() < m.getY()) {
				st.committed = p;
				st.warning = 20;
				st.phase = 2;
				m.playSound(SoundEvents.SILVERFISH_AMBIENT, 1, .7F);
			}
		} else if (st.phase == 2 && --st.warning <= 0) {
			m.setNoGravity(false);
			st.phase = 3;
		} else if (st.phase == 3) {
			Player p = nearby(m, s, 8);
			// Pathing and attacks run only on every 10th tick, and the 30-tick cooldown further
			// limits hits.
			if (p != null && m.tickCount % 10 == 0) {
				LoadedMobNavigation.move(m, p.blockPosition(), 1);
				if (m.isWithinMeleeAttackRange(p) && st.cooldown == 0) {
					m.doHurtTarget(s, p);
					st.cooldown = 30;
				}
			}
		}
	}

	/**
	 * The cave phantom flies by setting velocity directly with gravity off. In darkness (light
	 * below 8) it heads for a nearby player, capped at 3 blocks above home, or else for home's
	 * centre. In light of 8 or more, it probes eight points 4 blocks away at 45-degree steps and
	 * takes the visible one with the lowest light, staying put if none is darker.
	 */
	private static void caveFlight(Mob m, ServerLevel s, VariantState st) {
		Player p = nearby(m, s, 12);
		boolean sunlit = s.getMaxLocalRawBrightness(m.blockPosition()) >= 8;
		m.setNoGravity(true);
		Vec3 target = Vec3.atCenterOf(st.home);
		if (p != null && !sunlit) {
			target = new Vec3(p.getX(), Math.min(p.getY() + 1.5, st.home.getY() + 3), p.getZ());
		} else if (sunlit) {
			int best = s.getMaxLocalRawBrightness(m.blockPosition());
			for (int i = 0; i < 8; i++) {
				double a = i * Math.PI / 4;
				Vec3 q = m.position().add(Math.cos(a) * 4, 0, Math.sin(a) * 4);
				if (visible(s, m.position(), q, m)) {
					int b = s.getMaxLocalRawBrightness(BlockPos.containing(q));
					if (b < best) {
						best = b;
						target = q;
					}
				}
			}
		}
		Vec3 d = target.subtract(m.position());
		// Within about 0.77 blocks (0.6 squared) of the target, or without a clear line to it, the
		// phantom hovers instead of pushing into walls.
		if (d.lengthSqr() < 0.6 || !visible(s, m.position(), target, m)) {
			m.setDeltaMovement(Vec3.ZERO);
		} else {
			// Fleeing light (0.25 per tick) is faster than hunting (0.15).
			m.setDeltaMovement(d.normalize().scale(sunlit ? .25 : .15));
		}
		if (p != null && !sunlit && m.isWithinMeleeAttackRange(p) && st.cooldown == 0) {
			m.doHurtTarget(s, p);
			st.cooldown = 40;
		}
	}

	/**
	 * Phase 0 guards the territory, phase 1 winds up for 30 ticks, and phase 2 charges in a fixed
	 * horizontal direction for up to 16 ticks. A charge ends on a wall hit, on timeout or after
	 * one hit on the committed player, and every ending sets a 60-tick cooldown.
	 */
	private static void territorialCharge(Mob m, ServerLevel s, VariantState st) {
		if (st.phase == 2) {
			if (m.horizontalCollision || --st.warning <= 0) {
				st.phase = 0;
				st.cooldown = 60;
				m.setDeltaMovement(0, m.getDeltaMovement().y, 0);
				m.playSound(SoundEvents.RAVAGER_STUNNED, 1, 1);
				return;
			}
			// Vertical velocity is kept so the ravager still falls mid-charge.
			m.setDeltaMovement(st.direction.scale(.55).add(0, m.getDeltaMovement().y, 0));
			if (st.committed != null && st.committed.isAlive() && visible(s, m, st.committed) && m.isWithinMeleeAttackRange(st.committed)) {
				m.doHurtTarget(s, st.committed);
				st.phase = 0;
				st.cooldown = 60;
				m.setDeltaMovement(0, m.getDeltaMovement().y, 0);
			}
			return;
		}
		if (st.phase == 1) {
			m.getNavigation().stop();
			m.setDeltaMovement(0, m.getDeltaMovement().y, 0);
			if (--st.warning <= 0) {
				st.phase = 2;
				st.warning = 16;
			}
			return;
		}
		if (st.cooldown > 0) {
			return;
		}
		Player p = nearby(m, s, 8);
		// Only players whose block is within 12 blocks (144 squared) of home provoke a charge.
		// Otherwise, if the ravager is more than 4 blocks from home, it walks back every 20 ticks.
		if (p != null && p.blockPosition().distSqr(st.home) < 144) {
			st.committed = p;
			// The direction is flattened and fixed here, so a player who steps aside is not
			// tracked.
			st.direction = p.position().subtract(m.position()).multiply(1, 0, 1).normalize();
			st.phase = 1;
			st.warning = 30;
			m.playSound(SoundEvents.RAVAGER_ROAR, 1, .8F);
		} else if (m.blockPosition().distSqr(st.home) > 16 && m.tickCount % 20 == 0) {
			LoadedMobNavigation.move(m, st.home, .7);
		}
	}

	/**
	 * The custodian vex is kept unarmed and non-hostile on every tick and floats toward a point 1
	 * block along x and 1.5 up from its owner; with no living owner it stops moving. Off cooldown,
	 * it checks up to 24 projectiles near the owner. It skips the owner's own, its own and nearly
	 * still ones, and reacts to the first one that is a threat and has a clear path to the owner's
	 * eyes.
	 */
	private static void protectInvoker(Vex v, ServerLevel s, VariantState st) {
		v.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
		v.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		v.setTarget(null);
		v.setIsCharging(false);
		LivingEntity owner = v.getOwner();
		if (owner == null || !owner.isAlive()) {
			v.setDeltaMovement(Vec3.ZERO);
			return;
		}
		Vec3 spot = owner.position().add(1, 1.5, 0);
		v.setDeltaMovement(spot.subtract(v.position()).normalize().scale(.18));
		if (st.cooldown > 0) {
			return;
		}
		int checked = 0;
		for (Projectile pr : s.getEntitiesOfClass(Projectile.class, owner.getBoundingBox().inflate(8))) {
			if (++checked > 24) {
				break;
			}
			if (pr.getOwner() == owner || pr.getOwner() == v || pr.getDeltaMovement().lengthSqr() < .01) {
				continue;
			}
			Vec3 towardOwner = owner.getEyePosition().subtract(pr.position());
			if (!CreatureRules.projectileThreat(
				towardOwner.normalize().dot(pr.getDeltaMovement().normalize()),
				towardOwner.lengthSqr()) || !visible(s, pr.position(), owner.getEyePosition(), v)) {
				continue;
			}
			Vec3 next = pr.position().add(pr.getDeltaMovement());
			// If the projectile's next-tick position is within 1.5 blocks (2.25 squared), the
			// projectile is removed and a 40-tick cooldown starts. Otherwise the vex darts toward
			// that position. Either way, only one projectile is handled per tick.
			if (v.position().distanceToSqr(next) < 2.25) {
				pr.discard();
				st.cooldown = 40;
				s.sendParticles(ParticleTypes.CRIT, v.getX(), v.getY(), v.getZ(), 5, .2, .2, .2, 0);
			} else {
				v.setDeltaMovement(next.subtract(v.position()).normalize().scale(.5));
			}
			break;
		}
	}

	/**
	 * Beyond 12 blocks from home, the guardian only swims back. In range and off cooldown, it
	 * warns a player within 8 blocks who is in water for 30 ticks, then pushes them horizontally
	 * away by 0.6 if still visible. The 80-tick cooldown applies even when sight was lost.
	 */
	private static void abyssalPush(Mob m, ServerLevel s, VariantState st) {
		if (m.blockPosition().distSqr(st.home) > 144) {
			if (m.tickCount % 20 == 0) {
				LoadedMobNavigation.move(m, st.home, .8);
			}
			st.warning = 0;
			return;
		}
		if (st.cooldown > 0) {
			return;
		}
		Player p = nearby(m, s, 8);
		if (p == null || !p.isInWater()) {
			st.warning = 0;
			st.committed = null;
			return;
		}
		// A new player, or a warning of 0 after a reset, starts the countdown. It then ticks down
		// only on later ticks with the same player.
		if (st.committed != p || st.warning == 0) {
			st.committed = p;
			st.warning = 30;
			m.playSound(SoundEvents.GUARDIAN_ATTACK, .8F, .65F);
			return;
		}
		if (--st.warning == 0) {
			if (visible(s, m, p)) {
				Vec3 push = p.position().subtract(m.position()).multiply(1, 0, 1).normalize().scale(.6);
				p.push(push.x, 0, push.z);
				p.syncVelocity = true;
			}
			st.cooldown = 80;
			st.committed = null;
		}
	}

	/**
	 * Tries eight spots 3 blocks away at 45-degree steps and moves to the first that is loaded,
	 * inside the border, without fluid, on a sturdy top face, visible and collision-free. Returns
	 * true only when it moved, and after one move evaded stays set, so later calls return false.
	 */
	public static boolean chorusEvade(Mob m) {
		if (VariantState.kind(m) != VariantKind.CHORUS_ENDERMITE || !(m.level() instanceof ServerLevel s)) {
			return false;
		}
		VariantState st = VariantState.of(m);
		if (st.evaded) {
			return false;
		}
		for (int i = 0; i < 8; i++) {
			double a = i * Math.PI / 4;
			Vec3 to = m.position().add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
			BlockPos p = BlockPos.containing(to);
			if (!s.hasChunkAt(p) || !s.getWorldBorder().isWithinBounds(p) || !s.getFluidState(p).isEmpty()
				|| !s.getBlockState(p.below()).isFaceSturdy(s, p.below(), Direction.UP)
				|| !visible(s, m.position().add(0, .2, 0), to.add(0, .2, 0), m)
				|| !s.noCollision(m, m.getBoundingBox().move(to.subtract(m.position())))) {
				continue;
			}
			st.evaded = true;
			Vec3 start = m.position();
			m.setPos(to);
			// Nine end-rod particles trace the path, including both ends.
			for (int j = 0; j <= 8; j++) {
				Vec3 mark = start.lerp(to, j / 8.0);
				s.sendParticles(ParticleTypes.END_ROD, mark.x, mark.y + .1, mark.z, 1, 0, 0, 0, 0);
			}
			m.playSound(SoundEvents.ENDERMAN_TELEPORT, .4F, 1.5F);
			return true;
		}
		return false;
	}
}
