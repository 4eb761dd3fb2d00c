/*
 * Lets a spider leap onto the ledge its target stands on. canUse validates the jump and stores the
 * landing point and horizontal direction. tick then runs three phases counted by ticks: a 16-tick
 * aim, a leap of up to 18 ticks, and a 20-tick recovery. The goal ends when recovery runs out, and
 * stop starts a 100-tick cooldown held in rest.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.CombatSignals;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.phys.Vec3;

/** Spider combat: aim, then leap onto the ledge the target stands on. */
public final class SpiderRidgeApproach extends Goal {
	private final Spider mob;
	private Vec3 landing;
	private Vec3 direction;
	private LivingEntity target;
	private int phase;
	private int ticks;
	/**
	 * Game time before which canUse refuses; set by stop.
	 */
	private long rest;

	public SpiderRidgeApproach(Spider spider) {
		mob = spider;
		setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public boolean canUse() {
		if (!(mob.level() instanceof ServerLevel level) || level.getGameTime() < rest || !mob.onGround() || mob.isPassenger() || mob.isNoAi()) {
			return false;
		}
		target = mob.getTarget();
		if (target == null || !target.isAlive() || !mob.canAttack(target) || mob.isAlliedTo(target) || !mob.hasLineOfSight(target)) {
			return false;
		}
		var height = target.getY() - mob.getY();
		var distance = mob.distanceToSqr(target);
		// The target must stand 0.6 to 2.5 blocks higher and be 1.5 to 4 blocks away (squared 2.25
		// to 16).
		if (height < .6 || height > 2.5 || distance < 2.25 || distance > 16) {
			return false;
		}
		var cell = target.blockPosition();
		if (!level.hasChunksAt(cell, cell.below()) || !level.getBlockState(cell.below()).isSolid()) {
			return false;
		}
		landing = Vec3.atBottomCenterOf(cell);
		// The spider's bounding box, shifted to the landing point, must hit nothing there, so it
		// only jumps where it fits.
		var path = mob.getBoundingBox().move(landing.subtract(mob.position()));
		if (!level.noCollision(mob, path) || !CreatureAccess.allows(level, cell, mob.getUUID())) {
			return false;
		}
		direction = landing.subtract(mob.position()).multiply(1, 0, 1).normalize();
		return true;
	}

	@Override
	public boolean canContinueToUse() {
		return phase > 0 && ticks > 0 && mob.isAlive() && target != null && target.isAlive();
	}

	@Override
	public void start() {
		phase = 1;
		ticks = 16;
		mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		var level = (ServerLevel) mob.level();
		mob.getNavigation().stop();
		if (phase == 1) {
			LivingWorldPose.begin(mob, (byte) 1, level.getGameTime() + 2);
			mob.getLookControl().setLookAt(landing.x, landing.y + .5, landing.z);
			if (!mob.hasLineOfSight(target)) {
				stop();
				return;
			}
			// ticks is decremented after this check, so the aim line is drawn at ticks 16 and 8.
			if (ticks % 8 == 0) {
				CombatSignals.line(level, mob.position().add(0, .2, 0), landing, ParticleTypes.CRIT);
			}
			if (--ticks == 0) {
				phase = 2;
				ticks = 18;
				mob.setDeltaMovement(direction.scale(.3).add(0, .65, 0));
			}
			return;
		}
		LivingWorldPose.begin(mob, phase == 3 ? (byte) 2 : (byte) 4, level.getGameTime() + 2);
		// Landing only counts once ticks drops below 14, from the fifth airborne tick, so ground
		// contact at takeoff doesn't end the leap. Horizontal motion is then cancelled for
		// recovery.
		if (phase == 2 && (--ticks <= 0 || ticks < 14 && mob.onGround())) {
			phase = 3;
			ticks = 20;
			mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
		} else if (phase == 3) {
			ticks--;
		}
	}

	@Override
	public void stop() {
		phase = 0;
		ticks = 0;
		rest = mob.level().getGameTime() + 100L;
		mob.getNavigation().stop();
		LivingWorldPose.clear(mob);
		target = null;
	}
}
