/*
 * Defines the hooks the class arena calls into its host: access and lobby checks, queue handoff,
 * build and race preparation, restoring and resetting players, resource and environment reports as
 * JSON, tutorial steps, a per-tick hub callback and seasonal world resets. Private duels are
 * optional: the defaults report them unsupported, refuse to start one and do nothing on leave, so
 * an implementation that leaves them alone never runs a duel.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonObject;

import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public interface ArenaPlatform {

    default boolean privateDuelsSupported() {
        return false;
    }

    default boolean privateDuel(ServerPlayer first, ServerPlayer second) {
        return false;
    }

    default boolean privateDuelActive(ServerPlayer player) {
        return false;
    }

    default void leavePrivateDuel(ServerPlayer player) {
    }

    boolean authorized(ServerPlayer player);

    boolean inLobby(ServerPlayer player);

    void leaveOtherQueue(ServerPlayer player);

    void applyBuild(ServerPlayer player, ArenaBuilds.Build build);

    void prepareRace(ServerPlayer player);

    /**
     * Island preparation falls back to race preparation unless an implementation separates the
     * two.
     */
    default void prepareIsland(ServerPlayer player) {
        prepareRace(player);
    }

    void afterRestore(ServerPlayer player);

    void resetTransientCombat(ServerPlayer player);

    JsonObject resources(ServerPlayer player);

    default Component survivalAdvice(ServerPlayer player) {
        // Without an override the advice is an UNKNOWN status with the "unobserved" reason, never
        // null.
        return ActionStatus.of(ActionStatus.Category.UNKNOWN, "unobserved").document();
    }

    JsonObject environment(MinecraftServer server);

    default boolean tutorialReturning(ServerPlayer player) {
        return false;
    }

    default void tutorialFirstRoute(ServerPlayer player) {
    }

    void tutorialThirst(ServerPlayer player);

    void tutorialLearn(ServerPlayer player, String lesson);

    default void hubTick(MinecraftServer server) {
    }

    default void resetSeasonWorldData(MinecraftServer server, Set<String> dimensions) {
    }

    default void seasonalWorldsChanged(MinecraftServer server) {
    }
}
