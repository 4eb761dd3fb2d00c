/*
 * Holds a replaceable, process-wide function giving each server's siege session length, 600000 ms
 * by default. duration rejects a non-positive result each time it is read.
 */
package dev.braritec.rpg.territory;

import java.util.Objects;
import java.util.function.ToLongFunction;

import net.minecraft.server.MinecraftServer;

public final class SiegeSessionRuntime {
    private static ToLongFunction<MinecraftServer> duration =
            server -> 600_000L;

    /**
     * A null resolver is rejected; the new function applies to every later duration call.
     */
    public static void install(ToLongFunction<MinecraftServer> resolver) {
        duration = Objects.requireNonNull(resolver);
    }

    public static long duration(MinecraftServer server) {
        long value = duration.applyAsLong(server);
        if (value <= 0L) {
            throw new IllegalArgumentException(
                    "Non-positive siege session duration"
            );
        }
        return value;
    }

    private SiegeSessionRuntime() {}
}
