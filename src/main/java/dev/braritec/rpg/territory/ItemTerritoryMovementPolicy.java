/*
 * Decides whether a dropped item may follow a path of territories. A path passes if each
 * consecutive pair shares an automation domain, or if the item's owner is authorized on both sides
 * of every border crossed.
 */
package dev.braritec.rpg.territory;

import java.util.List;
import java.util.UUID;

final class ItemTerritoryMovementPolicy {
	private ItemTerritoryMovementPolicy() {
	}

	static boolean allowsPath(List<BeaconClaim> territories, UUID ownerId) {
		// An empty or single-territory path crosses no border and is always allowed.
		if (territories.size() < 2) return true;
		BeaconClaim previous = territories.getFirst();
		for (int index = 1; index < territories.size(); index++) {
			BeaconClaim next = territories.get(index);
			if (!allowsTransition(previous, next, ownerId)) return false;
			previous = next;
		}
		return true;
	}

	static boolean allowsTransition(BeaconClaim source, BeaconClaim destination, UUID ownerId) {
		if (BeaconTerritoryBoundary.sameAutomationDomain(source, destination)) return true;
		// An item with no owner can never cross between different domains.
		if (ownerId == null) return false;
		// An owned item may cross a border only when its owner is authorized on both sides.
		return authorizedAt(source, ownerId) && authorizedAt(destination, ownerId);
	}

	private static boolean authorizedAt(BeaconClaim claim, UUID ownerId) {
		// Unclaimed ground, represented by null, counts as authorized for any owner.
		return claim == null || claim.isAuthorized(ownerId);
	}
}
