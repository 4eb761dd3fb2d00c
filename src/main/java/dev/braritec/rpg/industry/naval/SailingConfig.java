/*
 * Loads the sailing wind-assist settings from a JSON file in the world folder once per server and
 * caches the result. If the file is missing, defaults are written to it and used. If the file is
 * invalid, the error is logged and empty is returned, and the file is left as it is. clear removes
 * the cached entry so the next get reads the file again, and the constructor enforces every limit.
 */
package dev.braritec.rpg.industry.naval;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.account.Appearance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public record SailingConfig(boolean enabled, int maximumAssistPercent, int periodTicks,
                            int transitionTicks, int calmPercent) {
    /**
     * The defaults pass the constructor's checks: 1200 transition ticks is within half of 4800,
     * which is 2400.
     */
    public static final SailingConfig DEFAULT = new SailingConfig(true, 15, 4800, 1200, 20);
    /**
     * Keys are weak, so a cached entry does not keep a server object reachable. Empty results are
     * cached too, so a bad file is not read again until clear runs.
     */
    private static final Map<MinecraftServer, Optional<SailingConfig>> CACHE = new WeakHashMap<>();

    public SailingConfig {
        // Transition ticks may be at most half the period; for example, a period of 2400 allows
        // transitions from 200 to 1200.
        if (maximumAssistPercent < 0 || maximumAssistPercent > 25 || periodTicks < 2400
                || periodTicks > 24000 || transitionTicks < 200
                || transitionTicks > periodTicks / 2 || calmPercent < 0 || calmPercent > 60) {
            throw new IllegalArgumentException("Sailing limits");
        }
    }

    public static Optional<SailingConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-sailing.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW fails if the file appeared after the exists check, and that
                    // failure falls into the catch below.
                    Files.writeString(path, Appearance.JSON.toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files larger than 4096 bytes are rejected before they are read.
                if (Files.size(path) > 4096) throw new IllegalArgumentException("Sailing settings size");
                JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                // Requires exactly these five keys, so an extra or missing key fails. enabled must
                // be a JSON boolean.
                if (!json.keySet().equals(Set.of("enabled", "maximumAssistPercent",
                        "periodTicks", "transitionTicks", "calmPercent"))
                        || !json.get("enabled").isJsonPrimitive()
                        || !json.get("enabled").getAsJsonPrimitive().isBoolean()) {
                    throw new IllegalArgumentException("Sailing fields");
                }
                // Every other value must print as one to five digits. This rules out negatives,
                // decimals, exponents and quoted strings: 4800 passes, but "4800" fails because of
                // its quotes.
                for (String key : json.keySet()) if (!key.equals("enabled")
                        && !json.get(key).toString().matches("[0-9]{1,5}")) {
                    throw new IllegalArgumentException("Sailing integer");
                }
                // Gson builds the record through its canonical constructor, so a range violation
                // throws and is caught below.
                return Optional.of(new Gson().fromJson(json, SailingConfig.class));
            } catch (Exception invalid) {
                LoggerFactory.getLogger("ForestSailing")
                        .error("Wind assistance paused; original settings and ships retained ({})",
                                invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
