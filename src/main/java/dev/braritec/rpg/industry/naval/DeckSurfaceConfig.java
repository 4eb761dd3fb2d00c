/*
 * Loads per-server deck transport limits from a JSON file under the world's serverconfig folder,
 * writing the defaults when the file is missing. The outcome, settings or empty, is memoized per
 * server until clear drops it, so a bad file keeps transport paused until the entry is cleared and
 * the file reread.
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

/** Server-owned deck transport limits.  Invalid files yield no settings, which pauses deck transport. */
public record DeckSurfaceConfig(boolean enabled, int maximumViewers, int actorsPerViewer, int radiusEighths, int updateTicks) {
    public static final DeckSurfaceConfig DEFAULT = new DeckSurfaceConfig(true, 8, 64, 10, 2);

    /**
     * Checks each range and caps total tracked actors: 32 viewers times 64 actors is 2048 and
     * passes, 32 times 128 fails; the defaults give 512.
     */
    public DeckSurfaceConfig {
        if (maximumViewers < 1 || maximumViewers > 32 || actorsPerViewer < 16 || actorsPerViewer > 128
                || maximumViewers * actorsPerViewer > 2_048
                || radiusEighths < 8 || radiusEighths > 16 || updateTicks < 1 || updateTicks > 2)
            throw new IllegalArgumentException("Deck surface limits");
    }

    /**
     * Weak keys let a stopped server's entry be collected; failed loads are cached as empty too.
     */
    private static final Map<MinecraftServer, Optional<DeckSurfaceConfig>> CACHE = new WeakHashMap<>();

    public static Optional<DeckSurfaceConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-deck-surface.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW fails if the file appeared in the meantime, which lands in the
                    // catch and yields empty.
                    Files.writeString(path, Appearance.JSON.toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                if (Files.size(path) > 4_096) throw new IllegalArgumentException("Deck settings size");
                JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                // Keys must match exactly, so a missing, extra or misspelled field is rejected,
                // and enabled must be a JSON boolean rather than a string or number.
                if (!json.keySet().equals(Set.of("enabled", "maximumViewers", "actorsPerViewer", "radiusEighths", "updateTicks"))
                        || !json.get("enabled").isJsonPrimitive() || !json.get("enabled").getAsJsonPrimitive().isBoolean())
                    throw new IllegalArgumentException("Deck settings fields");
                // Each numeric value's JSON text must be one to four digits, rejecting negatives,
                // decimals, exponents and quoted numbers before Gson maps them.
                for (String key : json.keySet()) if (!key.equals("enabled") && !json.get(key).toString().matches("[0-9]{1,4}")) throw new IllegalArgumentException("Deck settings integer");
                return Optional.of(new Gson().fromJson(json, DeckSurfaceConfig.class));
            } catch (Exception invalid) {
                // Only the exception's class name is logged; the file on disk is left as it was.
                LoggerFactory.getLogger("ForestDeck").error("Bedrock deck transport paused; original settings, hull and cargo retained ({})", invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * Drops the memoized result so the next get reads the file again.
     */
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
