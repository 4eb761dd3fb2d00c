/*
 * Throttles stealth feedback for each player. A weak map keeps one window per player and is timed
 * by overworld game time. Both methods are synchronized because they share the map. allow passes
 * along whether AstralRuntime reports the player active.
 */
package dev.braritec.rpg.stealth;

import dev.braritec.rpg.industry.spirit.AstralRuntime;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class StealthFeedback {
    private static final Map<ServerPlayer, StealthFeedbackWindow> WINDOWS = new WeakHashMap<>();

    public static synchronized boolean allow(ServerPlayer player, int stage) {
        return WINDOWS.computeIfAbsent(player, ignored -> new StealthFeedbackWindow()).allow(
                player.level().getServer().overworld().getGameTime(), stage, AstralRuntime.active(player));
    }

    public static synchronized void clear() {
        WINDOWS.clear();
    }

    private StealthFeedback() {
    }
}
