/*
 * Loads one chronomancy budget per running server from a JSON file in the world's serverconfig
 * folder, writing the defaults there on first use. get reads and caches the result, and clear
 * drops a server's entry so the next get reads the file again. The record's compact constructor
 * rejects any budget outside its fixed ranges.
 */
package dev.braritec.rpg.industry.spell;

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

/** Persistent server-owned chronomancy budgets, validated on construction and cached per server. */
public record ChronomancyConfig(boolean enabled, int draw, int fieldTicks, int slowTicks,
        int cooldown, int radius, int arrows, int perWorld, int perServer, int scansPerTick,
        int candidates, int shards, int stones, int redstone, int percent) {
    public static final ChronomancyConfig DEFAULT = new ChronomancyConfig(true, 14, 80, 40,
            400, 4, 4, 4, 8, 8, 64, 2, 1, 1, 50);
    /**
     * Weakly keyed by server so a stopped server's entry can be collected; an empty Optional is
     * cached too, so a failed read is not retried until clear is called.
     */
    private static final Map<MinecraftServer, Optional<ChronomancyConfig>> CACHE =
            new WeakHashMap<>();

    public static Optional<ChronomancyConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-chronomancy.json");
            try {
                // A missing file gets the defaults written with CREATE_NEW, which fails rather
                // than overwrite a file that appeared in the meantime.
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, new GsonBuilder()
                            .setPrettyPrinting().create().toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 4096 bytes are refused before they are read.
                if (Files.size(path) > 4096) { throw new IllegalArgumentException(
                        "Chronomancy settings size"); }
                // An empty file parses to null, which requireNonNull turns into an exception and
                // so into an empty result.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(path),
                        ChronomancyConfig.class)));
            } catch (Exception invalid) {
                // Only the exception's class name is logged; callers see the failure only as the
                // empty Optional.
                LoggerFactory.getLogger("ForestChronomancy").error(
                        "Local chronomancy paused; original settings retained ({})",
                        invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(MinecraftServer s) { CACHE.remove(s); }

    /**
     * Some ranges tie fields together: slowTicks cannot exceed fieldTicks, cooldown must cover
     * fieldTicks + slowTicks + 80 (defaults 80 + 40 + 80 = 200, within 400), and perServer must
     * lie between perWorld and 2 × scansPerTick (defaults 4 ≤ 8 ≤ 16).
     */
    public ChronomancyConfig { if (draw < 10 || draw > 40 || fieldTicks < 40 ||
            fieldTicks > 120 || slowTicks < 20 || slowTicks > 60 || slowTicks > fieldTicks ||
            cooldown < fieldTicks + slowTicks + 80 || cooldown > 2400 || radius < 2 ||
            radius > 5 || arrows < 1 || arrows > 4 || perWorld < 1 || perWorld > 16 ||
            perServer < perWorld || perServer > 32 || scansPerTick < 1 ||
            scansPerTick > 16 || perServer > 2 * scansPerTick || candidates < 8 ||
            candidates > 64 || shards < 1 || shards > 8 || stones < 1 || stones > 4 ||
            redstone < 1 || redstone > 4 || percent < 40 || percent > 75) {
        throw new IllegalArgumentException("Local chronomancy budget"); } }
}
