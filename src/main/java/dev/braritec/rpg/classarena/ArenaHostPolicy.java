/*
 * Decides from the server address, port, world folder and system properties whether arena features
 * may run on this server.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.resourcepack.LanServerSettings;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Decides whether the current server may host arena features. */
public final class ArenaHostPolicy {
    private ArenaHostPolicy() {}

    /**
     * Allows isolated QA worlds on a loopback dedicated server, or an authenticated server that is
     * whitelisted, bound to loopback, or running as the published LAN host.
     */
    public static boolean privateHostAllowed(MinecraftServer server) {
        boolean loopback = "127.0.0.1".equals(server.getLocalIp()) || "::1".equals(server.getLocalIp());
        // Normalized with forward slashes so the folder checks below match on any platform.
        String worldPath = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString().replace('\\', '/');
        // QA hosting needs its property set, a dedicated server on a loopback address, one of two
        // ports and a matching folder under build/isolated.
        boolean localQa = Boolean.getBoolean("forest.classArena.qa") && server.isDedicatedServer()
                && loopback && (server.getPort() == 25578 || server.getPort() == 25568)
                && (worldPath.contains("/build/isolated/alpha241-class-arena/")
                || Boolean.getBoolean("forest.tntRun.qa") && worldPath.contains("/build/isolated/alpha243-tntrun/")
                || Boolean.getBoolean("forest.waves.qa") && (worldPath.contains("/build/isolated/alpha244-waves/")
                || worldPath.contains("/build/isolated/alpha245-waves/")));
        // True only when a local LAN setting exists and its host equals this server's address.
        boolean publishedWorld = LanServerSettings.local()
                .map(settings -> settings.host().equals(server.getLocalIp())).orElse(false);
        boolean tutorialQa = Boolean.getBoolean("forest.tutorial.qa") && server.isDedicatedServer()
                && loopback && (server.getPort() == 25578 || server.getPort() == 25568)
                && worldPath.contains("/build/isolated/alpha268-tutorial/");
        boolean farmQa = Boolean.getBoolean("forest.farms.qa") && server.isDedicatedServer()
                && loopback && (server.getPort() == 25578 || server.getPort() == 25568)
                && worldPath.contains("/build/isolated/alpha270-farms/");
        // && binds tighter than ||, so authentication is required only on the non-QA route, which
        // also needs a whitelist, a loopback address or the published LAN host.
        return localQa || tutorialQa || farmQa
                || server.usesAuthentication()
                && (server.isUsingWhitelist() || loopback || publishedWorld);
    }

    /**
     * Requires the primary realm, and either the official flag or the private pilot flag on an
     * allowed private host.
     */
    public static boolean allowed(MinecraftServer server) {
        // An unset realm property counts as primary; the enabled flag skips the host check, while
        // the pilot flag also needs privateHostAllowed.
        return "primary".equals(System.getProperty("braritec.official.realm", "primary"))
                && (java.lang.Boolean.getBoolean("braritec.official.enabled")
                || java.lang.Boolean.getBoolean("braritec.official.lobby.privatePilot")
                && privateHostAllowed(server));
    }
}
