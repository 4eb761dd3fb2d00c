/*
 * Holds one pluggable Backend that supplies a per-player View of a monument's paid and active
 * state, bounds, expiry, maintenance lines and repair text. configure installs the backend, and
 * view delegates to it, returning null while none is installed.
 */
package dev.braritec.rpg.industry.monument;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MonumentPlatform {
    public record View(boolean paid, boolean active, boolean owner, boolean authorized, int minX, int maxX,
            int minZ, int maxZ, long expires, List<Component> maintenance, Component repair) {
        /**
         * The defensive copy makes maintenance immutable; List.copyOf rejects a null list or null
         * elements.
         */
        public View { maintenance = List.copyOf(maintenance); }
    }
    public interface Backend { View view(ServerPlayer player, BlockPos at); }
    private static Backend backend;

    public static void configure(Backend value) { backend = Objects.requireNonNull(value); }
    public static View view(ServerPlayer player, BlockPos at) { return backend == null ? null : backend.view(player, at); }

    private MonumentPlatform() {}
}
