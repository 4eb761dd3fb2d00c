/*
 * Loads the hearing settings for a server from serverconfig/forest-civic-hearings.json under the
 * world root and caches the result per server. On first use a missing file is created with the
 * defaults. An unreadable, oversized or out-of-range file yields an empty Optional. That empty
 * result stays cached until clear, so the file is read once per server rather than on every call.
 */
package dev.braritec.rpg.settlement.justice;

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

public record JusticeConfig(boolean enabled, int restitutionBread, int quoteTicks, int idleTicks) {
    public static final JusticeConfig DEFAULT = new JusticeConfig(true, 4, 200, 1200);
    private static final Map<MinecraftServer, Optional<JusticeConfig>> CACHE = new WeakHashMap<>();

    /**
     * Every field must lie in a fixed range; DEFAULT (4 bread, 200 quote ticks, 1200 idle ticks)
     * falls inside all of them.
     */
    public JusticeConfig {
        if (restitutionBread < 1 || restitutionBread > 16 || quoteTicks < 100 || quoteTicks > 600
                || idleTicks < 400 || idleTicks > 3600) {
            throw new IllegalArgumentException("Civic hearing terms");
        }
    }

    public static Optional<JusticeConfig> get(MinecraftServer server) {
        // computeIfAbsent stores the empty Optional as well, so a broken file is not reread until
        // clear runs. The weak keys let a stopped server's entry be collected.
        return CACHE.computeIfAbsent(server, key -> {
            Path path = key.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-civic-hearings.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW makes the write fail if the file appeared in the meantime, and
                    // that failure ends in the catch below.
                    Files.writeString(path,
                            new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // The size is checked before the contents are read, which caps parsing at 4096
                // bytes.
                if (Files.size(path) > 4096L) {
                    throw new IllegalArgumentException("Civic settings size");
                }
                // Gson returns null for empty content; requireNonNull turns that into an exception
                // so it is handled like any other invalid file.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(path),
                        JusticeConfig.class)));
            } catch (Exception invalid) {
                LoggerFactory.getLogger("ForestCivicJustice")
                        .error("New civic hearings paused; original settings retained ({})",
                                invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * Dropping the entry makes the next get read the file again.
     */
    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
