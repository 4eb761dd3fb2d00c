/*
 * Loads bank terms once per server from a JSON file in the world's serverconfig folder and caches
 * them as an Optional. A missing file is created holding DEFAULT, which is returned. An oversized,
 * unreadable or out-of-bounds file gives an empty Optional that stays cached until clear is
 * called, and callers such as BankMenu then fall back to DEFAULT.
 */
package dev.braritec.rpg.industry.finance;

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

public record FinanceConfig(boolean enabled, int maximumLoan, int feePercent,
        int collateralPercent, int coveragePercent, int premiumPercent, int menuTicks) {
    public static final FinanceConfig DEFAULT = new FinanceConfig(
            true, 128, 10, 25, 50, 25, 1200);
    /**
     * Weak keys let a stopped server's entry be dropped; failures are cached as well as successes.
     */
    private static final Map<MinecraftServer, Optional<FinanceConfig>> CACHE = new WeakHashMap<>();
    public FinanceConfig {
        // Every instance, parsed ones included, must sit within these bounds; menuTicks 100 or
        // feePercent 30 throws, and get turns that into an empty result.
        if (maximumLoan < 8 || maximumLoan > 512 || feePercent < 1
                || feePercent > 25 || collateralPercent < 10 || collateralPercent > 25
                || coveragePercent < 10 || coveragePercent > 50 || premiumPercent < 10
                || premiumPercent > 50 || menuTicks < 200 || menuTicks > 3600) {
            throw new IllegalArgumentException("Bank terms outside bounds");
        }
    }

    public static Optional<FinanceConfig> get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, ignored -> {
            Path path = server.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig/forest-fictitious-bank.json");
            try {
                if (!Files.exists(path)) {
                    Files.createDirectories(path.getParent());
                    // CREATE_NEW fails if the file appeared in the meantime, which lands in the
                    // catch below.
                    Files.writeString(path, new GsonBuilder().setPrettyPrinting()
                            .create().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
                    return Optional.of(DEFAULT);
                }
                // Files over 4096 bytes are refused before reading.
                if (Files.size(path) > 4096) throw new IllegalArgumentException("Bank settings size");
                // requireNonNull turns a null parse result into a failure.
                return Optional.of(Objects.requireNonNull(new Gson().fromJson(
                        Files.readString(path), FinanceConfig.class)));
            } catch (Exception error) {
                LoggerFactory.getLogger("ForestBank").error(
                        "New bank contracts paused; original settings retained ({})",
                        error.getClass().getSimpleName());
                return Optional.empty();
            }
        });
    }

    /**
     * Makes the next get read the file again.
     */
    public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
