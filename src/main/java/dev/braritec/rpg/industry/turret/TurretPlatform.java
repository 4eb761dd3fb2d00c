/*
 * Holds one Backend, installed by the loader-specific side, that answers player protection and
 * siege-attacker checks; get() returns null until install runs.
 */
package dev.braritec.rpg.industry.turret;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Platform hooks for runic defence, installed by the loader-specific side. */
public final class TurretPlatform {
    public interface Backend {
        boolean protectedPlayer(ServerPlayer player);
        boolean siegeAttacker(ServerPlayer player, BlockPos center, ServerPlayer owner);
    }

    private static Backend backend;

    /**
     * Rejects null, and a later install replaces the earlier backend.
     */
    public static void install(Backend value) { backend = Objects.requireNonNull(value); }
    public static Backend get() { return backend; }
    private TurretPlatform() { }
}
