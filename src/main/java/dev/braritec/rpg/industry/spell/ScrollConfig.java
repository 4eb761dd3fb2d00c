/*
 * Reads scroll settings from serverconfig/forest-scrolls.json under the world folder, once per
 * server, and caches the result. A missing file is written out with the defaults and those
 * defaults are used. A file that is too large, cannot be parsed or holds out-of-range values gives
 * an empty Optional, which callers treat as paused. clear drops the cached entry, so the next get
 * reads the file again.
 */
package dev.braritec.rpg.industry.spell;

import com.google.gson.Gson;

import dev.braritec.rpg.account.Appearance;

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

/** Validated scroll settings, read once per server from the world's config file. */
public record ScrollConfig(boolean enabled, int stoneMultiplier, int paper, int ink, int drawTicks) {
  public static final ScrollConfig DEFAULT = new ScrollConfig(true, 2, 1, 1, 18);
  /**
   * Weak keys let a stopped server's entry be collected. An empty result is cached too, so a bad
   * file stays paused until clear is called.
   */
  private static final Map<MinecraftServer, Optional<ScrollConfig>> CACHE = new WeakHashMap<>();

  /**
   * Allowed ranges are a multiplier of 2 to 4, paper and ink of 1 to 4 each, and draw ticks of 14
   * to 60.
   */
  public ScrollConfig {
    if (stoneMultiplier < 2 || stoneMultiplier > 4 || paper < 1 || paper > 4 || ink < 1 || ink > 4
        || drawTicks < 14 || drawTicks > 60)
      throw new IllegalArgumentException("Scroll limits");
  }

  public static Optional<ScrollConfig> get(MinecraftServer s) {
    return CACHE.computeIfAbsent(s, server -> {
      Path file = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-scrolls.json");
      try {
        if (!Files.exists(file)) {
          Files.createDirectories(file.getParent());
          // CREATE_NEW fails if the file appeared after the existence check, and that failure
          // reaches the catch as a paused result.
          Files.writeString(file, Appearance.JSON.toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
          return Optional.of(DEFAULT);
        }
        // Files over 4096 bytes are refused before they are read.
        if (Files.size(file) > 4096L) throw new IllegalArgumentException("Scroll settings size");
        // Gson returns null for an empty document, and requireNonNull turns that into an
        // exception, so it is handled like any other invalid file.
        return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(file), ScrollConfig.class)));
      } catch (Exception invalid) {
        LoggerFactory.getLogger("ForestScrolls").error("Scrolls paused; original settings retained ({})",
            invalid.getClass().getSimpleName());
        return Optional.empty();
      }
    });
  }

  public static void clear(MinecraftServer s) {
    CACHE.remove(s);
  }
}
