/*
 * Loads and caches per-server settings for origin introductions from a JSON file in the world's
 * serverconfig folder. The first call for a server writes the defaults when no file exists. Later
 * calls reuse the cached result until clear drops it, and this includes an empty result after a
 * failed read. Every instance passes the bounds check in the compact constructor, so callers can
 * rely on its ranges.
 */
package dev.braritec.rpg.industry.origin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public record OriginConfig(
        boolean enabled,
        int harvestGoal,
        int travelCm,
        int maximumPlayers) {
    public static final OriginConfig DEFAULT = new OriginConfig(true, 4, 20_000, 16_384);
    /**
     * Weak keys let the entry for a discarded server be collected. An empty Optional is cached as
     * well, so a broken file is not read again until clear runs.
     */
    private static final Map<MinecraftServer, Optional<OriginConfig>> CACHE = new WeakHashMap<>();

    public OriginConfig {
        // The ranges are harvestGoal 2–16, travelCm 10,000–100,000 and maximumPlayers 1–32,768. A
        // file value such as harvestGoal 1 makes parsing throw here, and the catch below turns
        // that into an empty result.
        if (harvestGoal < 2 || harvestGoal > 16 || travelCm < 10_000 || travelCm > 100_000
                || maximumPlayers < 1 || maximumPlayers > 32_768) {
            throw new IllegalArgumentException("Origin configuration bounds");
        }
    }

    public static Optional<OriginConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            Path file = s.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig")
                    .resolve("forest-origins.json");
            try {
                if (!Files.exists(file)) {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, new GsonBuilder()
                            .setPrettyPrinting()
                            .create()
                            .toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                if (Files.size(file) > 8192) {
                    throw new IllegalArgumentException("Origin configuration size");
                }
                // An empty file makes fromJson return null, and requireNonNull turns that into an
                // exception instead of a null config.
                return Optional.of(Objects.requireNonNull(new Gson()
                        .fromJson(Files.readString(file), OriginConfig.class)));
            } catch (Exception invalid) {
                // Only the exception class name is logged, the file is left as it is, and
                // introductions stay off until clear is called.
                LoggerFactory.getLogger("ForestOrigins")
                        .error("Origin introductions paused; original settings preserved ({})",
                                invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
