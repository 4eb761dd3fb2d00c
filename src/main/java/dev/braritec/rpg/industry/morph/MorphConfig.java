/*
 * Per-server metamorphosis settings, read once from serverconfig/forest-metamorphosis.json under
 * the world folder and cached per server in a weak map. A missing file is created with DEFAULT,
 * and DEFAULT is returned. A file over 4096 bytes, or one that fails to read or parse, yields an
 * empty result. That empty result is also cached until clear is called, so new transformations
 * stay paused. The compact constructor enforces every tick and radius range.
 */
package dev.braritec.rpg.industry.morph;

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

public record MorphConfig(boolean enabled, int preparationTicks, int durationTicks,
    int cooldownTicks, int returnGestureTicks, double radius, int observationTicks) {
  public static final MorphConfig DEFAULT = new MorphConfig(true, 32, 400, 1_200, 40, 16.0, 40);
  /**
   * Same values as DEFAULT except that enabled is false.
   */
  public static final MorphConfig DISABLED = new MorphConfig(false, 32, 400, 1_200, 40, 16.0, 40);
  private static final Map<MinecraftServer, Optional<MorphConfig>> CACHE = new WeakHashMap<>();

  public MorphConfig {
    if (preparationTicks < 20 || preparationTicks > 100 || durationTicks < 100 || durationTicks > 1_200
        || cooldownTicks < 400 || cooldownTicks > 2_400 || returnGestureTicks < 20 || returnGestureTicks > 100
        || !Double.isFinite(radius) || radius < 8.0 || radius > 24.0 || observationTicks < 20 || observationTicks > 200) {
      throw new IllegalArgumentException("Temporary form bounds");
    }
  }

  public static Optional<MorphConfig> get(MinecraftServer server) {
    return CACHE.computeIfAbsent(server, key -> {
      Path path = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-metamorphosis.json");
      try {
        if (!Files.exists(path)) {
          Files.createDirectories(path.getParent());
          // CREATE_NEW throws if the file appeared after the exists check; the catch then returns
          // empty instead of overwriting it.
          Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
          return Optional.of(DEFAULT);
        }
        if (Files.size(path) > 4096L) throw new IllegalArgumentException("Temporary form settings size");
        return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(path), MorphConfig.class)));
      } catch (Exception invalid) {
        // Only the exception class name is logged.
        LoggerFactory.getLogger("ForestMetamorphosis").error("New transformations paused; original settings retained ({})", invalid.getClass().getSimpleName());
        return Optional.empty();
      }
    });
  }

  public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
