/*
 * Holds the colony simulation's tuning values, loaded once per server from
 * config/forest-colonies.json with Gson. Values are cached per server until clear is called. A
 * missing file is created with DEFAULT's values and DEFAULT is returned. The compact constructor
 * checks each field against fixed bounds, and an out-of-range value throws
 * IllegalArgumentException naming the field and its allowed range.
 */
package dev.braritec.rpg.settlement.colony;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public record ColonyConfig(boolean enabled, int planningTicks, int worldsPerTick, int coloniesPerWorld,
        int workersPerColony, int jobsPerColony, int residentsPerColony, int scanCells, int radius,
        int taskTicks, int blockedRetryTicks, int abstractCatchupTicks, int abstractBatches,
        int foodPerResidentDay, int recoveryMealsPerDay, int constructionBlocksPerStep,
        int socialParticipants, int socialIntervalTicks) {
    /**
     * Values follow the component order. For example, planningTicks is 40, radius is 32 and
     * socialIntervalTicks is 600, and each lies within its range below.
     */
    public static final ColonyConfig DEFAULT = new ColonyConfig(true, 40, 1, 4, 6, 24, 24,
            48, 32, 60, 200, 12000, 8, 1, 3, 1, 4, 600);
    private static final Map<MinecraftServer, ColonyConfig> CACHE = new WeakHashMap<>();

    public ColonyConfig {
        range(planningTicks, 20, 1200, "planningTicks"); range(worldsPerTick, 1, 4, "worldsPerTick");
        range(coloniesPerWorld, 1, 16, "coloniesPerWorld");
        range(workersPerColony, 1, 12, "workersPerColony");
        range(jobsPerColony, 4, 64, "jobsPerColony");
        range(residentsPerColony, 4, 48, "residentsPerColony");
        range(scanCells, 8, 128, "scanCells"); range(radius, 16, 48, "radius");
        range(taskTicks, 20, 600, "taskTicks"); range(blockedRetryTicks, 40, 2400, "blockedRetryTicks");
        range(abstractCatchupTicks, 0, 24000, "abstractCatchupTicks");
        range(abstractBatches, 0, 16, "abstractBatches");
        range(foodPerResidentDay, 1, 3, "foodPerResidentDay");
        range(recoveryMealsPerDay, 0, 6, "recoveryMealsPerDay");
        // The range 1..1 accepts only the value 1.
        range(constructionBlocksPerStep, 1, 1, "constructionBlocksPerStep");
        range(socialParticipants, 2, 6, "socialParticipants");
        range(socialIntervalTicks, 200, 2400, "socialIntervalTicks");
    }

    private static void range(int value, int lower, int upper, String name) {
        if (value < lower || value > upper) throw new IllegalArgumentException(
                "forest-colonies: " + name + " must be " + lower + ".." + upper);
    }

    public static ColonyConfig get(MinecraftServer server) {
        // When the loader throws, computeIfAbsent caches nothing, so the next get reads the file
        // again.
        return CACHE.computeIfAbsent(server, s -> {
            Path path = s.getFile("config/forest-colonies.json"); Gson json = new Gson();
            try {
                if (!Files.exists(path)) { Files.createDirectories(path.getParent());
                    Files.writeString(path, json.toJson(DEFAULT) + "\n"); return DEFAULT; }
                // Files over 32,768 bytes are rejected before their content is read.
                if (Files.size(path) > 32_768) throw new IllegalArgumentException("forest-colonies config exceeds 32 KiB");
                var value = json.fromJson(Files.readString(path), ColonyConfig.class);
                // Gson yields null for empty content, which is turned into a NullPointerException
                // here.
                return Objects.requireNonNull(value, "Empty colony config");
            } catch (IOException error) { throw new IllegalStateException("Cannot read colony configuration", error); }
        });
    }
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
