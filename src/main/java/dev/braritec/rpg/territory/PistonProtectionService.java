/*
 * Decides whether a piston may move. On the server it first needs AUTOMATION compatibility at the
 * piston and its head position. It then resolves the moved structure with PistonStructureResolver
 * and requires several things: an extending head stays in the piston's domain, every pushed block
 * and its destination share that domain, no affected block carries active siege damage, and no
 * destroyed block is claimed. Only after all of that does it hand the resolver to
 * BlockEntityPistonMoveService.prepare, whose result becomes the answer.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.piston.BlockEntityPistonMoveService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;

public final class PistonProtectionService {
	private PistonProtectionService() {
	}

	public static boolean allows(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
		// Non-server levels are never restricted here.
		if (!(level instanceof ServerLevel serverLevel)) return true;
		if (!TerritoryCompatibility.allows(serverLevel, pistonPos, null, TerritoryCompatibility.Action.AUTOMATION)
			|| !TerritoryCompatibility.allows(serverLevel, pistonPos.relative(pistonDirection), null,
				TerritoryCompatibility.Action.AUTOMATION)) {
			return false;
		}

		PistonStructureResolver resolver = new PistonStructureResolver(level, pistonPos, pistonDirection, extending);
		// An unresolvable structure is not vetoed here; only resolvable moves get the detailed
		// checks below.
		if (!resolver.resolve()) return true;
		BeaconClaim pistonClaim = BeaconClaimService.activeClaim(serverLevel, pistonPos);
		if (extending && !BeaconTerritoryBoundary.sameAutomationDomain(
			pistonClaim, BeaconClaimService.activeClaim(serverLevel, pistonPos.relative(pistonDirection)))) {
			return false;
		}

		Direction movement = resolver.getPushDirection();
		// One timestamp serves every damage query in this call, so all blocks are judged at the
		// same moment.
		long now = System.currentTimeMillis();
		String dimension = BeaconClaimService.dimension(serverLevel);
		SiegeDamageState damage = SiegeDamageState.get(serverLevel.getServer());
		for (BlockPos source : resolver.getToPush()) {
			BlockState state = serverLevel.getBlockState(source);
			String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
			// Damage is looked up at the structure's canonical position, so any part of a damaged
			// multi-block structure blocks the move.
			BlockPos damageRoot = SiegeStructureResolver.describe(source, state).canonicalPos();
			if (damage.hasActiveDamage(dimension, damageRoot, blockId, now)) return false;
			BlockPos destination = source.relative(movement);
			if (!TerritoryCompatibility.allows(serverLevel, source, null, TerritoryCompatibility.Action.AUTOMATION)
				|| !TerritoryCompatibility.allows(serverLevel, destination, null,
					TerritoryCompatibility.Action.AUTOMATION)) {
				return false;
			}
			if (!structureStepAllowed(pistonClaim, BeaconClaimService.activeClaim(serverLevel, source),
				BeaconClaimService.activeClaim(serverLevel, destination))) {
				return false;
			}
		}
		for (BlockPos destroyed : resolver.getToDestroy()) {
			if (!TerritoryCompatibility.allows(serverLevel, destroyed, null,
				TerritoryCompatibility.Action.AUTOMATION)) {
				return false;
			}
			BlockState state = serverLevel.getBlockState(destroyed);
			String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
			BlockPos damageRoot = SiegeStructureResolver.describe(destroyed, state).canonicalPos();
			// Any claimed block that would be destroyed refuses the move, even inside the piston's
			// own domain.
			if (BeaconClaimService.activeClaim(serverLevel, destroyed) != null
				|| damage.hasActiveDamage(dimension, damageRoot, blockId, now)) {
				return false;
			}
		}
		// prepare runs last, only once every check has passed, and its result is returned.
		return BlockEntityPistonMoveService.prepare(serverLevel, resolver);
	}

	/**
	 * Both where a block starts and where it lands must share the piston's automation domain; a
	 * null claim takes part in that comparison like any other.
	 */
	static boolean structureStepAllowed(
		BeaconClaim piston, BeaconClaim source, BeaconClaim destination) {
		return BeaconTerritoryBoundary.sameAutomationDomain(piston, source)
			&& BeaconTerritoryBoundary.sameAutomationDomain(piston, destination);
	}
}
