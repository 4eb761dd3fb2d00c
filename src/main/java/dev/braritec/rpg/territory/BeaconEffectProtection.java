/*
 * Decides whether a beacon's effect may reach a player. Effects pass freely when no active claim
 * covers the beacon's position; otherwise they reach only players the claim authorizes.
 */
package dev.braritec.rpg.territory;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** Central area filter for globally distributed beacon effects. */
public final class BeaconEffectProtection {
    private BeaconEffectProtection() {
    }

    public static boolean allows(ServerLevel level, BlockPos beaconPos, Player player) {
        return allows(BeaconClaimService.activeClaim(level, beaconPos), player.getUUID());
    }

    /**
     * This overload lets the rule be checked directly with a claim and a UUID, without a level.
     */
    static boolean allows(BeaconClaim claim, UUID playerId) {
        return claim == null || claim.isAuthorized(playerId);
    }
}
