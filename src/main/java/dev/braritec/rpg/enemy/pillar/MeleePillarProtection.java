/*
 * Keeps a process-wide list of veto callbacks that the goal consults through worldPlacementChecks
 * before preparing and before committing each scaffold placement.
 */
package dev.braritec.rpg.enemy.pillar;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/// Independent extension point for territory and other protection systems.
/// Guards may only veto the temporary placement; this subsystem never claims
/// or overrides a protected region.
public final class MeleePillarProtection {
    /**
     * A copy-on-write list lets guards be registered or removed while allows iterates over a
     * stable snapshot.
     */
    private static final CopyOnWriteArrayList<Guard> GUARDS = new CopyOnWriteArrayList<>();

    private MeleePillarProtection() {
    }

    @FunctionalInterface
    public interface Guard {
        boolean canPlace(ServerLevel level, Mob mob, BlockPos pos);
    }

    /// **registerGuard(guard)**
    /// Registra guard.
    ///
    /// **Parametros:**
    /// - guard — referencia a la instancia
    public static void registerGuard(Guard guard) {
        // A null guard throws a NullPointerException naming guard. Registering the same instance
        // twice has no effect.
        GUARDS.addIfAbsent(Objects.requireNonNull(guard, "guard"));
    }

    /// **unregisterGuard(guard)**
    /// Desregistra guard.
    ///
    /// **Parametros:**
    /// - guard: Guard — guard
    public static void unregisterGuard(Guard guard) {
        GUARDS.remove(guard);
    }

    /// Any guard that refuses or throws vetoes the placement.
    static boolean allows(ServerLevel level, Mob mob, BlockPos pos) {
        // Guards run in registration order and the first refusal stops the loop. With no guards
        // registered, placement is allowed.
        for (Guard guard : GUARDS) {
            try {
                if (!guard.canPlace(level, mob, pos)) return false;
            } catch (RuntimeException exception) {
                BraritecRpgMod.LOGGER.error(
                        "Un guard territorial fallo; se veto el pilar melee en {}.", pos, exception);
                return false;
            }
        }
        return true;
    }
}
