/*
 * Drives a shulker through a shoot cycle kept in its shared LivingWorldState combat record. Phase
 * 0 waits, phase 1 opens the shell and winds up, and phase 3 closes and recovers. Because the
 * record is shared, paired shulkers of the opposite kind read each other's phase so they never
 * wind up together. interrupt lets outside code cut a wind-up short. Anchor shulkers tag their
 * bullets for ShulkerAnchors, and stop resets the record and closes the shell.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.VariantKind;
import dev.braritec.rpg.creature.VariantState;
import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.mobai.life.mixin.ShulkerPeekAccess;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.projectile.ShulkerBullet;

/** Gives nearby paired defenders a shared rhythm: open, deliver, then close. */
public final class ShulkerPressureGoal extends Goal {
	private final Shulker mob;
	private final AdventureCombatGoal.State state;

	public ShulkerPressureGoal(Shulker mob) {
		this.mob = mob;
		this.state = LivingWorldState.of(mob).combat;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		var target = mob.getTarget();
		// Needs a live, attackable, non-allied target within 20 blocks (squared distance under
		// 400) and in sight. canContinueToUse repeats this test, so losing sight ends the goal.
		return target != null && target.isAlive() && mob.canAttack(target) && !mob.isAlliedTo(target) && mob.distanceToSqr(target) < 400 && mob.hasLineOfSight(target);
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
	public void stop() {
		state.phase = 0;
		state.ticks = 0;
		state.victim = null;
		((ShulkerPeekAccess) mob).forest$peek(0);
		LivingWorldPose.clear(mob);
	}

	@Override
	public void tick() {
		var level = (ServerLevel) mob.level();
		var target = mob.getTarget();
		if (target == null) {
			return;
		}
		mob.getLookControl().setLookAt(target, 30, 30);
		var anchor = VariantState.kind(mob) == VariantKind.ANCHOR_SHULKER;
		// Phase 3: recovering after a shot
		if (state.phase == 3) {
			LivingWorldPose.begin(mob, (byte) 2, level.getGameTime() + 2);
			if (--state.ticks <= 0) {
				state.phase = 0;
			}
			return;
		}
		// Phase 1: opened and winding up
		if (state.phase == 1) {
			LivingWorldPose.begin(mob, (byte) 1, level.getGameTime() + 2);
			if (mob.tickCount % 5 == 0) {
				level.sendParticles(anchor ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD, mob.getX(), mob.getY() + .7, mob.getZ(), 3, .25, .15, .25, 0);
			}
			if (--state.ticks <= 0) {
				// Fires only at the entity recorded when the wind-up began; a swapped or hidden
				// target still leads to recovery, just without a bullet.
				if (target.getUUID().equals(state.victim) && Variants.visible(level, mob, target)) {
					var shot = new ShulkerBullet(level, mob, target, mob.getAttachFace().getAxis());
					if (anchor) {
						shot.addTag(ShulkerAnchors.DELIVERY);
					}
					level.addFreshEntity(shot);
					mob.playSound(SoundEvents.SHULKER_SHOOT, 1, 1);
				}
				state.phase = 3;
				state.ticks = 60;
				((ShulkerPeekAccess) mob).forest$peek(0);
			}
			return;
		}
		// Opening is only considered on every tenth tick.
		if (mob.tickCount % 10 != 0) {
			return;
		}
		// Allies are other shulkers within 12 blocks that share this target, are in sight, and are
		// of the opposite kind (anchor versus plain); same-kind neighbours don't pair.
		var allies = level.getEntitiesOfClass(Shulker.class, mob.getBoundingBox().inflate(12), other -> other != mob && other.getTarget() == target && mob.hasLineOfSight(other) && (VariantState.kind(other) == VariantKind.ANCHOR_SHULKER) != anchor).stream().limit(2).toList();
		var paired = !allies.isEmpty();
		// Cadence splits a 120-tick cycle. At game time 1330 it is 10, so a paired anchor waits
		// (under 60) while a paired plain shulker may open; unpaired shulkers ignore cadence.
		var cadence = Math.floorMod(level.getGameTime(), 120);
		// Paired shulkers alternate halves of the cadence and never wind up together
		if (paired && (allies.stream().anyMatch(other -> LivingWorldState.of(other).combat.phase == 1) || (anchor ? cadence < 60 : cadence >= 60))) {
			return;
		}
		state.phase = 1;
		state.ticks = anchor ? 28 : 22;
		state.victim = target.getUUID();
		((ShulkerPeekAccess) mob).forest$peek(100);
		mob.playSound(SoundEvents.SHULKER_OPEN, .7F, anchor ? .8F : 1.1F);
	}

	/**
	 * Returns false unless a wind-up is in progress. Otherwise it skips the shot and enters a
	 * shorter 40-tick recovery with the victim cleared.
	 */
	public static boolean interrupt(Shulker mob) {
		var state = LivingWorldState.of(mob).combat;
		if (state.phase != 1) {
			return false;
		}
		state.phase = 3;
		state.ticks = 40;
		state.victim = null;
		((ShulkerPeekAccess) mob).forest$peek(0);
		return true;
	}
}
