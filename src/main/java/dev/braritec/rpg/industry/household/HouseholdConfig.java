/*
 * Holds the household limits, read once per server from a JSON file under the world folder and
 * cached by server. When the file is missing, the defaults are written out and used. When reading
 * fails, whether from size, parsing, a null result or the bounds check, the failure is logged and
 * an empty Optional is cached. Household operations stay paused until clear drops the entry and
 * the next get reads the file again.
 */
package dev.braritec.rpg.industry.household;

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

public record HouseholdConfig(boolean enabled, int proposalTicks, int proposalWaitTicks, int maximumPeople,
                              int activeLegaciesPerOwner, int wardsPerGuardian) {
    /**
     * Every default lies inside the bounds checked by the compact constructor, so building it
     * never throws.
     */
    public static final HouseholdConfig DEFAULT = new HouseholdConfig(true, 12_000, 1_200, 4_096, 8, 4);
    /**
     * Weak keys let an entry go when its server is collected, and a cached empty Optional keeps a
     * bad file from being re-read on every call.
     */
    private static final Map<MinecraftServer, Optional<HouseholdConfig>> CACHE = new WeakHashMap<>();

    public HouseholdConfig {
        // Each limit is an inclusive range, for example proposalTicks 1200 to 72000 and
        // wardsPerGuardian 1 to 8, so a value of 0 or 9 wards makes loading fail.
        if (proposalTicks < 1_200 || proposalTicks > 72_000 || proposalWaitTicks < 200 || proposalWaitTicks > 72_000
                || maximumPeople < 2 || maximumPeople > 8_192 || activeLegaciesPerOwner < 1
                || activeLegaciesPerOwner > 16 || wardsPerGuardian < 1 || wardsPerGuardian > 8)
            throw new IllegalArgumentException("Household configuration bounds");
    }

    public static Optional<HouseholdConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, active -> {
            Path path = active.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-households.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    String json = new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n";
                    // CREATE_NEW throws if the file appears between the exists check and the
                    // write, and the catch below then turns that into an empty result.
                    Files.writeString(path, json, StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files larger than 8192 bytes are refused before they are read.
                if (Files.size(path) > 8_192) throw new IllegalArgumentException("Household configuration size");
                // Gson yields null for empty input, and requireNonNull turns that into the
                // exception path.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(path), HouseholdConfig.class)));
            } catch (Exception invalid) {
                LoggerFactory.getLogger("ForestHouseholds").error(
                        "Household operations paused; original configuration retained ({})", invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * Removing the entry makes the next get read the file again, including after an earlier
     * failure.
     */
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
