/*
 * Holds five dungeon reward tick and radius limits, read once per server from a JSON file under
 * the world folder and then cached. On first use a missing file is created with the defaults. A
 * file that is too large, unreadable or unparsable produces an empty result instead, and the claim
 * code treats that as a reason to wait. clear drops the cached entry, so the next get reads the
 * file again.
 */
package dev.braritec.rpg.industry.dungeon;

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

public record DungeonRecoveryConfig(
        int cancellationCooldownTicks, int confirmationTicks, int safeEnemyRadius,
        int checkpointSpacingTicks, int deliveryIntervalTicks
) {
    /**
     * Each default sits at the lower bound of its range, except confirmationTicks, which is 100
     * within 40 to 200.
     */
    public static final DungeonRecoveryConfig DEFAULT = new DungeonRecoveryConfig(1200, 100, 32, 5, 20);
    /**
     * The map is weak on the server, so a stopped server's entry can be collected. An empty result
     * is cached as well, so a bad file keeps answering empty until clear is called.
     */
    private static final Map<MinecraftServer, Optional<DungeonRecoveryConfig>> CACHE = new WeakHashMap<>();
    public DungeonRecoveryConfig {
        // All bounds are inclusive. For example, confirmationTicks of 40 passes, while 39 or 201
        // throws.
        if (cancellationCooldownTicks < 1200 || cancellationCooldownTicks > 72000
                || confirmationTicks < 40 || confirmationTicks > 200
                || safeEnemyRadius < 32 || safeEnemyRadius > 64
                || checkpointSpacingTicks < 5 || checkpointSpacingTicks > 200
                || deliveryIntervalTicks < 20 || deliveryIntervalTicks > 200) {
            throw new IllegalArgumentException("Dungeon recovery limits");
        }
    }
    public static Optional<DungeonRecoveryConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            Path file = s.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig/forest-dungeon-recovery.json");
            try {
                if (!Files.exists(file)) {
                    Files.createDirectories(file.getParent());
                    // CREATE_NEW throws if the file appears between the exists check and the
                    // write, and the catch below turns that into an empty result.
                    Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT)
                            + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // The size is checked before reading, so a file over 4096 bytes is never loaded
                // into memory.
                if (Files.size(file) > 4096) throw new IllegalArgumentException("Dungeon settings size");
                // Gson returns null for empty JSON input, and requireNonNull turns that into an
                // exception, so the result is empty rather than an Optional holding null.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(
                        Files.readString(file), DungeonRecoveryConfig.class)));
            } catch (Exception invalid) {
                // Only the exception's class name is logged.
                LoggerFactory.getLogger("ForestDungeonRewards").error(
                        "New dungeon decisions paused; original settings retained ({})",
                        invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
