/*
 * Loads the cargo tuning for a server from a JSON file under the world's serverconfig folder and
 * caches the result per server. With no file present, the defaults are written out pretty-printed
 * and returned. An oversized or unreadable file yields an empty Optional, as does one whose values
 * fail the record constructors' bounds. The cache keeps that empty result too, so a bad file is
 * not read again until clear is called for that server.
 */
package dev.braritec.rpg.industry.cargo;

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

public record CargoConfig(boolean enabled, int activePerPlayer, int receipts, int knownCounters, int dutyPercent,
        int negotiatedPercent, int negotiationReputation, int purchasesPerTownDay, int inspectionsPerTick,
        int warningTicks, int handoverTicks, int menuTicks, Needs needs) {

    /**
     * Per-good batch and goal sizes plus a buy percentage: each batch is 1 to 16, each goal is
     * between its batch and 128, and buyPercent is 10 to 40.
     */
    public record Needs(int ironBatch, int fuelBatch, int bookBatch, int ironGoal, int fuelGoal, int bookGoal,
            int buyPercent) {
        public static final Needs DEFAULT = new Needs(4, 8, 2, 12, 24, 8, 25);

        /**
         * Each goal must hold at least one batch, so ironBatch 4 with ironGoal 3 throws, while the
         * defaults 4 and 12 pass.
         */
        public Needs {
            if (ironBatch < 1 || ironBatch > 16 || fuelBatch < 1 || fuelBatch > 16 || bookBatch < 1 || bookBatch > 16
                    || ironGoal < ironBatch || ironGoal > 128 || fuelGoal < fuelBatch || fuelGoal > 128
                    || bookGoal < bookBatch || bookGoal > 128 || buyPercent < 10 || buyPercent > 40)
                throw new IllegalArgumentException("Cargo needs and prices");
        }
    }

    /**
     * The defaults meet every bound below, including the cross-field ones: negotiated 15 is at
     * most duty 25, and warning 40 is below handover 80.
     */
    public static final CargoConfig DEFAULT = new CargoConfig(true, 8, 16_384, 8, 25, 15, 10, 128, 4, 40, 80,
            1_200, Needs.DEFAULT);

    /**
     * Besides the single ranges, negotiatedPercent may not exceed dutyPercent, and warningTicks
     * must be strictly below handoverTicks, so 80 and 80 is rejected.
     */
    public CargoConfig {
        if (activePerPlayer < 1 || activePerPlayer > 32 || receipts < 64 || receipts > 32_768
                || knownCounters < 2 || knownCounters > 16 || dutyPercent < 10 || dutyPercent > 50
                || negotiatedPercent < 5 || negotiatedPercent > dutyPercent || negotiationReputation < 1
                || negotiationReputation > 100 || purchasesPerTownDay < 8 || purchasesPerTownDay > 512
                || inspectionsPerTick < 1 || inspectionsPerTick > 8 || warningTicks < 40 || warningTicks > 200
                || handoverTicks < 40 || handoverTicks > 200 || warningTicks >= handoverTicks
                || menuTicks < 200 || menuTicks > 3_600 || needs == null)
            throw new IllegalArgumentException("Cargo tuning bounds");
    }

    /**
     * Keyed weakly by server, so an entry goes away once its server is no longer referenced; the
     * value is the load outcome, empty included.
     */
    private static final Map<MinecraftServer, Optional<CargoConfig>> CACHE = new WeakHashMap<>();

    public static Optional<CargoConfig> get(MinecraftServer server) {
        // computeIfAbsent runs the loader only when the server has no entry, so a failed load
        // stays cached as empty rather than being retried on every call.
        return CACHE.computeIfAbsent(server, s -> {
            Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-sealed-cargo.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW throws if the file appeared after the exists check, and that
                    // lands in the catch as an empty result.
                    Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n",
                            StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // The 8192-byte size cap is checked before the content is read into memory.
                if (Files.size(path) > 8_192) throw new IllegalArgumentException("Cargo tuning size");
                // fromJson returns null for a document that is just JSON null; requireNonNull
                // turns that into a failure instead of a null config.
                return Optional.of(Objects.requireNonNull(
                        new Gson().fromJson(Files.readString(path), CargoConfig.class)));
            } catch (Exception invalid) {
                // Only the exception's class name is logged, not its message.
                LoggerFactory.getLogger("ForestCargo")
                        .error("Cargo services paused; original settings retained ({})",
                                invalid.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * Dropping the entry makes the next get read or create the file again.
     */
    public static void clear(MinecraftServer s) {
        CACHE.remove(s);
    }
}
