/*
 * Checks whether a creature may act at a block position. The chunk must be loaded, the position
 * must lie inside the world border, and the installed boundary must also agree.
 */
package dev.braritec.rpg.creature;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class CreatureAccess {
    /**
     * Refuses every position until install replaces it, so nothing is allowed before setup.
     */
    private static Boundary boundary = (level, pos, actor) -> false;

    private CreatureAccess() {}

    public static void install(Boundary value) {
        boundary = Objects.requireNonNull(value);
    }

    public static boolean allows(ServerLevel level, BlockPos pos, UUID actor) {
        return level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && boundary.allows(level, pos, actor);
    }

    @FunctionalInterface
    public interface Boundary {
        boolean allows(ServerLevel level, BlockPos pos, UUID actor);
    }
}
