/*
 * Holds the server's jewelry balance settings, read once per server from
 * serverconfig/forest-jewelry.json in the world folder and cached. The constructor rejects any
 * value outside its allowed range. get turns any read, parse or range failure into an empty
 * result, which callers treat as paused. clear drops the cache entry so the next get reads the
 * file again.
 */
package dev.braritec.rpg.industry.jewelry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public record JewelryConfig(
    boolean enabled,
    int attunementLapis,
    int switchCooldown,
    int extraFuel,
    int projectedReach,
    int projectedPercent,
    int carriedPercent,
    int radius,
    int projectedInterceptions,
    int carriedInterceptions,
    int fieldsPerWorld
) {
    /**
     * The defaults sit inside every range checked below; for example, projectedReach 10 falls
     * within 7–12.
     */
    public static final JewelryConfig DEFAULT =
        new JewelryConfig(true, 1, 400, 1, 10, 60, 50, 2, 4, 3, 16);
    /**
     * Weak keys let a stopped server's entry be collected. A failed load is cached as empty too,
     * so it stays paused until clear is called.
     */
    private static final Map<MinecraftServer, Optional<JewelryConfig>> CACHE = new WeakHashMap<>();

    public JewelryConfig {
        if (attunementLapis < 1 || attunementLapis > 8
            || switchCooldown < 400 || switchCooldown > 2400
            || extraFuel < 1 || extraFuel > 4
            || projectedReach < 7 || projectedReach > 12
            || projectedPercent < 40 || projectedPercent > 70
            || carriedPercent < 35 || carriedPercent > 60
            || radius < 1 || radius > 2
            || projectedInterceptions < 1 || projectedInterceptions > 4
            || carriedInterceptions < 1 || carriedInterceptions > 3
            || fieldsPerWorld < 1 || fieldsPerWorld > 32) {
            throw new IllegalArgumentException("Jewelry support budget");
        }
    }

    public static Optional<JewelryConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, current -> {
            var file = current.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/forest-jewelry.json");
            try {
                // A missing file is written with the defaults. CREATE_NEW fails if the file
                // appears in the meantime, and that failure lands in the catch.
                if (!Files.exists(file)) {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, new GsonBuilder().setPrettyPrinting()
                        .create().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 4096 bytes are refused before reading; requireNonNull covers an empty
                // file, which Gson parses to null.
                if (Files.size(file) > 4096) throw new IllegalArgumentException("Jewelry settings size");
                return Optional.of(Objects.requireNonNull(new Gson()
                    .fromJson(Files.readString(file), JewelryConfig.class)));
            } catch (Exception invalid) {
                LoggerFactory.getLogger("ForestJewelry")
                    .error("Jewelry support paused; original settings retained ({})",
                        invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    public static void clear(MinecraftServer server) {
        CACHE.remove(server);
    }
}
