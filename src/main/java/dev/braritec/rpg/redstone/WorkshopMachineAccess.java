/*
 * Gates every workshop machine action behind fixed server checks and then a pluggable policy,
 * which WorkshopMachineBlockEntity calls for its own position and for each affected block. Until
 * install is called, the policy denies everything.
 */
package dev.braritec.rpg.redstone;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;

/** Server-side access hook deciding where workshop machines may act. */
public final class WorkshopMachineAccess {
    @FunctionalInterface
    public interface Policy { boolean allows(ServerLevel level, BlockPos pos, UUID owner); }
    private static Policy policy = (level, pos, owner) -> false;
    private WorkshopMachineAccess() {}
    public static void install(Policy value) { policy = Objects.requireNonNull(value); }
    public static boolean allows(ServerLevel level, BlockPos pos, UUID owner) {
        // A null owner, an unloaded chunk, a height outside the build range or a spot beyond the
        // world border always denies, before the policy is consulted.
        if (owner == null || !level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(pos)) return false;
        String dimension = level.dimension().identifier().toString();
        if (dimension.equals("braritec_rpg:official_lobby") || dimension.equals("braritec_rpg:official_arena")) return false;
        if (level.getServer() instanceof DedicatedServer server && server.spawnProtectionRadius() > 0
                && level.dimension().equals(server.getRespawnData().dimension())) {
            var spawn = server.getRespawnData().pos();
            // Chebyshev distance, computed in long so that subtracting extreme coordinates cannot
            // overflow. For example, pos x 10, z 3 against spawn 0, 0 gives 10, which is denied
            // when the radius is 10 or more.
            long distance = Math.max(Math.abs((long) pos.getX() - spawn.getX()), Math.abs((long) pos.getZ() - spawn.getZ()));
            if (distance <= server.spawnProtectionRadius()) return false;
        }
        try {
            // A failing policy denies access instead of propagating into the machine tick.
            return policy.allows(level, pos.immutable(), owner);
        } catch (RuntimeException failure) {
            return false;
        }
    }
}
