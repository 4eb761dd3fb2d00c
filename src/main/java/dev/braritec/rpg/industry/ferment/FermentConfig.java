/*
 * Per-server maturation settings, loaded once from a JSON file and cached. The first get for a
 * server writes the defaults when the file is absent and otherwise parses it. Any failure is
 * logged and cached as an empty result until clear removes the entry, after which the next get
 * reads the file again. The record constructor rejects out-of-range values.
 */
package dev.braritec.rpg.industry.ferment;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public record FermentConfig(boolean enabled, int picklingTicks, int cordialTicks, int cheeseTicks, int butterTicks,
        int communityStockTarget) {
    public static final FermentConfig DEFAULT = new FermentConfig(true, 2400, 3600, 4800, 2400, 8);
    private static final Map<MinecraftServer, Optional<FermentConfig>> CACHE = new WeakHashMap<>();

    public FermentConfig {
        for (int ticks : new int[] {picklingTicks, cordialTicks, cheeseTicks, butterTicks}) {
            // Each duration must lie in 200..24000 ticks and be a whole number of seconds. For
            // example, 2400 passes, 2410 fails the modulo check and 100 fails the lower bound.
            if (ticks < 200 || ticks > 24000 || ticks % 20 != 0) {
                throw new IllegalArgumentException("Maturation duration");
            }
        }
        if (communityStockTarget < 0 || communityStockTarget > 64) {
            throw new IllegalArgumentException("Maturation stock target");
        }
    }

    public int ticks(String recipe) {
        return switch (recipe) {
            case "pickled_roots" -> picklingTicks;
            case "orchard_cordial" -> cordialTicks;
            case "herb_cheese" -> cheeseTicks;
            case "churned_butter" -> butterTicks;
            default -> throw new IllegalArgumentException(recipe);
        };
    }

    public static Optional<FermentConfig> get(MinecraftServer server) {
        // Weak keys let a discarded server's entry be collected. A cached empty result is returned
        // as is, so a corrected file is not read until clear runs.
        return CACHE.computeIfAbsent(server, current -> {
            try {
                Path path = current.getFile("config/forest-fermentation.json");
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Several cases throw and end in the catch below: a file over 8192 bytes, a null
                // parse result, and a file that appears between the exists check and CREATE_NEW.
                if (Files.size(path) > 8192L) throw new IllegalArgumentException("Maturation config size");
                return Optional.of(Objects.requireNonNull(
                        new Gson().fromJson(Files.readString(path), FermentConfig.class)));
            } catch (Exception invalid) {
                LoggerFactory.getLogger("ForestMaturation")
                        .error("Maturation paused; original configuration retained ({})",
                                invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
