/*
 * Reports whether a position in a level lies inside an active beacon claim; a null level or
 * position counts as unprotected instead of failing.
 */
package dev.braritec.rpg.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Central dimension-aware guard for the footprint of an active beacon claim. */
public final class BeaconFireProtection {
    private BeaconFireProtection() {
    }

    public static boolean protects(ServerLevel level, BlockPos pos) {
        return level != null && pos != null
                && protects(BeaconClaimService.activeClaim(level, pos));
    }

    static boolean protects(BeaconClaim claim) {
        return claim != null;
    }
}
