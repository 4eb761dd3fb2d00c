/*
 * A movement goal for animals kept at a stable. One instance built with shelterOnly true and one
 * with false split the work, because canUse gives up whenever the animal's need for shelter does
 * not match the flag. canUse picks an intent (shelter, herd or graze) and a destination, start
 * plans a path and walks it, and arrive stops the animal. Shelter holds until shelter time ends,
 * while grazing and herding stay only briefly after arrival. Each step writes the current intent
 * into HusbandryData.activity, and stop resets it to "idle".
 */
package dev.braritec.rpg.industry.husbandry;

import dev.braritec.rpg.mobai.life.LivingWorldPose;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class HusbandryGoal extends Goal {
	private final Animal animal;
	private final boolean shelterOnly;
	private BlockPos destination;
	private long nextScan;
	private long finish;
	private String intent = "idle";
	private boolean arrived;
	public HusbandryGoal(Animal animal) {
		this(animal, false);
	}

	public HusbandryGoal(Animal animal, boolean shelterOnly) {
		this.animal = animal;
		this.shelterOnly = shelterOnly;
		// The first scan is staggered by entity id so a crowd does not scan on the same tick. For
		// example, id 7 gives 119 mod 100, which is 19 ticks.
		this.nextScan = animal.level().getGameTime() + Math.floorMod(animal.getId() * 17, 100);
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	/**
	 * Requires an adult that is idle, on the ground, not in danger, and last hurt by a mob more
	 * than 100 ticks ago.
	 */
	public static boolean free(Animal candidate) {
		return candidate.isAlive()
			&& !candidate.isNoAi()
			&& !candidate.isBaby()
			&& !candidate.isInLove()
			&& !candidate.isLeashed()
			&& !candidate.isPassenger()
			&& !candidate.isVehicle()
			&& candidate.onGround()
			&& !candidate.isInWater()
			&& !candidate.isInLava()
			&& !candidate.isOnFire()
			&& candidate.hurtTime == 0
			&& candidate.getTarget() == null
			&& (candidate.getLastHurtByMob() == null || candidate.tickCount - candidate.getLastHurtByMobTimestamp() > 100);
	}

	/**
	 * True only when no living monster within 8 blocks is in line of sight.
	 */
	private boolean safe() {
		return animal.level().getEntitiesOfClass(Monster.class, animal.getBoundingBox().inflate(8.0), monster ->
			monster.isAlive() && animal.getSensing().hasLineOfSight(monster)).isEmpty();
	}

	@Override
	public boolean canUse() {
		long time = animal.level().getGameTime();
		// The herd/graze instance waits for navigation to finish so it does not override other
		// movement. nextScan only moves on once these cheap checks pass, so a busy animal is
		// checked again on the next tick.
		if (time < nextScan || !free(animal) || !shelterOnly && !animal.getNavigation().isDone()) return false;
		nextScan = time + 100L;
		if (!StableEnvironment.valid(animal) || !safe()) return false;
		ServerLevel level = (ServerLevel) animal.level();
		BlockPos userHome = HusbandryData.of(animal).stable.pos();
		destination = null;
		// 144 is 12 squared, so being more than 12 blocks from the stable also calls for shelter.
		boolean shelter = StableEnvironment.shelterTime(level) || animal.blockPosition().distSqr(userHome) > 144.0;
		if (shelterOnly != shelter) return false;
		if (shelter) {
			intent = "shelter";
			// The animal searches the 3x3 cells one block above the stable, starting at a cell
			// picked by its id. For example, id 20 gives offset 2, and sequence 2 maps to the
			// offset (1, 1, -1).
			int offset = Math.floorMod(animal.getId(), 9);
			for (int index = 0; index < 9; index++) {
				int sequence = (offset + index) % 9;
				BlockPos candidate = userHome.offset(sequence % 3 - 1, 1, sequence / 3 - 1);
				if (StableEnvironment.permits(animal, candidate) && StableEnvironment.standing(level, candidate)) {
					destination = candidate;
					break;
				}
			}
		} else {
			// Herd mates share the type, stable and keeper, must be free themselves, and lie
			// within 12 blocks across and 3 up or down.
			List<Animal> herd = level.getEntitiesOfClass(Animal.class, animal.getBoundingBox().inflate(12.0, 3.0, 12.0), other ->
				other != animal
				&& other.getType() == animal.getType()
				&& free(other)
				&& Objects.equals(HusbandryData.of(other).stable, HusbandryData.of(animal).stable)
				&& Objects.equals(HusbandryData.of(other).keeper, HusbandryData.of(animal).keeper));
			// The animal looks for a leader only when no mate is within 5 blocks. The leader is
			// the nearest visible mate at least 6 blocks away.
			if (herd.stream().noneMatch(other -> animal.distanceToSqr(other) < 25.0)) {
				Animal leader = herd.stream()
					.filter(other -> animal.distanceToSqr(other) >= 36.0 && animal.getSensing().hasLineOfSight(other))
					.min(Comparator.comparingDouble(animal::distanceToSqr))
					.orElse(null);
				if (leader != null && StableEnvironment.pasture(animal, leader.blockPosition())) {
					intent = "herd";
					destination = leader.blockPosition();
				}
			}
			if (destination == null) {
				intent = "graze";
				BlockPos current = animal.blockPosition();
				if (StableEnvironment.pasture(animal, current)) destination = current;
				else {
					// Grazing spots lie on a 9x9 grid with spacing 2 around the stable, and the
					// starting spot rotates with the id and every 100 ticks. For example, id 1 at
					// time 250 gives start 15 and offset (4, 1, -6).
					int start = Math.floorMod(animal.getId() * 13 + (int)(time / 100L), 81);
					for (int index = 0; index < 81 && destination == null; index++) {
						int sequence = (start + index) % 81;
						BlockPos candidate = userHome.offset((sequence % 9 - 4) * 2, 1, (sequence / 9 - 4) * 2);
						if (StableEnvironment.pasture(animal, candidate)) destination = candidate;
					}
				}
			}
		}
		return destination != null && LoadedMobNavigation.loaded(animal, destination);
	}

	@Override
	public void start() {
		arrived = false;
		// This allows 160 ticks to walk there. Setting finish to 0 makes canContinueToUse fail at
		// once.
		finish = animal.level().getGameTime() + 160L;
		HusbandryData.of(animal).activity = intent;
		if (reached()) {
			arrive();
			return;
		}
		// A herd path may end one block short, since the leader stands on the target.
		Path path = animal.getNavigation().createPath(destination, intent.equals("herd") ? 1 : 0);
		if (path == null || !path.canReach()) {
			finish = 0L;
			return;
		}
		// The walk is aborted if any node of the path lies where the animal is not permitted.
		for (int index = 0; index < path.getNodeCount(); index++)
			if (!StableEnvironment.permits(animal, path.getNodePos(index))) {
				finish = 0L;
				return;
			}
		if (!animal.getNavigation().moveTo(path, 0.85)) finish = 0L;
	}

	private void arrive() {
		animal.getNavigation().stop();
		arrived = true;
		// A sheltered animal stays with no time limit, until a condition in canContinueToUse
		// fails, such as shelter time ending. Grazers and herders stay 40 ticks.
		finish = shelterOnly ? Long.MAX_VALUE : animal.level().getGameTime() + 40L;
		if (shelterOnly) LivingWorldPose.begin(animal, (byte) 2, finish);
	}

	private boolean reached() {
		return destination != null
			&& animal.position().distanceToSqr(Vec3.atBottomCenterOf(destination)) < (intent.equals("herd") ? 4.0 : 1.0)
			&& (!shelterOnly || !animal.level().canSeeSky(animal.blockPosition()));
	}

	@Override
	public void tick() {
		if (!arrived && reached()) arrive();
		if (arrived && intent.equals("graze")) animal.getLookControl().setLookAt(animal.getX(), animal.getY() - 0.5, animal.getZ() + 0.3, 15.0F, 25.0F);
	}

	@Override
	public boolean canContinueToUse() {
		// Arrival is checked here too, but only while the walking budget lasts.
		if (!arrived && finish > animal.level().getGameTime() && reached()) arrive();
		return free(animal)
			&& animal.level().getGameTime() < finish
			&& destination != null
			&& (!shelterOnly || !arrived || StableEnvironment.shelterTime((ServerLevel) animal.level()))
			&& StableEnvironment.permits(animal, destination)
			&& (animal.tickCount % 20 != 0 || safe() && StableEnvironment.valid(animal))
			&& (arrived || !animal.getNavigation().isDone());
	}

	@Override
	public void stop() {
		animal.getNavigation().stop();
		// Only the shelter intent starts the pose, so only it clears it.
		if (intent.equals("shelter")) LivingWorldPose.clear(animal);
		HusbandryData.of(animal).activity = "idle";
		// The cooldown is 100 ticks plus 0 to 99 more, spread by id.
		nextScan = animal.level().getGameTime() + 100L + Math.floorMod(animal.getId() * 11, 100);
		destination = null;
	}
}
