/*
 * Loads per-server trade route settings from a world-relative JSON file and caches the result per
 * server. A missing file is created with defaults. Any failure is logged and cached as empty until
 * clear runs, so callers see empty rather than an exception.
 */
package dev.braritec.rpg.settlement.colony;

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

public record TradeRouteConfig(boolean enabled, int firstDelivery, int repeatDelivery) {
    public static final TradeRouteConfig DEFAULT = new TradeRouteConfig(true, 16, 16);
    /**
     * Weak keys let an entry go away once nothing else holds its server.
     */
    private static final Map<MinecraftServer, Optional<TradeRouteConfig>> CACHE = new WeakHashMap<>();

    public TradeRouteConfig {
        // Both delivery goals must lie within 1..64.
        if (firstDelivery < 1 || firstDelivery > 64 || repeatDelivery < 1 || repeatDelivery > 64) {
            throw new IllegalArgumentException("Trade route goals");
        }
    }

    public static Optional<TradeRouteConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, current -> {
            Path file = current.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-trade-route.json");
            try {
                // CREATE_NEW makes the write fail, rather than overwrite, if a file appears in the
                // meantime. That failure is caught below and gives empty.
                if (!Files.exists(file)) {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 4096 bytes are rejected before reading.
                if (Files.size(file) > 4096L) throw new IllegalArgumentException("Trade route settings bound");
                // Gson gives null for an empty file, and requireNonNull turns that into a failure.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(file),
                        TradeRouteConfig.class)));
            } catch (Exception invalid) {
                // Only the exception class name is logged. The empty result is cached, so later
                // calls do not retry.
                LoggerFactory.getLogger("ForestTradeRoute").error(
                        "Trade route adventure paused; original settings and progress retained ({})",
                        invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * Drops the cached result so the next get reads the file again.
     */
    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
