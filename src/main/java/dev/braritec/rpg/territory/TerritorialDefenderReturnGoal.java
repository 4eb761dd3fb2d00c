/*
 * AI goal that moves a defender to the point its current order implies, or holds it still under
 * WAIT. canUse and canContinueToUse re-read the order and stuck state from
 * TerritorialDefenderService on every call, so a changed order or a stuck defender ends the goal.
 * While running, tick re-resolves the destination and repaths at most every 20 game ticks,
 * reporting each route attempt back to the service.
 */
package dev.braritec.rpg.territory;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

final class TerritorialDefenderReturnGoal extends Goal {
	private static final double DEFAULT_SPEED = 1.05;
	/**
	 * These are squared distances. The goal starts only beyond 4 blocks and keeps running until
	 * within 1.5 blocks, so the defender does not start and stop over and over at one edge.
	 */
	private static final double START_DISTANCE_SQUARED = 16.0;
	private static final double STOP_DISTANCE_SQUARED = 2.25;

	private final PathfinderMob defender;
	private Vec3 destination;
	private TerritorialDefenderOrder activeOrder;
	private long nextRepathGameTime;

	TerritorialDefenderReturnGoal(PathfinderMob defender) {
		this.defender = defender;
		setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		activeOrder = TerritorialDefenderService.orderFor(defender);
		if (TerritorialDefenderService.stuck(defender)) return false;
		destination = destination(activeOrder);
		// WAIT starts whenever the defender is not stuck, skipping the target and distance checks
		// below.
		if (activeOrder == TerritorialDefenderOrder.WAIT) return true;
		return destination != null
			&& defender.getTarget() == null
			&& defender.distanceToSqr(destination) > startDistance(activeOrder);
	}

	@Override
	public boolean canContinueToUse() {
		if (TerritorialDefenderService.stuck(defender)
			|| TerritorialDefenderService.orderFor(defender) != activeOrder) {
			return false;
		}
		if (activeOrder == TerritorialDefenderOrder.WAIT) {
			return defender.getTarget() == null;
		}
		// The 1.5 block stop radius applies to every moving order, including FOLLOW, whose start
		// radius is larger.
		destination = destination(activeOrder);
		return destination != null
			&& defender.getTarget() == null
			&& defender.distanceToSqr(destination) > STOP_DISTANCE_SQUARED;
	}

	@Override
	public void start() {
		if (activeOrder == TerritorialDefenderOrder.WAIT) {
			defender.getNavigation().stop();
		} else {
			moveHome();
		}
	}

	@Override
	public void tick() {
		if (activeOrder == TerritorialDefenderOrder.WAIT) {
			defender.getNavigation().stop();
			return;
		}
		if (defender.level() instanceof ServerLevel level
			&& level.getGameTime() >= nextRepathGameTime) {
			destination = destination(activeOrder);
			moveHome();
		}
	}

	@Override
	public void stop() {
		destination = null;
		activeOrder = null;
		nextRepathGameTime = 0L;
	}

	private void moveHome() {
		if (destination == null || !(defender.level() instanceof ServerLevel level)) {
			return;
		}
		boolean accepted = defender.getNavigation().moveTo(
			destination.x, destination.y, destination.z, DEFAULT_SPEED);
		TerritorialDefenderService.reportRouteAttempt(defender, accepted);
		nextRepathGameTime = level.getGameTime() + 20L;
	}

	/**
	 * FOLLOW starts beyond 36 squared, which is 6 blocks, instead of 16.
	 */
	private double startDistance(TerritorialDefenderOrder order) {
		return order == TerritorialDefenderOrder.FOLLOW
			? START_DISTANCE_SQUARED * 2.25
			: START_DISTANCE_SQUARED;
	}

	private Vec3 destination(TerritorialDefenderOrder order) {
		if (!(defender.level() instanceof ServerLevel level)) return null;
		if (order == TerritorialDefenderOrder.FOLLOW) {
			ServerPlayer controller = TerritorialDefenderService.controllerFor(defender);
			return controller == null ? null : controller.position();
		}
		if (order == TerritorialDefenderOrder.WAIT) {
			return defender.position();
		}
		// Claim-protecting orders need an active post, while RETREAT_HOME and WANDER_HOME accept
		// any loaded post.
		TerritorialGuardPost post = order.protectsClaim()
			? TerritorialDefenderService.activePostFor(defender)
			: TerritorialDefenderService.loadedPostFor(defender);
		if (post == null) return null;
		if (order == TerritorialDefenderOrder.DEFEND_CLAIM
			|| order == TerritorialDefenderOrder.RETREAT_HOME) {
			return Vec3.atCenterOf(post.position());
		}
		BeaconClaim claim = BeaconClaimService.activeClaim(level, post.position());
		if (claim == null) return null;
		// The phase advances every 100 game ticks and is offset by the defender's UUID hash;
		// floorMod keeps it in 0 to 3 even for negative hashes. For example, game time 250 gives
		// 2, and a hash of 5 makes 7, so the phase is 3.
		int phase = Math.floorMod(
			(int) (level.getGameTime() / 100L) + defender.getUUID().hashCode(), 4);
		int radius = order == TerritorialDefenderOrder.WANDER_HOME ? 10 : 6;
		// Phase 0 is +x, 1 is +z, 2 is -x and 3 is -z, at 10 blocks for WANDER_HOME and 6 for
		// PATROL_POST.
		int dx = phase == 0 ? radius : phase == 2 ? -radius : 0;
		int dz = phase == 1 ? radius : phase == 3 ? -radius : 0;
		BlockPos patrol = post.position().offset(dx, 0, dz);
		// A patrol point outside the claim or not loaded falls back to the post centre.
		return claim.contains(BeaconClaimService.dimension(level), patrol)
			&& level.isLoaded(patrol)
			? Vec3.atCenterOf(patrol)
			: Vec3.atCenterOf(post.position());
	}
}
