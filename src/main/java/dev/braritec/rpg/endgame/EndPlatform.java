/*
 * Declares what End content needs from the rest of the mod: reading and updating progression,
 * server config, player rating, local claim checks, milestone reporting and a mob preparation
 * hook. canUseCore falls back to the claim check, and prepareMob does nothing unless overridden.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.config.RpgServerConfig;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Hooks into the rest of the mod used by the End content. */
public interface EndPlatform {
    EndProgressionData progress(Player player);

    EndProgressionData update(ServerPlayer player, UnaryOperator<EndProgressionData> update);

    RpgServerConfig config(MinecraftServer server);

    int rating(ServerPlayer player);

    /** Local claim state only; territory rules are checked separately. */
    boolean unclaimed(ServerLevel level, BlockPos pos);

    /** Defaults to the local claim check. */
    default boolean canUseCore(ServerPlayer player, BlockPos pos) {
        return unclaimed(player.level(), pos);
    }

    void milestone(ServerPlayer player, Milestone milestone);

    /**
     * The empty default means implementations only override this if they adjust spawned mobs.
     */
    default void prepareMob(Mob mob, long seed, int averageMmr, String bossId, boolean reinforcement) {
    }

    enum Milestone {
        AWAKENED,
        ENCOUNTER_STARTED,
        ENCOUNTER_COMPLETED,
        MASTERED
    }
}
