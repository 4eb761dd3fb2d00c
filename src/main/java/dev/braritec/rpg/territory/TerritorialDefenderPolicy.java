/*
 * Pure decision rules for territorial defenders. Callers read world state into plain booleans and
 * values, and these methods combine them, so no entity or level is needed to evaluate a rule.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.companion.CompanionMode;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class TerritorialDefenderPolicy {
	public static final int DEFAULT_MAX_ACTIVE_DEFENDERS = 8;
	public static final double DEFAULT_TARGET_RANGE = 24.0;

	private TerritorialDefenderPolicy() {
	}

	static boolean eligibleCompanion(
		CompanionMode mode,
		boolean tame,
		boolean baby,
		boolean noAi,
		boolean sitting,
		boolean mounted,
		boolean ownerAuthorized
	) {
		return mode == CompanionMode.DEFENDER
			&& tame
			&& !baby
			&& !noAi
			&& !sitting
			&& !mounted
			&& ownerAuthorized;
	}

	static boolean validPlayerTarget(
		boolean activeSiegeAttacker,
		boolean authorized,
		boolean allied,
		boolean alive,
		boolean creative,
		boolean spectator,
		boolean insideClaim
	) {
		return activeSiegeAttacker
			&& !authorized
			&& !allied
			&& alive
			&& !creative
			&& !spectator
			&& insideClaim;
	}

	static boolean eligibleIronGolem(
		boolean playerCreated, boolean noAi, boolean mounted, boolean insideActiveClaim) {
		return playerCreated && !noAi && !mounted && insideActiveClaim;
	}

	/**
	 * Null data or a null owner makes the order ineligible rather than raising an error. The order
	 * must be controlled by the claim owner and must be DEFEND_CLAIM or PATROL_POST.
	 */
	static boolean eligibleOrder(
		TerritorialDefenderOrderData data, UUID claimOwner) {
		return data != null
			&& claimOwner != null
			&& data.controllerId().equals(claimOwner)
			&& data.order().protectsClaim();
	}

	static boolean validHostileTarget(
		boolean permanentHostile, boolean allied, boolean alive, boolean insideClaim) {
		return permanentHostile && !allied && alive && insideClaim;
	}

	/**
	 * Deduplicates, sorts by UUID natural order and keeps at most eight, so the same set always
	 * gives the same budget whatever the input order. For example, ten entries with one duplicate
	 * give nine distinct ones, and the lowest eight are kept.
	 */
	static List<UUID> selectBudget(List<UUID> candidates) {
		return candidates.stream()
			.distinct()
			.sorted(Comparator.<UUID>naturalOrder())
			.limit(DEFAULT_MAX_ACTIVE_DEFENDERS)
			.toList();
	}

	/**
	 * A non-finite distance never triggers a return, and a defender exactly at the threshold stays
	 * put.
	 */
	static boolean shouldReturnToPost(
		boolean idle, double distanceSquared, double thresholdSquared) {
		return idle
			&& Double.isFinite(distanceSquared)
			&& distanceSquared > thresholdSquared;
	}

	static boolean canManageGuardPost(
		boolean claimOwner,
		boolean crouching,
		boolean emptyMainHand,
		boolean eligibleDefender,
		boolean insideActiveClaim
	) {
		return claimOwner
			&& crouching
			&& emptyMainHand
			&& eligibleDefender
			&& insideActiveClaim;
	}
}
