// Stand-in for Minecraft's net.minecraft.server.players.SleepStatus: counts the players who sleep.
package net.minecraft.server.players;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class SleepStatus {
    private int activePlayers;
    private int sleepingPlayers;

    public boolean update(List<ServerPlayer> players) {
        int oldActive = activePlayers;
        int oldSleeping = sleepingPlayers;
        activePlayers = 0;
        sleepingPlayers = 0;
        for (ServerPlayer player : players) {
            if (player.isSpectator()) continue;
            activePlayers++;
            if (player.isSleeping()) sleepingPlayers++;
        }
        return (oldSleeping > 0 || sleepingPlayers > 0) && (oldActive != activePlayers || oldSleeping != sleepingPlayers);
    }

    public int sleepersNeeded(int percentage) {
        return Math.max(1, (int) Math.ceil(activePlayers * percentage / 100.0));
    }

    public boolean areEnoughSleeping(int percentage) {
        return sleepingPlayers >= sleepersNeeded(percentage);
    }

    public boolean areEnoughDeepSleeping(int percentage, List<ServerPlayer> players) {
        int deep = 0;
        // Any sleeping player counts here, unlike Minecraft, which counts only players who have
        // slept long enough.
        for (ServerPlayer player : players) if (player.isSleeping()) deep++;
        return deep >= sleepersNeeded(percentage);
    }

    public void removeAllSleepers() {
        sleepingPlayers = 0;
    }
}
