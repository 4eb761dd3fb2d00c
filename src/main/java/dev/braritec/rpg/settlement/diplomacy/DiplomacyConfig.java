/*
 * Loads diplomacy tuning for a server from a JSON file in the world folder, writing the defaults
 * there on first run, and caches the result per server so the file is read at most once until
 * clear drops the entry. A failed load is cached as an empty Optional, which callers see as
 * diplomacy being unavailable, and the compact constructor range-checks every value, DEFAULT
 * included.
 */
package dev.braritec.rpg.settlement.diplomacy;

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

public record DiplomacyConfig(
        boolean enabled,
        boolean naturalNegotiation,
        int maximumPerTown,
        int proposalTicks,
        int durationTicks,
        int negotiationWaitTicks,
        int npcIntervalTicks,
        int rivalReputation
) {
    public static final DiplomacyConfig DEFAULT =
            new DiplomacyConfig(true, true, 4, 12_000, 72_000, 12_000, 200, 20);
    /**
     * Weakly keyed so an entry goes away with its server object; a cached empty result stays until
     * clear is called.
     */
    private static final Map<MinecraftServer, Optional<DiplomacyConfig>> CACHE = new WeakHashMap<>();

    public DiplomacyConfig {
        // Tick bounds assume 20 ticks per second, so 1,200 is one minute; DEFAULT's proposalTicks
        // of 12,000 is ten minutes and its durationTicks of 72,000 is one hour.
        if (maximumPerTown < 1 || maximumPerTown > 8 || proposalTicks < 1_200 || proposalTicks > 48_000
                || durationTicks < 1_200 || durationTicks > 240_000 || negotiationWaitTicks < 1_200
                || negotiationWaitTicks > 48_000 || npcIntervalTicks < 100 || npcIntervalTicks > 2_400
                || rivalReputation < 1 || rivalReputation > 100) {
            throw new IllegalArgumentException("Diplomacy tuning bounds");
        }
    }

    public static Optional<DiplomacyConfig> get(final MinecraftServer server) {
        return CACHE.computeIfAbsent(server, active -> {
            final Path path = active.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig/forest-diplomacy.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW makes the write fail rather than overwrite if the file appears
                    // after the exists check; that failure lands in the catch and yields an empty
                    // result.
                    Files.writeString(path,
                            new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + '\n',
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 4 KiB are rejected before any reading or parsing.
                if (Files.size(path) > 4_096L) {
                    throw new IllegalArgumentException("Diplomacy settings size");
                }
                // requireNonNull turns a null parse result into an exception, so it is logged and
                // cached as empty like any other failure.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(
                        Files.readString(path), DiplomacyConfig.class)));
            } catch (final Exception invalid) {
                LoggerFactory.getLogger("ForestDiplomacy")
                        .error("Diplomacy paused; original settings retained ({})",
                                invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(final MinecraftServer server) {
        CACHE.remove(server);
    }
}
