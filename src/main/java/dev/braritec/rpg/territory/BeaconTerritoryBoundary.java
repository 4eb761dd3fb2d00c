/*
 * Decides whether automation may cross between two block positions, first by
 * CityProtection.crossing and then by comparing the active beacon claims at both ends. Transfers
 * are allowed between unclaimed areas, within one claim, between claims of the same owner in the
 * same dimension, and between owners who each grant the other role 2.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.permissions.BaseRoles;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class BeaconTerritoryBoundary {
    private BeaconTerritoryBoundary() {
    }

    public static boolean allowsTransfer(ServerLevel level, BlockPos source, BlockPos destination) {
        // The city check runs first, so a crossing it refuses is denied whatever the beacon claims
        // are.
        if (!CityProtection.crossing(level, source, destination)) {
            return false;
        }
        return sameAutomationDomain(
                BeaconClaimService.activeClaim(level, source),
                BeaconClaimService.activeClaim(level, destination));
    }

    public static boolean allowsGeyserVibration(ServerLevel level, Vec3 source, Vec3 listener) {
        // Vibrations use the same rule, applied to the block positions that contain the two
        // points.
        return allowsTransfer(level, BlockPos.containing(source), BlockPos.containing(listener));
    }

    static boolean sameTerritory(BeaconClaim first, BeaconClaim second) {
        if (first == null || second == null) {
            // With a null claim only identity can match: two unclaimed positions give true, and
            // claimed against unclaimed gives false.
            return first == second;
        }
        return first.claimId().equals(second.claimId());
    }

    static boolean sameAutomationDomain(BeaconClaim first, BeaconClaim second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Claims in different dimensions never share a domain, even with the same owner.
        if (!first.dimensionId().equals(second.dimensionId())) {
            return false;
        }
        if (sameTerritory(first, second)) {
            return true;
        }
        if (first.ownerId().equals(second.ownerId())) {
            return true;
        }
        // Different owners must grant each other role 2 in both directions.
        return BaseRoles.has(first.permissionsFor(second.ownerId()), 2)
                && BaseRoles.has(second.permissionsFor(first.ownerId()), 2);
    }
}
