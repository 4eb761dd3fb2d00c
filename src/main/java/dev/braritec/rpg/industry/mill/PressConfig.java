/*
 * Loads press settings from the server's config file once per server and caches the result,
 * including a failure, until clear is called.
 */
package dev.braritec.rpg.industry.mill;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Press settings, schema 1; invalid data pauses pressing. */
public record PressConfig(int schema, boolean enabled, int seeds, int kelp,
        int seedReserve, int fuelTarget, int thermalSeconds) {
    public static final PressConfig DEFAULT = new PressConfig(1, true, 8, 1, 16, 4, 40);
    private static final Map<MinecraftServer, Optional<PressConfig>> CACHE = new WeakHashMap<>();

    /**
     * Any value outside its range is rejected. seedReserve must also be at least seeds, so the
     * default values 8 and 16 pass.
     */
    public PressConfig {
        if (schema != 1 || seeds < 8 || seeds > 32 || kelp < 1 || kelp > 4
                || seedReserve < seeds || seedReserve > 128 || fuelTarget < 1 || fuelTarget > 16
                || thermalSeconds < 10 || thermalSeconds > 80) {
            throw new IllegalArgumentException("Press work and fuel budget");
        }
    }

    public static Optional<PressConfig> get(MinecraftServer server) {
        // A missing file is created from DEFAULT with CREATE_NEW, and DEFAULT is then used. An
        // empty Optional is cached too, so a bad file keeps pressing paused until clear.
        return CACHE.computeIfAbsent(server, ignored -> {
            try {
                Path path = server.getFile("config/forest-pressing.json");
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, new com.google.gson.Gson().toJson(DEFAULT) + "\n",
                            java.nio.file.StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 8192 bytes are refused before they are read.
                if (Files.size(path) > 8192) throw new IllegalArgumentException("Press settings size");
                // An empty file parses to null, which requireNonNull turns into a failure.
                return Optional.of(Objects.requireNonNull(new com.google.gson.Gson().fromJson(
                        Files.readString(path), PressConfig.class)));
            } catch (Exception error) {
                // Only the exception's class name is logged, and the file is left as it was.
                org.slf4j.LoggerFactory.getLogger("ForestPressing").error(
                        "Pressing paused; original settings retained ({})", error.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * Dropping the entry makes the next get read the file again.
     */
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
