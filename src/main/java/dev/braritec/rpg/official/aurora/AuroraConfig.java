/*
 * Holds the Aurora settings as an immutable record whose compact constructor rejects any
 * out-of-range combination, so every instance built through it, the OFF default included,
 * satisfies the same bounds. The hub and world flags report the role only while enabled is true.
 * feed and ready turn sharedDirectory into the two exchange file paths. load creates a default
 * file on first start and otherwise parses the existing file.
 */
package dev.braritec.rpg.official.aurora;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

public record AuroraConfig(boolean enabled, String role, String sharedDirectory,
                           String worldHost, int worldPort, String lobbyHost, int lobbyPort,
                           int refreshSeconds, int maximumAgeSeconds,
                           int worldBedrockPort, int lobbyBedrockPort) {
    /**
     * A disabled default: blank hosts are allowed only because enabled is false, refresh 5 with
     * maximum age 15 meets the twice-refresh rule, and both Bedrock ports are 0.
     */
    public static final AuroraConfig OFF = new AuroraConfig(
            false, "off", "config/forest-aurora-private", "", 25566, "", 25565, 5, 15, 0, 0);

    public AuroraConfig {
        // Maximum age must be at least twice the refresh interval and at most 60, so refresh 10
        // allows ages 20 to 60. Java ports must be 1 to 65535.
        if (role == null || !java.util.Set.of("off", "hub", "world").contains(role)
                || sharedDirectory == null || sharedDirectory.isBlank() || sharedDirectory.length() > 512
                || refreshSeconds < 1 || refreshSeconds > 10
                || maximumAgeSeconds < refreshSeconds * 2 || maximumAgeSeconds > 60
                || worldPort < 1 || worldPort > 65535 || lobbyPort < 1 || lobbyPort > 65535) {
            throw new IllegalArgumentException("Aurora configuration bounds");
        }
        // When enabled, the role must not be off, both hosts must be non-blank, and the
        // destinations must differ in host or port: the same host with ports 25566 and 25565
        // passes.
        if (worldHost == null || lobbyHost == null || !host(worldHost) || !host(lobbyHost)
                || (enabled && (role.equals("off") || worldHost.isBlank() || lobbyHost.isBlank()
                || (worldHost.equals(lobbyHost) && worldPort == lobbyPort)))) {
            throw new IllegalArgumentException("Distinct configured Aurora and lobby destinations required");
        }
        // Unlike the Java ports, a Bedrock port may be 0, and either both ports are 0 or both are
        // set.
        if (worldBedrockPort < 0 || worldBedrockPort > 65535
                || lobbyBedrockPort < 0 || lobbyBedrockPort > 65535
                || (worldBedrockPort == 0) != (lobbyBedrockPort == 0)) {
            throw new IllegalArgumentException("Both Bedrock destinations are required, or leave both disabled");
        }
    }

    /**
     * An empty host passes here; non-blank hosts are required above only when enabled. The allowed
     * characters are letters, digits, dots, colons and hyphens, and a leading hyphen is rejected.
     */
    private static boolean host(String host) {
        return host.isEmpty() || (host.length() <= 253 && host.matches("[A-Za-z0-9.:-]+")
                && !host.startsWith("-"));
    }

    public boolean hub() { return enabled && role.equals("hub"); }
    public boolean world() { return enabled && role.equals("world"); }

    /**
     * A relative directory is resolved through server.getFile, then made absolute and normalized
     * before the file name is appended.
     */
    public Path feed(MinecraftServer server) {
        Path path = Path.of(sharedDirectory);
        if (!path.isAbsolute()) path = server.getFile(sharedDirectory);
        return path.toAbsolutePath().normalize().resolve("aurora-access.json");
    }

    /**
     * Always lies in the same directory as the access feed.
     */
    public Path ready(MinecraftServer server) {
        return feed(server).resolveSibling("aurora-world-ready.json");
    }

    public static AuroraConfig load(MinecraftServer server) throws IOException {
        Path path = server.getFile("config/forest-aurora.json");
        // CREATE_NEW makes the write fail rather than overwrite a file that appears between the
        // check and the write.
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            Files.writeString(path, new Gson().toJson(OFF) + "\n", StandardOpenOption.CREATE_NEW);
            return OFF;
        }
        // The size cap is checked before reading, so an oversized file is never loaded into
        // memory.
        if (Files.size(path) > 8192) throw new IOException("Aurora configuration too large");
        // requireNonNull turns a document that parses to null, such as an empty file, into an
        // exception instead of a null config.
        return Objects.requireNonNull(new Gson().fromJson(Files.readString(path), AuroraConfig.class));
    }
}
