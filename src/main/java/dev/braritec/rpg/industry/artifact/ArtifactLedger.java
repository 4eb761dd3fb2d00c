/*
 * Saved server data holding per-player artifact and tool cooldown deadlines and frost charges,
 * keyed by the player UUID string. Each Entry is immutable, so every mutation copies its map,
 * replaces the entry and marks the data dirty. Deadlines are absolute times from the caller's now,
 * with cooldown ticks scaled by 50, so now must be in milliseconds. A shared "global" key makes
 * any spend block both artifacts and tools, and room() caps the ledger at 16,384 players.
 */
package dev.braritec.rpg.industry.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-wide artifact cooldowns and frost charges per player. */
public final class ArtifactLedger extends SavedData {
  /**
   * Keyed by UUID string, which matches each Entry's player field.
   */
  private final Map<String, Entry> entries = new HashMap<>();
  public static final Codec<ArtifactLedger> CODEC =
      Entry.CODEC.listOf()
          .fieldOf("entries")
          .codec()
          .xmap(ArtifactLedger::new, s -> List.copyOf(s.entries.values()));
  private static final SavedDataType<ArtifactLedger> TYPE =
      new SavedDataType<>(
          IndustryCatalog.id("artifact_cooldowns"),
          ArtifactLedger::new,
          CODEC,
          null);

  public ArtifactLedger() {}

  private ArtifactLedger(List<Entry> list) {
    for (Entry entry : list) {
      entries.put(entry.player, entry);
    }
  }

  public static ArtifactLedger get(MinecraftServer server) {
    return server.getDataStorage().computeIfAbsent(TYPE);
  }

  private Entry entry(UUID player) {
    // Unknown players get an empty default that is not stored, so reads never grow the map.
    return entries.getOrDefault(player.toString(), new Entry(player.toString(), Map.of(), 0, 0L));
  }

  public long remaining(UUID player, ArtifactKind kind, long now) {
    Entry e = entry(player);
    // The later of the global and per-kind deadlines counts. Example: global at now+2000 and kind
    // at now+10000 give 10000; past deadlines give 0.
    return Math.max(
        0L,
        Math.max(
                e.deadlines.getOrDefault("global", 0L),
                e.deadlines.getOrDefault(kind.id, 0L))
            - now);
  }

  public long remainingTool(UUID player, String id, long now) {
    Entry e = entry(player);
    return Math.max(0L, Math.max(e.deadlines.getOrDefault("global", 0L), e.deadlines.getOrDefault(id, 0L))
        - now);
  }

  public void restoreTool(UUID player, String id, long until, long global) {
    Entry old = entry(player);
    // Only ever raises deadlines; when both are already at least as late, nothing changes and
    // nothing is marked dirty.
    if (old.deadlines.getOrDefault(id, 0L) >= until
        && old.deadlines.getOrDefault("global", 0L) >= global) {
      return;
    }
    HashMap<String, Long> deadlines = new HashMap<>(old.deadlines);
    deadlines.merge(id, until, Math::max);
    deadlines.merge("global", global, Math::max);
    entries.put(player.toString(), new Entry(old.player, Map.copyOf(deadlines), old.frost, old.frostUntil));
    setDirty();
  }

  public void spendTool(UUID player, String id, int cooldown, long now) {
    Entry old = entry(player);
    HashMap<String, Long> deadlines = new HashMap<>(old.deadlines);
    // The put calls overwrite, so spending can also shorten a later deadline already stored.
    deadlines.put("global", now + 6_000L);
    deadlines.put(id, now + cooldown * 50L);
    entries.put(player.toString(), new Entry(old.player, Map.copyOf(deadlines), old.frost, old.frostUntil));
    setDirty();
  }

  /** Makes room for a new player by pruning fully expired entries once the ledger is full. */
  public boolean room(UUID player, long now) {
    // Pruning runs only when a new player meets a full ledger; an entry survives if any deadline
    // or its frost window has not yet passed.
    if (entries.containsKey(player.toString()) || entries.size() < 16_384) {
      return true;
    }
    entries
        .values()
        .removeIf(
            entry ->
                entry.frostUntil < now
                    && entry.deadlines.values().stream().allMatch(time -> time < now));
    return entries.size() < 16_384;
  }

  public void spend(UUID player, ArtifactKind kind, long now) {
    Entry old = entry(player);
    HashMap<String, Long> deadlines = new HashMap<>(old.deadlines);
    // 120 ticks * 50 gives a 6000 ms global cooldown.
    deadlines.put("global", now + ArtifactKind.GLOBAL_COOLDOWN * 50L);
    deadlines.put(kind.id, now + kind.cooldown * 50L);
    entries.put(
        player.toString(),
        new Entry(
            player.toString(),
            Map.copyOf(deadlines),
            kind == ArtifactKind.FROST ? ArtifactKind.FROST_ARROWS : old.frost,
            kind == ArtifactKind.FROST ? now + 10_000L : old.frostUntil));
    setDirty();
  }

  public boolean consumeFrost(UUID player, long now) {
    Entry old = entry(player);
    // Consumes one charge only while charges remain and the window is still open.
    if (old.frost <= 0 || old.frostUntil <= now) {
      return false;
    }
    entries.put(player.toString(), new Entry(old.player, old.deadlines, old.frost - 1, old.frostUntil));
    setDirty();
    return true;
  }

  public int frost(UUID player, long now) {
    Entry e = entry(player);
    // Expired charges read as 0 even though they stay stored.
    return e.frostUntil > now ? e.frost : 0;
  }

  public record Entry(String player, Map<String, Long> deadlines, int frost, long frostUntil) {
    static final Codec<Entry> CODEC =
        RecordCodecBuilder.create(
            i ->
                i.group(
                        Codec.STRING.fieldOf("player").forGetter(Entry::player),
                        Codec.unboundedMap(Codec.STRING, Codec.LONG)
                            .fieldOf("deadlines")
                            .forGetter(Entry::deadlines),
                        Codec.intRange(0, ArtifactKind.FROST_ARROWS)
                            .fieldOf("frost")
                            .forGetter(Entry::frost),
                        Codec.LONG.fieldOf("frost_until").forGetter(Entry::frostUntil))
                    .apply(i, Entry::new));
  }
}
