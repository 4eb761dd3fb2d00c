/*
 * Declares the server-side hooks the official hub depends on: the strict flag, build and
 * authorization checks, resolving a duel between two players, writing audit events, and reading
 * and restoring a player's energy and thirst. Implementations supply these, keeping the hub apart
 * from how they are done.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.thirst.PlayerThirstData;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side operations used by the official hub.
 */
public interface OfficialHubPlatform {
    boolean strict();

    boolean build(ServerPlayer player, BlockPos pos);

    boolean authorized(ServerPlayer player);

    boolean resolveDuel(ServerPlayer first, ServerPlayer second);

    void record(String event, Map<String, ?> fields);

    PlayerEnergyData energy(ServerPlayer player);

    PlayerThirstData thirst(ServerPlayer player);

    /** Restore the given energy and thirst state for the player. */
    void restoreNeeds(ServerPlayer player, PlayerEnergyData energy, PlayerThirstData thirst);
}
