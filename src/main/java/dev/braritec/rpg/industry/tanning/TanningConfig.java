/*
 * Holds the tanning balance settings, checks their ranges on construction and loads them once per
 * server from a JSON file. A missing file is created from DEFAULT; an oversized, unreadable or
 * invalid file is logged and cached as empty, which callers treat as tanning paused until clear
 * forces a reload.
 */
package dev.braritec.rpg.industry.tanning;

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

public record TanningConfig(
    boolean enabled, int linedTicks, int ventilatedTicks, int installLevels, int removeLevels,
    int heatReliefPercent, int linedHeatPenaltyPercent, int linedColdRecoveryPercent, int ventilatedColdRecoveryPercent
) {
    /**
     * Defaults of 2400 and 1800 ticks are 120 and 90 seconds.
     */
    public static final TanningConfig DEFAULT = new TanningConfig(true, 2400, 1800, 1, 1, 25, 25, 100, 75);
    /**
     * Weak keys let a stopped server's entry be dropped; an empty Optional is cached too, so a
     * failed load is not retried on every call.
     */
    private static final Map<MinecraftServer, Optional<TanningConfig>> CACHE = new WeakHashMap<>();
    public TanningConfig {
        // Both durations must be whole seconds between 10 seconds and 20 minutes, such as 1800 but
        // not 1810.
        for (int n : new int[] { linedTicks, ventilatedTicks }) if (n < 200 || n > 24_000 || n % 20 != 0) throw new IllegalArgumentException("Tanning duration");
        if (installLevels < 1 || installLevels > 8 || removeLevels < 1 || removeLevels > 8 || heatReliefPercent < 5 || heatReliefPercent > 30
            || linedHeatPenaltyPercent < 10 || linedHeatPenaltyPercent > 40 || linedColdRecoveryPercent < 80 || linedColdRecoveryPercent > 100
            || ventilatedColdRecoveryPercent < 50 || ventilatedColdRecoveryPercent > 80) throw new IllegalArgumentException("Tanning balance");
    }
    /**
     * Any id other than lined_leather gets the ventilated duration.
     */
    public int ticks(String id) { return id.equals("lined_leather") ? linedTicks : ventilatedTicks; }
    public static Optional<TanningConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            try {
                Path p = s.getFile("config/forest-tanning.json");
                // CREATE_NEW makes the write fail rather than overwrite if the file appears in the
                // meantime.
                if (!Files.exists(p)) {
                    Files.createDirectories(p.getParent());
                    Files.writeString(p, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 8 KiB are refused before any parsing.
                if (Files.size(p) > 8192) throw new IllegalArgumentException("Tanning config size");
                // An empty file parses to null, which requireNonNull turns into a failure caught
                // below.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(p), TanningConfig.class)));
            } catch (Exception invalid) {
                LoggerFactory.getLogger("ForestTanning").error("Tanning paused; original settings retained ({})", invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }
    /**
     * Removing the cache entry makes the next get read the file again.
     */
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
