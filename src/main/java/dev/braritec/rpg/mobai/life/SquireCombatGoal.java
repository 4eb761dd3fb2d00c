/*
 * Runs a squire pillager's melee cycle, storing the phase as the pose byte on its
 * SquireState.Carrier. The cycle is: guard with a raised shield while in reach, commit to a
 * target, wind up, strike, then recover. phaseTicks counts time within a phase and is reset by
 * enter, while pathTicks throttles repathing. disabledUntil blocks guarding and striking until
 * that game time, and stop pushes it at least 20 ticks ahead.
 */
package dev.braritec.rpg.mobai.life;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.item.Items;

/** Guard, wind-up and recovery cycle for Squire pillagers. */
public final class SquireCombatGoal extends Goal {
	private final Pillager mob;
	private final SquireState.Carrier role;
	/**
	 * Target fixed when the wind-up starts; the strike is skipped if the current target differs.
	 */
	private LivingEntity committedTarget;
	private int phaseTicks;
	private int pathTicks;

	public SquireCombatGoal(Pillager mob) {
		this.mob = mob;
		this.role = (SquireState.Carrier) mob;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		var target = mob.getTarget();
		// Squared range 1024 means within 32 blocks.
		return role.forest$isSquire() && target != null && target.isAlive() && mob.canAttack(target) && !mob.isAlliedTo(target) && mob.distanceToSqr(target) <= 1024;
	}

	@Override
	public boolean canContinueToUse() {
		return canUse();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void start() {
		phaseTicks = 0;
		pathTicks = 0;
		committedTarget = null;
		role.forest$squirePose(SquireRules.IDLE);
		mob.setAggressive(true);
	}

	@Override
	public void stop() {
		mob.stopUsingItem();
		mob.getNavigation().stop();
		mob.setAggressive(false);
		role.forest$squireState().disabledUntil = Math.max(role.forest$squireState().disabledUntil, mob.level().getGameTime() + 20);
		role.forest$squirePose(SquireRules.IDLE);
		committedTarget = null;
	}

	@Override
	public void tick() {
		var target = mob.getTarget();
		if (target == null) {
			return;
		}
		var visible = mob.getSensing().hasLineOfSight(target);
		var close = mob.isWithinMeleeAttackRange(target);
		var phase = role.forest$squirePose();
		// Head tracking pauses during wind-up, so the frontal check uses the facing held when the
		// attack was committed.
		if (phase != SquireRules.WINDUP) {
			mob.getLookControl().setLookAt(target, 12, 12);
		}
		if (phase == SquireRules.WINDUP) {
			mob.getNavigation().stop();
			if (++phaseTicks >= SquireRules.WINDUP_TICKS) {
				if (target == committedTarget && visible && close && frontalTarget(target)) {
					mob.swingForAttack(InteractionHand.MAIN_HAND);
					mob.doHurtTarget((ServerLevel) mob.level(), target);
				}
				enter(SquireRules.RECOVERY);
			}
			return;
		}
		if (phase == SquireRules.RECOVERY) {
			mob.stopUsingItem();
			if (++phaseTicks >= SquireRules.RECOVERY_TICKS) {
				enter(SquireRules.IDLE);
			}
			return;
		}
		// While disabled the shield stays lowered and the pose idle, even in reach; movement below
		// still runs.
		var disabled = mob.level().getGameTime() < role.forest$squireState().disabledUntil;
		if (disabled) {
			mob.stopUsingItem();
			role.forest$squirePose(SquireRules.IDLE);
			phaseTicks = 0;
		} else if (visible && mob.getOffhandItem().is(Items.SHIELD)) {
			if (!mob.isUsingItem()) {
				mob.startUsingItem(InteractionHand.OFF_HAND);
			}
			if (phase != SquireRules.GUARD) {
				enter(SquireRules.GUARD);
			}
		} else {
			mob.stopUsingItem();
			role.forest$squirePose(SquireRules.IDLE);
		}
		if (visible && close) {
			mob.getNavigation().stop();
			// Guard time builds only while the target is visible and in melee reach; 24 ticks of
			// it commit to a wind-up.
			if (!disabled && ++phaseTicks >= SquireRules.GUARD_TICKS) {
				committedTarget = target;
				mob.stopUsingItem();
				enter(SquireRules.WINDUP);
				mob.playSound(SoundEvents.PILLAGER_AMBIENT, .6F, .85F);
			}
		} else {
			phaseTicks = 0;
			// Repaths at most every 10 ticks, slower while disabled; losing sight stops movement
			// instead.
			if (visible && --pathTicks <= 0) {
				pathTicks = 10;
				LoadedMobNavigation.move(mob, target.blockPosition(), disabled ? .7 : .8);
			} else if (!visible) {
				mob.getNavigation().stop();
			}
		}
	}

	private boolean frontalTarget(LivingEntity target) {
		var direction = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
		// Dots the horizontal direction to the target with the head-yaw view vector; above .5
		// means within about 60 degrees of straight ahead. A target directly above or below gives
		// a zero direction, which frontal rejects.
		return SquireRules.frontal(direction.dot(Pillager.calculateViewVector(0, mob.getYHeadRot())));
	}

	private void enter(byte phase) {
		role.forest$squirePose(phase);
		phaseTicks = 0;
	}
}
