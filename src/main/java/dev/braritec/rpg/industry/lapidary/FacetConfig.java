/*
 * Loads the lapidary settings for each server from a JSON file in the world folder and caches the
 * result per server instance. On first use with no file, the defaults are written out and used.
 * Any failure while reading, checking the size or parsing is logged and cached as an empty
 * Optional, so callers treat the feature as paused until clear removes that entry.
 */
package dev.braritec.rpg.industry.lapidary;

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

public record FacetConfig(boolean enabled, int rangeBlocks,
        int longDrawTicks, int quickDrawTicks, int extraStones,
        int casts, int installLevels, int extractLevels) {

    public static final FacetConfig DEFAULT =
            new FacetConfig(true, 4, 6, 4, 1, 24, 2, 1);
    /**
     * Weak keys stop the cache from holding a server in memory after it is gone. Failures are
     * cached as well as successes, so a broken file is not read again until clear runs.
     */
    private static final Map<MinecraftServer, Optional<FacetConfig>> CACHE =
            new WeakHashMap<>();

    /**
     * Sets the same ranges FacetBinding enforces, so fresh always builds a binding that passes its
     * constructor.
     */
    public FacetConfig {
        if (rangeBlocks < 2 || rangeBlocks > 6
                || longDrawTicks < 1 || longDrawTicks > 8
                || quickDrawTicks < 1 || quickDrawTicks > 6
                || extraStones < 1 || extraStones > 3
                || casts < 8 || casts > 64
                || installLevels < 1 || installLevels > 8
                || extractLevels < 1 || extractLevels > 8) {
            throw new IllegalArgumentException("Facet budget bounds");
        }
    }

    public static Optional<FacetConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            Path path = s.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig/forest-lapidary.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW makes the write fail if the file appears after the existence
                    // check, and that failure goes to the catch block.
                    Files.writeString(path, new GsonBuilder()
                                    .setPrettyPrinting().create().toJson(DEFAULT)
                                    + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 4096 bytes are refused before they are read.
                if (Files.size(path) > 4096) throw new IllegalArgumentException(
                        "Facet settings size");
                // requireNonNull turns the null that Gson returns for an empty file into an
                // exception.
                return Optional.of(Objects.requireNonNull(
                        new Gson().fromJson(Files.readString(path),
                                FacetConfig.class)));
            } catch (Exception e) {
                // Only the exception's class name is logged, and the empty result is cached.
                LoggerFactory.getLogger("ForestLapidary").error(
                    "Lapidary paused; original settings retained ({})",
                    e.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * The next get reads the file again.
     */
    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
