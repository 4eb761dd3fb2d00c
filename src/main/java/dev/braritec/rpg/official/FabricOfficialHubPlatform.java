/*
 * Implements OfficialHubPlatform by passing each build, security, duel, logging and needs call to
 * the mod's own services. restoreNeeds writes previously captured energy and thirst values back
 * onto the player.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.mmr.MmrService;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.PlayerThirstData;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

final class FabricOfficialHubPlatform implements OfficialHubPlatform {
    @Override public boolean build(ServerPlayer p, BlockPos pos) { return BeaconClaimService.allowsBuild(p, pos); }
    @Override public boolean strict() { return OfficialSecurityService.isStrictEnabled(); }
    @Override public boolean authorized(ServerPlayer p) { return OfficialSecurityService.isAuthorized(p); }
    @Override public boolean resolveDuel(ServerPlayer winner, ServerPlayer loser) { return MmrService.resolveOfficialDuel(winner, loser); }
    @Override public void record(String event, Map<String, ?> fields) { OfficialSecurityService.recordModeEvent(event, fields); }
    @Override public PlayerEnergyData energy(ServerPlayer p) { return PlayerEnergyAttachments.getOrCreate(p); }
    @Override public PlayerThirstData thirst(ServerPlayer p) { return PlayerThirstAttachments.getOrCreate(p); }
    @Override public void restoreNeeds(ServerPlayer p, PlayerEnergyData energy, PlayerThirstData thirst) {
        // Only the energy level and the exhausted flag are copied back.
        PlayerEnergyAttachments.update(p, c -> c.withState(energy.energyLevel(), energy.exhausted()));
        // If the current thirst values already match, the current record is returned unchanged.
        // Otherwise a new record takes the saved schema version and values, and its revision is
        // raised by one. The revision stops at Long.MAX_VALUE so it cannot wrap to a negative
        // number.
        PlayerThirstAttachments.update(p, c -> c.thirstLevel() == thirst.thirstLevel() && c.drainUnits() == thirst.drainUnits() && c.dehydrationTicks() == thirst.dehydrationTicks() ? c : new PlayerThirstData(thirst.schemaVersion(), thirst.thirstLevel(), thirst.drainUnits(), thirst.dehydrationTicks(), c.revision() == Long.MAX_VALUE ? Long.MAX_VALUE : c.revision() + 1));
    }
}
