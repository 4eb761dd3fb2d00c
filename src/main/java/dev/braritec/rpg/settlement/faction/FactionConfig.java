/*
 * Holds the faction tuning values and rejects any value outside its fixed range when the record is
 * built. Values load once per server from a JSON file under the world folder, and the outcome is
 * cached. If the file is absent, the first call writes DEFAULT to it and uses DEFAULT. Any failure
 * is logged and cached as empty, which callers treat as faction features being off until clear
 * runs.
 */
package dev.braritec.rpg.settlement.faction;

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

/** Bounded faction settings, loaded once per server. */
public record FactionConfig(boolean enabled, int changeTicks, int reputation,
                            int serviceCooldown, int rationPrice, int repairPrice,
                            int guidePrice, int rationTicks, int repairTicks, int guideTicks,
                            int routeLimit, int quoteTicks) {
    /**
     * DEFAULT goes through the same range checks as any other instance, so every value in it must
     * stay within bounds.
     */
    public static final FactionConfig DEFAULT =
            new FactionConfig(true, 24_000, 8, 24_000, 1, 1, 1,
                    20, 60, 40, 512, 600);
    /**
     * An empty result is cached as well, so a bad file is not read again until clear.
     */
    private static final Map<MinecraftServer, Optional<FactionConfig>> CACHE =
            new WeakHashMap<>();
    public FactionConfig {
        // The tick values are compared against game time elsewhere. Ranges are inclusive; for
        // example, changeTicks may be anywhere from 24,000 to 240,000.
        if (changeTicks < 24_000 || changeTicks > 240_000 || reputation < 0 || reputation > 40
                || serviceCooldown < 1_200 || serviceCooldown > 72_000
                || rationPrice < 1 || rationPrice > 8 || repairPrice < 1 || repairPrice > 8
                || guidePrice < 1 || guidePrice > 8 || rationTicks < 20 || rationTicks > 100
                || repairTicks < 40 || repairTicks > 200 || guideTicks < 20 || guideTicks > 100
                || routeLimit < 32 || routeLimit > 2_048 || quoteTicks < 200 || quoteTicks > 1_200)
            throw new IllegalArgumentException("Faction service bounds");
    }

    public static Optional<FactionConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, key -> {
            Path file = key.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig/forest-factions.json");
            try {
                if (!Files.exists(file)) {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, new GsonBuilder()
                                    .setPrettyPrinting().create().toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files larger than 8,192 bytes are rejected before any content is read.
                if (Files.size(file) > 8_192) throw new IllegalArgumentException("Faction settings bound");
                // Gson returns null when the file holds no JSON value, and requireNonNull turns
                // that into the failure path.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(
                        Files.readString(file), FactionConfig.class)));
            } catch (Exception invalid) {
                // Only the exception's class name is logged.
                LoggerFactory.getLogger("ForestFactions").error(
                        "Faction extension paused; original configuration retained ({})",
                        invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
