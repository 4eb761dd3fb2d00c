/*
 * Gates automatic item movement into a container, from either another container or a loose item
 * entity. Both overloads delegate to AutomaticInventoryBoundary with the same rule: the active
 * claims at the two endpoints' positions must belong to one automation domain.
 */
package dev.braritec.rpg.territory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;

/** Authoritative domain gate for container and entity item flow. */
public final class InventoryTransferProtectionService {
	private InventoryTransferProtectionService() {
	}

	public static boolean allowsTransfer(Container source, Container destination) {
		return AutomaticInventoryBoundary.containers(source, destination,
			(first, second) -> BeaconTerritoryBoundary.sameAutomationDomain(
				BeaconClaimService.activeClaim(first.level(), first.position()),
				BeaconClaimService.activeClaim(second.level(), second.position())));
	}

	public static boolean allowsTransfer(Entity source, Container destination) {
		return AutomaticInventoryBoundary.loose(source, destination,
			(first, second) -> BeaconTerritoryBoundary.sameAutomationDomain(
				BeaconClaimService.activeClaim(first.level(), first.position()),
				BeaconClaimService.activeClaim(second.level(), second.position())));
	}

	/**
	 * Fewer than two endpoints always pass. Otherwise each endpoint is compared with the first,
	 * not with its neighbour, so a single claim outside the first one's domain fails the whole
	 * set.
	 */
	static boolean allEndpointsShareTerritory(BeaconClaim... endpointClaims) {
		if (endpointClaims.length < 2) return true;
		for (int index = 1; index < endpointClaims.length; index++) {
			if (!BeaconTerritoryBoundary.sameAutomationDomain(endpointClaims[0], endpointClaims[index])) {
				return false;
			}
		}
		return true;
	}
}
