/*
 * Immutable ram tuning, read once per server from a JSON file and cached. get writes DEFAULT to
 * the file when it is absent and otherwise parses the file. The compact constructor rejects a
 * wrong schema or any field outside its range. Any failure caches an empty Optional, which stays
 * in place until clear removes the server's entry.
 */
package dev.braritec.rpg.industry.siege.ram;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public record RamConfig(int schema, boolean enabled, int strokeTicks, int basePressureTicks,
        int pressurePerDoorTnt, int blockHeartbeatTicks, int formHeartbeatTicks, int activePerWorld,
        int helperSearchTicks, int helperRange, int closeTicks, int spareAtUses) {
    /**
     * Every DEFAULT value lies inside the bounds checked below, so a freshly written file is
     * valid.
     */
    public static final RamConfig DEFAULT = new RamConfig(1, true, 20, 40, 10, 12, 40, 32, 40, 8, 10, 12);
    /**
     * Weak keys let a stopped server's entry be collected. Failures are cached too, so a bad file
     * is not reread on every call.
     */
    private static final Map<MinecraftServer, Optional<RamConfig>> CACHE = new WeakHashMap<>();

    public RamConfig {
        if (schema != 1) throw new IllegalArgumentException("Ram settings schema");
        bound(strokeTicks, 20, 60); bound(basePressureTicks, 40, 120);
        bound(pressurePerDoorTnt, 5, 20); bound(blockHeartbeatTicks, 8, 20);
        bound(formHeartbeatTicks, 20, 60); bound(activePerWorld, 4, 64);
        bound(helperSearchTicks, 20, 100); bound(helperRange, 4, 12);
        bound(closeTicks, 5, 20); bound(spareAtUses, 2, 24);
    }

    private static void bound(int value, int min, int max) {
        if (value < min || value > max) throw new IllegalArgumentException("Ram budget");
    }

    public static Optional<RamConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, current -> {
            try {
                var path = current.getFile("config/forest-ram.json");
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW fails if the file appeared in the meantime, which lands in the
                    // catch and yields empty.
                    Files.writeString(path, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 8192 bytes are rejected before their contents are read.
                if (Files.size(path) > 8192) throw new IllegalArgumentException("Ram settings size");
                return Optional.of(Objects.requireNonNull(new Gson()
                        .fromJson(Files.readString(path), RamConfig.class)));
            } catch (Exception invalid) {
                // I/O, parse and validation failures alike log only the exception's class name and
                // return empty.
                LoggerFactory.getLogger("ForestSiege")
                        .error("Rams paused; original settings retained ({})", invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
