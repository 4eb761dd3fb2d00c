/*
 * Loads the guild project settings for each server from a JSON file in the world's serverconfig
 * folder and checks every numeric field against fixed bounds in the record's compact constructor.
 * get caches one result per server in a weak map. When the file is missing it writes and returns
 * DEFAULT. Any exception while creating, sizing, reading or parsing the file is logged and cached
 * as an empty Optional. clear drops the cached entry so the next get reads the file again.
 */
package dev.braritec.rpg.industry.guild;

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

public record GuildConfig(
        boolean enabled, int maxGuilds, int maxParticipants, int travelCm,
        int repeatWaitTicks) {
    public static final GuildConfig DEFAULT = new GuildConfig(true, 256, 64, 30_000, 1200);
    private static final Map<MinecraftServer, Optional<GuildConfig>> CACHE = new WeakHashMap<>();

    public GuildConfig {
        // Allowed ranges are maxGuilds 1..512, maxParticipants 1..256, travelCm 10000..300000 and
        // repeatWaitTicks 1200..72000. DEFAULT lies inside all of them.
        if (maxGuilds < 1 || maxGuilds > 512 || maxParticipants < 1
                || maxParticipants > 256 || travelCm < 10_000 || travelCm > 300_000
                || repeatWaitTicks < 1200 || repeatWaitTicks > 72_000) {
            throw new IllegalArgumentException("Guild settings bounds");
        }
    }

    public static Optional<GuildConfig> get(MinecraftServer server) {
        // computeIfAbsent also caches the empty Optional, so a failed load stays failed until
        // clear is called for that server.
        return CACHE.computeIfAbsent(server, s -> {
            Path file = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-guilds.json");
            try {
                if (!Files.exists(file)) {
                    Files.createDirectories(file.getParent());
                    // CREATE_NEW throws if the file appeared after the exists check; that
                    // exception falls into the catch and yields an empty result.
                    Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files larger than 8192 bytes are rejected before they are read.
                if (Files.size(file) > 8192) throw new IllegalArgumentException("Guild settings size");
                // Gson returns null for empty input, so an empty file fails here and ends in the
                // catch instead of caching a null record.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(file),
                        GuildConfig.class)));
            } catch (Exception invalid) {
                LoggerFactory.getLogger("ForestGuilds").error(
                        "Guild projects paused; original settings retained ({})",
                        invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
