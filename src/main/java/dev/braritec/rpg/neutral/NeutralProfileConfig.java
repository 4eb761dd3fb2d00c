/*
 * Holds a replaceable, server-wide source of RPG config for profile generation. Until install is
 * called it returns the defaults.
 */
package dev.braritec.rpg.neutral;

import dev.braritec.rpg.config.RpgServerConfig;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/** Proveedor de configuración usado al generar perfiles neutrales. */
public final class NeutralProfileConfig {
    /**
     * volatile lets a provider installed on one thread be seen by generation running on another.
     */
    private static volatile Function<MinecraftServer, RpgServerConfig> provider = server -> RpgServerConfig.defaults();

    /**
     * Rejects null, so current never has to check for a missing provider.
     */
    public static void install(Function<MinecraftServer, RpgServerConfig> value) {
        provider = Objects.requireNonNull(value);
    }

    public static RpgServerConfig current(MinecraftServer server) {
        return provider.apply(server);
    }

    private NeutralProfileConfig() {
    }
}
