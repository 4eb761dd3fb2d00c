/*
 * Loads the projection settings for each server from a JSON file in the world's serverconfig
 * folder, and caches the result per server. The first access with no file writes the defaults and
 * uses them. Otherwise the file is read, capped at 4096 bytes, and parsed by Gson into this
 * record, whose constructor rejects out-of-range values. Any failure is logged and cached as
 * empty, and clear drops the cached entry so that the next get reads the file again.
 */
package dev.braritec.rpg.industry.spirit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public record AstralConfig(
        boolean enabled,
        int durationTicks,
        int cooldownTicks,
        int effort,
        int amethyst,
        double range) {
    /**
     * Fits inside every bound below: 200 ticks of projection (10 seconds at 20 ticks), a 1200-tick
     * cooldown and a range of 12 blocks.
     */
    public static final AstralConfig DEFAULT = new AstralConfig(true, 200, 1_200, 8, 1,
            12.0D);
    /**
     * Weak keys let a stopped server be collected. A cached empty result keeps new projections
     * paused until clear is called.
     */
    private static final Map<net.minecraft.server.MinecraftServer, Optional<AstralConfig>> CACHE = new java.util.WeakHashMap<>();

    public AstralConfig {
        // Every constructed instance, including a parsed one, must pass these ranges. For example,
        // a range of 9.5 or a duration of 401 throws.
        if (durationTicks < 100 || durationTicks > 400 || cooldownTicks < 600 || cooldownTicks > 3_600
                || effort < 4 || effort > 20 || amethyst < 1 || amethyst > 4
                || !Double.isFinite(range) || range < 10.0D || range > 16.0D) {
            throw new IllegalArgumentException("Prepared projection limits");
        }
    }

    public static Optional<AstralConfig> get(net.minecraft.server.MinecraftServer server) {
        return CACHE.computeIfAbsent(server, key -> {
            Path path = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-astral.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW never overwrites a file. If the file appeared in the meantime,
                    // the write throws and the catch below returns empty.
                    Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                if (Files.size(path) > 4_096) {
                    throw new IllegalArgumentException("Projection settings size");
                }
                // Gson yields null for empty content, so requireNonNull turns a blank file into a
                // caught failure.
                return Optional.of(Objects.requireNonNull(
                        new Gson().fromJson(Files.readString(path), AstralConfig.class)));
            } catch (Exception bad) {
                LoggerFactory.getLogger("ForestAstral").error(
                        "New projections paused; original settings retained ({})",
                        bad.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(net.minecraft.server.MinecraftServer server) {
        CACHE.remove(server);
    }
}
