/*
 * Builds the Tab list's data from the local client: a session and progression summary for the
 * local player, plus decoration for each player's name. Call isAvailable first, because snapshot
 * reads the player, level, connection and progression attachment without null checks.
 */
package dev.braritec.rpg.client.playerlist;

import dev.braritec.rpg.playerlist.PlayerListPresentation;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * Fonte cliente local usada pela lista do Tab. Não cria entidades nem copia dados para jogadores remotos.
 */
public final class RpgPlayerListClient {
    private RpgPlayerListClient() {
    }

    public static boolean isAvailable(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.level != null
                && minecraft.getConnection() != null
                && PlayerProgressionAttachments.isAvailable(minecraft.player);
    }

    public static PlayerListPresentation.Snapshot snapshot(Minecraft minecraft) {
        PlayerProgressionData progression = PlayerProgressionAttachments.get(minecraft.player);
        // The count covers only listed online players. A missing local game mode falls back to
        // "survival", and the dimension is passed as its identifier string.
        return new PlayerListPresentation.Snapshot(
                minecraft.getConnection().getListedOnlinePlayers().size(),
                minecraft.gameMode == null ? "survival" : minecraft.gameMode.getPlayerMode().getName(),
                minecraft.level.dimension().identifier().toString(),
                progression.rpgRank(),
                progression.availableAttributePoints()
        );
    }

    public static Component decorateName(
            Minecraft minecraft,
            PlayerInfo playerInfo,
            Component vanillaName,
            boolean compact
    ) {
        // A row counts as local only when its profile id matches the local player's UUID. With no
        // local player, every row is treated as remote, and a row with no game mode also shows
        // "survival".
        boolean local = minecraft.player != null
                && minecraft.player.getUUID().equals(playerInfo.getProfile().id());
        return PlayerListPresentation.decoratePlayerName(
                vanillaName,
                local,
                playerInfo.getGameMode() == null ? "survival" : playerInfo.getGameMode().getName(),
                playerInfo.getLatency(),
                compact
        );
    }
}
