/*
 * Rate-limits short contextual notices per player and reason, shown in the action-bar overlay.
 * denied and hint color a translated message and pass it to overlay, which asks shouldSend whether
 * the cooldown has passed. Send times live in one static map keyed by player and reason, emptied
 * per player on leave, fully on server stop, and pruned of old entries once it grows large. reward
 * bypasses the cooldown and goes to chat. initialize must run once to hook those events.
 */
package dev.braritec.rpg.feedback;

import dev.braritec.rpg.help.ProgressiveHelpService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ContextualFeedbackService {
    public static final long DEFAULT_COOLDOWN_MILLIS = 3000;
    public static final int MAX_OVERLAY_TEMPLATE_CHARS = 48;
    private static final long STALE_AFTER_MILLIS = 600000;
    private static final Map<NoticeKey, Long> LAST_NOTICES = new HashMap<>();
    private static boolean initialized;

    private ContextualFeedbackService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.LEAVE.register(player -> clear(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST_NOTICES.clear());
    }

    public static boolean denied(ServerPlayer player, String reasonId, String translationKey, Object... args) {
        // The help hook runs before the cooldown check, so it sees every call, including
        // suppressed ones.
        ProgressiveHelpService.onContext(player, translationKey);
        // The prefix keeps denied and hint notices that share a reasonId on separate cooldowns.
        return overlay(player, "denied:" + reasonId, DEFAULT_COOLDOWN_MILLIS,
                Component.translatable(translationKey, args).withStyle(ChatFormatting.RED));
    }

    public static boolean hint(ServerPlayer player, String reasonId, long cooldownMillis,
            String translationKey, Object... args) {
        ProgressiveHelpService.onContext(player, translationKey);
        return overlay(player, "hint:" + reasonId, cooldownMillis,
                Component.translatable(translationKey, args).withStyle(ChatFormatting.YELLOW));
    }

    public static void reward(ServerPlayer player, String translationKey, Object... args) {
        ProgressiveHelpService.onContext(player, translationKey);
        player.sendSystemMessage(Component.translatable(translationKey, args).withStyle(ChatFormatting.GREEN));
    }

    public static boolean overlay(ServerPlayer player, String reasonId, long cooldownMillis, Component message) {
        long now = System.currentTimeMillis();
        if (!shouldSend(player.getUUID(), reasonId, now, cooldownMillis)) {
            return false;
        }
        player.sendSystemMessage(message, true);
        return true;
    }

    /**
     * Example with a 3000 ms cooldown and a notice sent at 1000: a call at 3500 returns false, and
     * one at 4000 sends. Suppressed calls do not store their time, so the window always runs from
     * the last notice actually sent.
     */
    static boolean shouldSend(UUID playerId, String reasonId, long nowMillis, long cooldownMillis) {
        if (playerId == null || reasonId == null || reasonId.isBlank() || nowMillis < 0 || cooldownMillis < 0) {
            throw new IllegalArgumentException("Invalid contextual feedback request");
        }
        NoticeKey key = new NoticeKey(playerId, reasonId);
        Long previous = LAST_NOTICES.get(key);
        if (previous != null && nowMillis - previous < cooldownMillis) {
            return false;
        }
        LAST_NOTICES.put(key, nowMillis);
        // Pruning drops only entries ten minutes old or more, so the map can stay above 512 while
        // all notices are recent.
        if (LAST_NOTICES.size() > 512) {
            prune(nowMillis);
        }
        return true;
    }

    static void resetForTests() {
        LAST_NOTICES.clear();
    }

    private static void clear(UUID playerId) {
        LAST_NOTICES.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    private static void prune(long nowMillis) {
        Iterator<Map.Entry<NoticeKey, Long>> iterator = LAST_NOTICES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (nowMillis - iterator.next().getValue() >= STALE_AFTER_MILLIS) {
                iterator.remove();
            }
        }
    }

    private record NoticeKey(UUID playerId, String reasonId) {
    }
}
