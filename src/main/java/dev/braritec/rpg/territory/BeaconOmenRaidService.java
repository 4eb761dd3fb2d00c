/*
 * After initialize, a task registered with the tick coordinator checks every online player. A
 * player with Bad Omen but no Raid Omen, standing inside an active claim, has the Bad Omen swapped
 * for a Raid Omen of the same amplifier aimed at the claim's beacon. The swap happens only when
 * the difficulty rules allow a home raid. isActiveBeaconRaidAnchor lets callers test whether a
 * position is exactly such a beacon.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.balance.DifficultyBalanceRules;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.gamerules.GameRules;

/** Turns Bad Omen into a Raid Omen aimed at the beacon for players inside an active claim. */
public final class BeaconOmenRaidService {
    /**
     * Keeps the tick task from being registered twice; initialize is synchronized, so concurrent
     * calls still register only once.
     */
    private static boolean initialized;

    private BeaconOmenRaidService() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        RpgServerTickCoordinator.register("beacon_omen_raids", 20,
                BeaconOmenRaidService::tick);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            armIfEligible(player);
        }
    }

    public static boolean armIfEligible(ServerPlayer player) {
        var bad = player.getEffect(MobEffects.BAD_OMEN);
        // A player who already has Raid Omen is left alone, so its position and timer are not
        // reset.
        if (bad == null || player.hasEffect(MobEffects.RAID_OMEN)) {
            return false;
        }
        var level = player.level();
        var claim = BeaconClaimService.activeClaim(level, player.blockPosition());
        if (claim == null) {
            return false;
        }
        var existing = level.getRaidAt(claim.beaconPos());
        // Whether a raid at the beacon has already reached its highest omen level is passed into
        // the eligibility check.
        boolean existingRaidAtMaximum = existing != null
                && existing.getRaidOmenLevel() >= existing.getMaxRaidOmenLevel();
        // Boolean.TRUE.equals makes a null attribute value count as not allowed.
        boolean dimensionAllowed = Boolean.TRUE.equals(
                level.environmentAttributes().getValue(
                        EnvironmentAttributes.CAN_START_RAID, claim.beaconPos()));
        if (!DifficultyBalanceRules.canArmHomeRaid(level.getDifficulty(), player.isSpectator(),
                claim.ownerId().equals(player.getUUID()),
                level.isVillage(player.blockPosition()),
                level.getGameRules().get(GameRules.RAIDS), dimensionAllowed,
                existingRaidAtMaximum)) {
            return false;
        }
        // 600 ticks is 30 seconds of Raid Omen, keeping the Bad Omen amplifier.
        var raid = new MobEffectInstance(MobEffects.RAID_OMEN, 600, bad.getAmplifier());
        // If the effect is refused, Bad Omen stays, so a later tick can try again.
        if (!player.addEffect(raid)) {
            return false;
        }
        // The raid is aimed at the beacon rather than at the player. Bad Omen is removed only
        // after Raid Omen is in place.
        player.setRaidOmenPosition(claim.beaconPos());
        player.removeEffect(MobEffects.BAD_OMEN);
        player.sendSystemMessage(Component.translatable("raid.braritec_rpg.home_omen"));
        return true;
    }

    public static boolean isActiveBeaconRaidAnchor(ServerLevel level, BlockPos pos) {
        BeaconClaim claim = BeaconClaimService.activeClaim(level, pos);
        // True only at the beacon block itself, not elsewhere in the claim.
        return claim != null && claim.beaconPos().equals(pos);
    }
}
