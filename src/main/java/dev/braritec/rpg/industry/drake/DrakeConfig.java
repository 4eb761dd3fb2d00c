/*
 * Holds validated limits for drake incubation, growth, flight, recovery and feeding, read once per
 * server from a JSON file in the world folder and cached. A missing file is created from DEFAULT.
 * Any read or validation failure is logged and cached as an empty Optional. Callers receive that
 * empty result until clear drops the entry, and the next get then reads the file again.
 */
package dev.braritec.rpg.industry.drake;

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

public record DrakeConfig(boolean enabled, int incubationTicks,
    int maturityTicks, int maximumOwners, int maximumActive, int flightTicks,
    int restingRecoveryTicks,
    int recoveryDelayTicks, double flightRange, double flightHeight,
    double trainingDistance, int feedingTicks) {
  /**
   * DISABLED shares every limit with DEFAULT and differs only in enabled.
   */
  public static final DrakeConfig DEFAULT = new DrakeConfig(
      true, 1_200, 6_000, 4_096, 128, 240, 4, 60, 48, 12, 64, 400);
  public static final DrakeConfig DISABLED = new DrakeConfig(false,
      DEFAULT.incubationTicks(), DEFAULT.maturityTicks(), DEFAULT.maximumOwners(),
      DEFAULT.maximumActive(), DEFAULT.flightTicks(), DEFAULT.restingRecoveryTicks(),
      DEFAULT.recoveryDelayTicks(), DEFAULT.flightRange(), DEFAULT.flightHeight(),
      DEFAULT.trainingDistance(), DEFAULT.feedingTicks());
  /**
   * Weak keys let an entry disappear once its server is no longer referenced elsewhere.
   */
  private static final Map<MinecraftServer, Optional<DrakeConfig>> CACHE = new WeakHashMap<>();

  public DrakeConfig {
    // Constructing an instance with any value outside these ranges throws, and get handles that
    // exception the same way as unreadable JSON.
    if (incubationTicks < 200
        || incubationTicks > 24_000
        || maturityTicks < 200
        || maturityTicks > 24_000
        || maximumOwners < 16
        || maximumOwners > 4_096
        || maximumActive < 1
        || maximumActive > 128
        || flightTicks < 40
        || flightTicks > 300
        || restingRecoveryTicks < 2
        || restingRecoveryTicks > 20
        || recoveryDelayTicks < 40
        || recoveryDelayTicks > 1_200
        || !Double.isFinite(flightRange) || flightRange < 16 || flightRange > 64
        || !Double.isFinite(flightHeight) || flightHeight < 4 || flightHeight > 16
        || !Double.isFinite(trainingDistance) || trainingDistance < 32
        || trainingDistance > 256
        || feedingTicks < 200 || feedingTicks > 2_400) throw new IllegalArgumentException("Drake care limits");
  }

  public static Optional<DrakeConfig> get(MinecraftServer s) {
    return CACHE.computeIfAbsent(s, server -> {
      final Path path = server.getWorldPath(LevelResource.ROOT)
          .resolve("serverconfig/forest-drakes.json");
      try {
        if (!Files.exists(path)) {
          Files.createDirectories(path.getParent());
          // CREATE_NEW fails if the file appeared after the existence check. That exception is
          // caught like any other and yields an empty result.
          Files.writeString(path, new GsonBuilder().setPrettyPrinting()
              .create().toJson(DEFAULT) + '\n', StandardOpenOption.CREATE_NEW);
          return Optional.of(DEFAULT);
        }
        if (Files.size(path) > 4_096) throw new IllegalArgumentException("Drake settings size");
        // An empty file makes Gson return null. requireNonNull turns that into an exception, so it
        // is reported like invalid content.
        return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(path),
            DrakeConfig.class)));
      } catch (final Exception invalid) {
        LoggerFactory.getLogger("ForestDrakes").error(
            "New drake operations paused; original settings retained ({})",
            invalid.getClass().getSimpleName());
        return Optional.empty();
      }
    });
  }

  public static void clear(MinecraftServer s) { CACHE.remove(s); }
}
