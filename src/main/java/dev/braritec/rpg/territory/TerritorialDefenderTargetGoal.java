/*
 * Picks a hostile target for a mob guarding a beacon claim. At most once every 20 game ticks it
 * scans a 24-block box around the defender and keeps only candidates that pass validTarget for the
 * defender's active claim. Among those it prefers siege attackers, then the nearest, then the
 * lowest UUID string. start hands the winner to the mob's own target. canContinueToUse rechecks
 * the same rules against the current claim and attacker set, and stop clears the mob's target only
 * if it still points at the chosen entity.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.companion.CompanionAttachments;
import dev.braritec.rpg.companion.CompanionData;
import dev.braritec.rpg.neutral.NeutralMobTypes;
import dev.braritec.rpg.team.RpgTeamState;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;

final class TerritorialDefenderTargetGoal extends Goal {
	private final PathfinderMob defender;
	private LivingEntity territorialTarget;
	private long nextScanGameTime;

	TerritorialDefenderTargetGoal(PathfinderMob defender) {
		this.defender = defender;
		setFlags(EnumSet.of(Flag.TARGET));
	}

	@Override
	public boolean canUse() {
		if (!(defender.level() instanceof ServerLevel level) || level.getGameTime() < nextScanGameTime) return false;
		// The next scan time is advanced before the claim lookup, so a defender without a claim is
		// also rescanned only every 20 ticks rather than every tick.
		nextScanGameTime = level.getGameTime() + 20L;
		BeaconClaim claim = TerritorialDefenderService.activeClaimFor(defender);
		if (claim == null) return false;
		Set<UUID> activeAttackers = SiegeSessionState.get(level.getServer()).activeAttackerIds(claim.claimId(), System.currentTimeMillis());
		// The comparator goes priority, then squared distance, then UUID string, so equal cases
		// always resolve the same way. For example, an active attacking player 20 blocks away
		// (priority 0) beats a zombie 3 blocks away (priority 1).
		territorialTarget = level.getEntitiesOfClass(LivingEntity.class, defender.getBoundingBox().inflate(24.0),
				candidate -> validTarget(level, claim, activeAttackers, candidate)).stream()
				.min(Comparator.comparingInt((LivingEntity candidate) -> threatPriority(activeAttackers, candidate))
						.thenComparingDouble(defender::distanceToSqr)
						.thenComparing(target -> target.getUUID().toString()))
				.orElse(null);
		return territorialTarget != null;
	}

	/**
	 * Lower sorts first: only players listed as active siege attackers get 0; every other
	 * candidate gets 1.
	 */
	private static int threatPriority(Set<UUID> activeAttackers, LivingEntity candidate) {
		return candidate instanceof ServerPlayer player && activeAttackers.contains(player.getUUID()) ? 0 : 1;
	}

	@Override
	public boolean canContinueToUse() {
		BeaconClaim claim = TerritorialDefenderService.activeClaimFor(defender);
		return claim != null && defender.level() instanceof ServerLevel level && territorialTarget != null &&
				validTarget(level, claim, SiegeSessionState.get(level.getServer()).activeAttackerIds(claim.claimId(), System.currentTimeMillis()),
						territorialTarget);
	}

	@Override
	public void start() {
		defender.setTarget(territorialTarget);
	}

	@Override
	public void stop() {
		// Another goal may have replaced the target since start; that target is left untouched,
		// and only this goal's own reference is dropped.
		if (defender.getTarget() == territorialTarget) defender.setTarget(null);
		territorialTarget = null;
	}

	boolean validTarget(ServerLevel level, BeaconClaim claim, Set<UUID> activeAttackers, LivingEntity candidate) {
		if (candidate == defender || defender.isAlliedTo(candidate)) return false;
		// Players skip the canAttack check. Their eligibility comes entirely from the policy call
		// below, which also receives the creative, spectator and alive flags.
		if (!(candidate instanceof ServerPlayer) && !defender.canAttack(candidate)) return false;
		boolean insideClaim = claim.contains(BeaconClaimService.dimension(level), candidate.blockPosition());
		if (candidate instanceof ServerPlayer player) {
			CompanionData data = defender.getAttached(CompanionAttachments.DATA);
			// A player counts as allied if they are allied with the claim owner or, when the
			// defender carries companion data, with that companion's owner.
			boolean allied = RpgTeamState.get(level.getServer()).allied(claim.ownerId(), player.getUUID()) ||
					(data != null && RpgTeamState.get(level.getServer()).allied(data.ownerId(), player.getUUID()));
			return TerritorialDefenderPolicy.validPlayerTarget(activeAttackers.contains(player.getUUID()),
					claim.isAuthorized(player.getUUID()), allied, player.isAlive(), player.isCreative(),
					player.isSpectator(), insideClaim);
		}
		// A mob that implements Enemy but is listed as neutral is not treated as a permanent
		// hostile.
		boolean permanentHostile = candidate instanceof Mob mob && candidate instanceof Enemy &&
				!NeutralMobTypes.isNeutral(mob);
		return TerritorialDefenderPolicy.validHostileTarget(permanentHostile, defender.isAlliedTo(candidate),
				candidate.isAlive(), insideClaim);
	}
}
