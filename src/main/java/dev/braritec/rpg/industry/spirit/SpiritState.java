/*
 * Keeps one read-only map of spirit runs per server, keyed by slot, loaded once from a compressed
 * NBT file under the world folder and rewritten whole on every change. `get` reads the file, or
 * starts empty when there is no file, and caches the result. A failed load is cached as an empty
 * Optional, so later calls don't retry until `clear` drops the entry. Changes build a copy of the
 * map and write it through `publish`, and the field is swapped only after that write returns, so a
 * failed write leaves the in-memory state as it was.
 */
package dev.braritec.rpg.industry.spirit;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Schema-fenced committed site authority. */
public final class SpiritState {
  /**
   * Holds one result per server, including failed loads; `clear` is the only removal shown here.
   */
  private static final Map<MinecraftServer, Optional<SpiritState>> CACHE = new WeakHashMap<>();

  private final MinecraftServer server;
  private Map<Integer, SpiritRun> runs;

  /**
   * Rejects two runs on one slot, more runs than MAX_SLOTS, or two runs sharing an id, keeping the
   * input order. Any of these makes `get` treat the file as unreadable.
   */
  private SpiritState(MinecraftServer s, List<SpiritRun> values) {
    server = s;
    LinkedHashMap<Integer, SpiritRun> map = new LinkedHashMap<>();
    for (SpiritRun r : values) {
      if (map.putIfAbsent(r.slot(), r) != null) {
        throw new IllegalArgumentException("Duplicate spirit site");
      }
    }
    if (map.size() > SpiritWorld.MAX_SLOTS || map.values().stream().map(SpiritRun::id).distinct().count() != map.size()) {
      throw new IllegalArgumentException("Spirit site quota");
    }
    runs = Collections.unmodifiableMap(map);
  }

  private static Path path(MinecraftServer s) {
    return s.getWorldPath(LevelResource.ROOT).resolve("spirit-halls/sites.nbt");
  }

  public static Optional<SpiritState> get(MinecraftServer s) {
    return CACHE.computeIfAbsent(s, key -> {
      try {
        Path file = path(s);
        if (!Files.exists(file)) {
          return Optional.of(new SpiritState(s, List.of()));
        }
        // Caps the compressed file at 128 KiB before decompressing it; the accounter then caps the
        // decoded data at 512 KiB.
        if (Files.size(file) > 128 * 1024) {
          throw new IOException("Spirit sites size");
        }
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(512 * 1024));
        // A missing schema reads as 0, so it fails just like any version other than 1.
        if (tag.getIntOr("schema", 0) != 1) {
          throw new IOException("Spirit sites schema");
        }
        // orElseThrow turns a codec failure into an exception that the catch below handles.
        return Optional.of(new SpiritState(s, tag.read("runs", SpiritRun.CODEC.listOf()).orElseThrow()));
      } catch (Exception bad) {
        LoggerFactory.getLogger("ForestSpirit").error("Spirit sites retained for recovery ({})", bad.getClass().getSimpleName());
        return Optional.empty();
      }
    });
  }

  public List<SpiritRun> runs() {
    return List.copyOf(runs.values());
  }

  public SpiritRun at(int slot) {
    return runs.get(slot);
  }

  public SpiritRun find(UUID id) {
    // Linear scan in slot order; returns null when no run has the id.
    return runs.values().stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
  }

  /** Optimistically publishes one transition; stale callers must re-read. */
  public boolean put(SpiritRun expected, SpiritRun next) {
    // Compares by reference, so the caller must pass the exact instance it read, not an equal
    // copy; a null expected requires the slot to be empty.
    if (runs.get(next.slot()) != expected) {
      return false;
    }
    LinkedHashMap<Integer, SpiritRun> copy = new LinkedHashMap<>(runs);
    copy.put(next.slot(), next);
    return publish(copy);
  }

  /** Adds elapsed ticks to active, unfinished runs outside BUILDING and READY, capped at 36000. */
  public boolean advance(Set<UUID> active, int ticks) {
    // An empty set succeeds without writing.
    if (active.isEmpty()) {
      return true;
    }
    LinkedHashMap<Integer, SpiritRun> copy = new LinkedHashMap<>(runs);
    boolean changed = false;
    for (SpiritRun r : runs.values()) {
      if (active.contains(r.id()) && !r.finished() && !Set.of("BUILDING", "READY").contains(r.phase())) {
        // Ticks are capped rather than left to grow: 35990 plus 20 gives min(36000, 36010) =
        // 36000.
        copy.put(r.slot(), r.change(r.phase(), r.route(), Math.min(36000, r.ticks() + ticks), r.generator(), r.boon()));
        changed = true;
      }
    }
    // Writes only if some run qualified, even one already at the cap; returns false only when the
    // write failed.
    return !changed || publish(copy);
  }

  /**
   * Serialises the full copy under schema 1 and writes it atomically. Only IOException is caught,
   * so any other exception propagates and leaves `runs` unchanged.
   */
  private boolean publish(Map<Integer, SpiritRun> copy) {
    try {
      CompoundTag tag = new CompoundTag();
      tag.putInt("schema", 1);
      tag.store("runs", SpiritRun.CODEC.listOf(), List.copyOf(copy.values()));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      NbtIo.writeCompressed(tag, bytes);
      ArenaFiles.atomic(path(server), bytes.toByteArray());
      runs = Collections.unmodifiableMap(copy);
      return true;
    } catch (IOException invalid) {
      LoggerFactory.getLogger("ForestSpirit").error("Spirit transition paused before publication ({})", invalid.getClass().getSimpleName());
      return false;
    }
  }

  public static void clear(MinecraftServer server) {
    // The next `get` for this server reads the file again.
    CACHE.remove(server);
  }
}
