/*
 * Registers a server tick task once. On each run it compares every online player's experience
 * level with their stored progression and saves the new record only when it differs. It then
 * reports the rank difference to the balance campaign and always hands the highest level seen to
 * the overflow reward service.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerProgressionService {
    private static boolean initialized;

    private PlayerProgressionService() {
    }

    public static void initialize() {
        // The flag turns repeated calls into no-ops, so the tick task is registered at most once.
        if (initialized) return;
        initialized = true;
        RpgServerTickCoordinator.register(
                "progression", 1, PlayerProgressionService::tickServer);
        BraritecRpgMod.LOGGER.info("Hitos permanentes de progresion RPG registrados.");
    }

    private static void tickServer(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) observe(player);
    }

    private static void observe(ServerPlayer player) {
        PlayerProgressionData current = PlayerProgressionAttachments.getOrCreate(player);
        PlayerProgressionData updated = current.observeVanillaLevel(player.experienceLevel);
        if (!updated.equals(current)) {
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, updated);
            // The difference can be zero when only the highest level or the schema changed.
            BalanceCampaignService.recordProgression(player, updated.rpgRank() - current.rpgRank());
        }
        OverflowRewardService.process(player, updated.highestVanillaLevel());
    }
}
