/*
 * Accumulates each player's active survival or adventure time into the eligibility attachment.
 * Every 100 server ticks the registered task samples all online players: their ActivitySession is
 * compared with the player's last action time, FeedbackEligibilityRules decides whether the slice
 * counts, and a counted slice adds 100 ticks and announces the unlock once. Sessions live in a
 * static map keyed by UUID, restarted on join and respawn, dropped on leave and cleared on server
 * stop.
 */
package dev.braritec.rpg.feedback;

import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.GameType;

public final class FeedbackEligibilityService {
    private static final Map<UUID, ActivitySession> SESSIONS = new HashMap<>();
    private static boolean initialized;

    private FeedbackEligibilityService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.JOIN.register(FeedbackEligibilityService::beginSession);
        // Respawning starts a fresh session, so a new action is needed after respawn before slices
        // count again.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> beginSession(newPlayer));
        ServerPlayerEvents.LEAVE.register(player -> SESSIONS.remove(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SESSIONS.clear());
        RpgServerTickCoordinator.register(
                "feedback_eligibility",
                FeedbackEligibilityRules.SAMPLE_INTERVAL_TICKS,
                server -> {
                    long nowMillis = Util.getMillis();
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        update(player, nowMillis);
                    }
                });
    }

    public static boolean isEligible(ServerPlayer player) {
        return player != null && FeedbackEligibilityAttachments.get(player).unlocked();
    }

    public static void onGameModeChanged(ServerPlayer player, GameType newMode) {
        if (player == null || newMode == null) {
            return;
        }
        // A session created here already holds the new mode, making changeMode a no-op; an
        // existing session resets only when eligibility actually flips.
        SESSIONS.computeIfAbsent(player.getUUID(), ignored -> new ActivitySession(
                player.getLastActionTime(),
                FeedbackEligibilityRules.eligibleGameType(newMode)))
                .changeMode(player.getLastActionTime(), FeedbackEligibilityRules.eligibleGameType(newMode));
    }

    private static void beginSession(ServerPlayer player) {
        player.getAttachedOrCreate(FeedbackEligibilityAttachments.DATA);
        SESSIONS.put(player.getUUID(), new ActivitySession(
                player.getLastActionTime(), FeedbackEligibilityRules.eligibleGameType(player.gameMode.getGameModeForPlayer())));
    }

    private static void update(ServerPlayer player, long nowMillis) {
        // Read before counting so the unlock message fires only on the slice that crosses the
        // threshold.
        FeedbackEligibilityData before = FeedbackEligibilityAttachments.get(player);
        GameType gameType = player.gameMode.getGameModeForPlayer();
        boolean eligibleMode = FeedbackEligibilityRules.eligibleGameType(gameType);
        ActivitySession session = SESSIONS.computeIfAbsent(player.getUUID(),
                ignored -> new ActivitySession(player.getLastActionTime(), eligibleMode));
        long lastActionMillis = player.getLastActionTime();
        session.observe(lastActionMillis, eligibleMode);
        if (!FeedbackEligibilityRules.countsSlice(
                gameType,
                player.isAlive(),
                session.activityObserved(),
                nowMillis,
                lastActionMillis)) {
            return;
        }

        // Each counted sample adds the fixed interval regardless of how much wall time passed
        // between samples.
        FeedbackEligibilityData after = FeedbackEligibilityAttachments.update(
                player, data -> data.addActiveTicks(FeedbackEligibilityRules.SAMPLE_INTERVAL_TICKS));
        if (!before.unlocked() && after.unlocked()) {
            player.sendSystemMessage(Component.translatable(
                            "feedback_ui.braritec_rpg.unlocked", FeedbackEligibilityRules.REQUIRED_ACTIVE_HOURS)
                    .withStyle(ChatFormatting.GREEN), false);
        }
    }

    /**
     * Remembers one player's last seen action time and eligible mode; activityObserved turns true
     * once the action time advances in an eligible mode and stays true on later unchanged samples
     * until a mode flip or a backwards time resets it.
     */
    static final class ActivitySession {
        private long lastObservedActionMillis;
        private boolean eligibleMode;
        private boolean activityObserved;

        ActivitySession(long initialActionMillis, boolean eligibleMode) {
            this.lastObservedActionMillis = initialActionMillis;
            this.eligibleMode = eligibleMode;
        }

        /**
         * Example: a session started at 5000 ms sees 5000 (still false), then 7000 (true), then
         * 7000 again (still true); a sample in a non-eligible mode, or 6000 after 7000, clears it.
         */
        void observe(long actionMillis, boolean currentEligibleMode) {
            if (currentEligibleMode != eligibleMode) {
                changeMode(actionMillis, currentEligibleMode);
                return;
            }
            if (!currentEligibleMode) {
                lastObservedActionMillis = actionMillis;
                activityObserved = false;
                return;
            }
            if (actionMillis == lastObservedActionMillis) {
                return;
            }
            if (actionMillis < lastObservedActionMillis) {
                lastObservedActionMillis = actionMillis;
                activityObserved = false;
                return;
            }
            lastObservedActionMillis = actionMillis;
            activityObserved = true;
        }

        /**
         * Reached from observe and from game-mode change notices; the action time at the switch
         * becomes the new baseline.
         */
        void changeMode(long actionMillis, boolean currentEligibleMode) {
            if (eligibleMode == currentEligibleMode) {
                return;
            }
            lastObservedActionMillis = actionMillis;
            eligibleMode = currentEligibleMode;
            activityObserved = false;
        }

        boolean activityObserved() {
            return activityObserved;
        }
    }
}
