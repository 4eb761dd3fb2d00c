/*
 * Loads the mill's timing and cost settings from config/forest-milling.json once per server and
 * caches the result. A missing file is created with the defaults, and the defaults are used. An
 * oversized, unreadable or invalid file logs an error and yields an empty Optional. Because that
 * empty result is cached as well, a failure persists until clear drops the entry.
 */
package dev.braritec.rpg.industry.mill;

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

public record MillConfig(boolean enabled, int steps, int stepTicks, int manualEffort, int driveCost) {
    /**
     * The defaults are three steps of 20 ticks each, manual effort 2 and drive cost 2, all within
     * the constructor's limits.
     */
    public static final MillConfig DEFAULT = new MillConfig(true, 3, 20, 2, 2);
    private static final Map<MinecraftServer, Optional<MillConfig>> CACHE = new WeakHashMap<>();
    /**
     * Any value outside these ranges throws, for example steps 0 or stepTicks 5.
     */
    public MillConfig {
        if (steps < 1 || steps > 20 || stepTicks < 10 || stepTicks > 100
                || manualEffort < 1 || manualEffort > 10 || driveCost < 1 || driveCost > 16)
            throw new IllegalArgumentException("Mill work budget");
    }
    public static Optional<MillConfig> get(MinecraftServer s) { return CACHE.computeIfAbsent(s, k -> {
        try {
            Path p = s.getFile("config/forest-milling.json");
            if (!Files.exists(p)) {
                Files.createDirectories(p.getParent());
                // CREATE_NEW fails if the file appeared after the existence check; that exception
                // reaches the catch and yields an empty result.
                Files.writeString(p, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                return Optional.of(DEFAULT);
            }
            // Files over 8192 bytes are refused before they are read.
            if (Files.size(p) > 8192) throw new IllegalArgumentException("Mill config size");
            // Gson returns null for empty input; requireNonNull turns that into an exception, so
            // an empty file is handled like any other bad file.
            return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(p),
                    MillConfig.class)));
        } catch (Exception invalid) {
            // Only the exception's class name is logged, not its message.
            LoggerFactory.getLogger("ForestMilling").error(
                    "Milling paused; invalid original settings retained ({})", invalid.getClass().getSimpleName());
            return Optional.empty();
        }
    }); }
    public static void clear(MinecraftServer s) { CACHE.remove(s); }
}
