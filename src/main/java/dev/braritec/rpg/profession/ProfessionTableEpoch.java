/*
 * Keeps a change counter per level and table position, so a caller can compare an earlier read of
 * at() with a later one to detect a change. Levels are held weakly, and stale entries are pruned
 * only when a new change is recorded.
 */
package dev.braritec.rpg.profession;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Versão lógica das mesas por posição; cada registro expira após dois minutos. */
public final class ProfessionTableEpoch {
  private record Generation(long sequence, long expires) {}
  private static final Map<ServerLevel, Map<Long, Generation>> LEVELS = new WeakHashMap<>();
  /**
   * Shared by all levels and incremented before use, so recorded values start at 1 and never equal
   * the 0 that at() returns for an unknown position.
   */
  private static long sequence;

  public static long at(ServerLevel level, BlockPos pos) {
    Map<Long, Generation> entries = LEVELS.get(level);
    Generation value = entries == null ? null : entries.get(pos.asLong());
    return value == null ? 0 : value.sequence;
  }

  public static void changed(ServerLevel level, BlockPos pos) {
    Map<Long, Generation> entries = LEVELS.computeIfAbsent(level, key -> new HashMap<>());
    long now = System.currentTimeMillis();
    // Only this level's expired entries are removed; an expired entry still reads as current until
    // this runs.
    entries.entrySet().removeIf(entry -> entry.getValue().expires < now);
    entries.put(pos.asLong(), new Generation(++sequence, now + 120_000));
  }

  private ProfessionTableEpoch() {}
}
