/*
 * Persists each player's Injury, keyed by UUID string, as server saved data through a map codec.
 * WoundedService reads and replaces whole records through injury, put and remove, and a put or a
 * successful remove marks the data dirty. Loading refuses to start from an empty state when a file
 * that exists could not be decoded.
 */
package dev.braritec.rpg.industry.wounded;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mixin.WoundedStorageAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class WoundedState extends SavedData {
  /**
   * A deadline above 0 means down, a deadline of 0 with a future recoveryUntil means recently
   * revived, and pausedTicks above 0 means the bleed timer is frozen.
   */
  public record Injury(long deadline, long recoveryUntil, String cause, String attacker,
      boolean runicAutomatic, int pausedTicks) {
    static final Codec<Injury> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.LONG.fieldOf("deadline").forGetter(Injury::deadline),
        Codec.LONG.fieldOf("recoveryUntil").forGetter(Injury::recoveryUntil),
        Codec.STRING.fieldOf("cause").forGetter(Injury::cause),
        Codec.STRING.fieldOf("attacker").forGetter(Injury::attacker),
        Codec.intRange(1, 3).optionalFieldOf("sourceSchema", 1).forGetter(Injury::sourceSchema),
        Codec.BOOL.optionalFieldOf("runicAutomatic", false).forGetter(Injury::runicAutomatic),
        Codec.intRange(0, 3_600).optionalFieldOf("pausedTicks", 0).forGetter(Injury::pausedTicks)).apply(i,
        (deadline, recovery, cause, attacker, schema, runic, paused) -> new Injury(deadline, recovery,
            cause, attacker, runic, paused)));

    public Injury(long deadline, long recoveryUntil, String cause, String attacker,
        boolean runicAutomatic) {
      this(deadline, recoveryUntil, cause, attacker, runicAutomatic, 0);
    }

    public Injury(long deadline, long recoveryUntil, String cause, String attacker) {
      this(deadline, recoveryUntil, cause, attacker, false);
    }

    public int sourceSchema() {
      return 3;
    }

    public boolean down() {
      return deadline > 0L;
    }
  }
  private final Map<String, Injury> players = new HashMap<>();

  private static final Codec<WoundedState> DATA = Codec.unboundedMap(Codec.STRING, Injury.CODEC)
      .xmap(m -> { WoundedState s = new WoundedState(); s.players.putAll(m); return s; },
          s -> s.players);
  private static final Codec<WoundedState> CODEC = new Codec<>() {
    public <T> DataResult<T> encode(WoundedState value, DynamicOps<T> ops, T prefix) {
      return DATA.encode(value, ops, prefix);
    }

    public <T> DataResult<Pair<WoundedState, T>> decode(DynamicOps<T> ops, T input) {
      DataResult<Pair<WoundedState, T>> parsed = DATA.decode(ops, input);
      // Any decode error is replaced with a fixed message, so the codec's own detail is dropped.
      return parsed.error().isPresent()
          ? DataResult.error(() -> "Invalid rescue authority; original file requires recovery")
          : parsed;
    }
  };
  private static final SavedDataType<WoundedState> TYPE = new SavedDataType<>(IndustryCatalog.id("wounded_players"), WoundedState::new, CODEC, DataFixTypes.LEVEL);

  public static WoundedState get(MinecraftServer s) {
    return load(s.getDataStorage());
  }

  private static WoundedState load(SavedDataStorage storage) {
    WoundedState value = storage.get(TYPE);
    if (value != null) return value;
    // A null result while the file exists on disk means the file could not be read; throwing keeps
    // computeIfAbsent from starting an empty state that could later be saved over it.
    Path file = ((WoundedStorageAccess) storage).forestWoundFile(TYPE.id());
    if (Files.exists(file)) {
      throw new IllegalStateException("Existing rescue authority is unreadable; original retained for recovery");
    }
return storage.computeIfAbsent(TYPE);
  }
public Injury injury(UUID id) { return players.get(id.toString()); }
  public void put(UUID id, Injury injury) { players.put(id.toString(), injury); setDirty(); }
  public void remove(UUID id) {
    if (players.remove(id.toString()) != null) setDirty();
  }
}
