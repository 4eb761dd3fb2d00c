/*
 * Takes one immutable snapshot of the entry counts in four per-server state holders, plus the
 * fixed trade catalog size, for the diagnostic command to print.
 */
package dev.braritec.rpg.diagnostics;

import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.economy.BasicTrade;
import dev.braritec.rpg.legendary.LegendaryZoneState;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.territory.BeaconClaimState;

import net.minecraft.server.MinecraftServer;

public record RpgSystemCounts(int teams, int beaconClaims, int challengeGenerators, int legendaryClaims, int tradeCatalogEntries) {
    /**
     * Each count is read once during the call, so later changes to those states never show in a
     * record already returned.
     */
    public static RpgSystemCounts snapshot(MinecraftServer server) {
        return new RpgSystemCounts(
            RpgTeamState.get(server).teams().size(),
            BeaconClaimState.get(server).claims().size(),
            ChallengeGeneratorState.get(server).entries().size(),
            LegendaryZoneState.get(server).claims().size(),
            BasicTrade.values().length
        );
    }
}
