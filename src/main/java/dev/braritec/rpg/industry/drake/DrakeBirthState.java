/*
 * Persists at most one DrakeBirth per owner in the server's saved data, with a reverse index from
 * body UUID to owner. begin and replace work as compare-and-set: the caller passes the record it
 * last read, and the update is refused unless that exact instance is still stored, so a stale read
 * cannot overwrite a newer one. register exposes the whole state to EconomicAttachments as an NBT
 * snapshot and restore pair.
 */
package dev.braritec.rpg.industry.drake;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.exchange.EconomicAttachments;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class DrakeBirthState extends SavedData {
  private static final Identifier ID =
      Identifier.parse("braritec_rpg:drake_birth");
  /**
   * The schema field accepts only 1 and always writes 1, so data with any other schema fails to
   * decode. Owners are written in insertion order because the map is a LinkedHashMap.
   */
  public static final Codec<DrakeBirthState> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.intRange(1, 1)
          .fieldOf("schema").forGetter(s -> 1),
      DrakeBirth.CODEC.listOf().fieldOf("owners")
          .forGetter(s -> List.copyOf(s.owners.values()))).apply(i, DrakeBirthState::new));
  public static final SavedDataType<DrakeBirthState> TYPE = new SavedDataType<>(ID,
      DrakeBirthState::new, CODEC, DataFixTypes.LEVEL);
  private static boolean registered;

  public static void register() {
    if (registered) return;
    registered = true;
    EconomicAttachments.register("drake_birth", new EconomicAttachments.Part(
        s -> get(s).snapshot(), (s, t) -> get(s).restore(t)));
  }

  private final Map<UUID, DrakeBirth> owners = new LinkedHashMap<>();

  /**
   * The loading constructor and begin fill this alongside owners. replace never changes a body, so
   * it leaves this map alone.
   */
  private final Map<UUID, UUID> bodies = new HashMap<>();

  public DrakeBirthState() {}

  private DrakeBirthState(final int schema, final List<DrakeBirth> loaded) {
    // Any error here makes decoding fail. A file with more than 4,096 entries, or with an owner or
    // body appearing twice, is rejected as a whole rather than partly loaded.
    if (schema != 1 || loaded.size() > 4_096) {
      throw new IllegalArgumentException("Drake owner retention");
    }
    for (final DrakeBirth birth : loaded) {
      if (owners.putIfAbsent(birth.owner(), birth) != null
          || bodies.putIfAbsent(birth.body(), birth.owner()) != null) {
        throw new IllegalArgumentException("Repeated drake ownership");
      }
    }
  }

  public static DrakeBirthState get(final MinecraftServer s) {
    final SavedDataStorage storage = s.getDataStorage();
    final DrakeBirthState existing = storage.get(TYPE);
    if (existing != null) return existing;
    // A stored file that failed to load must not be replaced by fresh data.
    try {
      // getDataFile is not public, so it is reached by reflection. If that lookup fails, the
      // method throws rather than creating an empty state without the existence check.
      final Method method = SavedDataStorage.class
          .getDeclaredMethod("getDataFile", Identifier.class);
      method.setAccessible(true);
      if (Files.exists((Path) method.invoke(storage, ID))) {
        throw new IllegalStateException("Original hatch credits need recovery");
      }
    } catch (final ReflectiveOperationException unavailable) {
      throw new IllegalStateException("Hatch credit path unavailable", unavailable);
    }
    return storage.computeIfAbsent(TYPE);
  }

  public DrakeBirth owner(final UUID id) { return owners.get(id); }

  /**
   * An unknown body gives a null owner key, and the lookup then returns null.
   */
  public DrakeBirth body(final UUID id) { return owners.get(bodies.get(id)); }

  public List<DrakeBirth> entries() { return List.copyOf(owners.values()); }

  public long active() { return owners.values().stream()
      .filter(DrakeBirth::active).count(); }

  public boolean begin(final DrakeBirth expected, final DrakeBirth next,
      final DrakeConfig cfg) {
    // expected must be the very instance currently stored, or null when the owner has none. A
    // fresh record must start at INCUBATING with progress 0, epoch 1 and revision 0. An owner may
    // start again only after their previous birth is LOST. The owner cap applies only to new
    // owners, and the active cap counts existing non-LOST entries.
    if (!cfg.enabled() || owners.get(next.owner()) != expected
        || !next.phase().equals("INCUBATING") || next.progress() != 0
        || next.epoch() != 1 || next.revision() != 0
        || bodies.containsKey(next.body())
        || (expected != null && !expected.phase().equals("LOST"))
        || (expected == null && owners.size() >= cfg.maximumOwners())
        || active() >= cfg.maximumActive()) return false;
    // Drops the previous body from the index, so the old body no longer resolves to this owner's
    // new record.
    if (expected != null) bodies.remove(expected.body());
    owners.put(next.owner(), next);
    bodies.put(next.body(), next.owner());
    setDirty();
    return true;
  }

  public boolean replace(final DrakeBirth before, final DrakeBirth after) {
    if (owners.get(before.owner()) != before || !before.owner().equals(after.owner())
        || !before.body().equals(after.body()) || before.created() != after.created()
        || after.revision() != before.revision() + 1
        || before.revision() == Long.MAX_VALUE) return false;
    // Phase changes keep nest and progress; an incubation step either moves the nest or adds at most 20 ticks.
    final boolean fixed = !before.phase().equals("INCUBATING")
        || after.phase().equals("SPAWNING");
    if (fixed && (!before.nest().equals(after.nest())
        || before.progress() != after.progress())) return false;
    // A nest move must keep progress unchanged. Otherwise progress may rise by at most 20: 100 to
    // 120 passes, and 100 to 121 is refused.
    if (!fixed && (!before.nest().equals(after.nest())
        ? before.progress() != after.progress()
        : after.progress() - before.progress() > 20)) return false;
    // The allowed transitions are: INCUBATING to itself or to SPAWNING, with the same epoch and no
    // drop in progress; SPAWNING to LIVE with the same epoch, or to SPAWNING with epoch exactly
    // one higher; and LIVE to LOST. A LOST record is final here, and only begin can replace it.
    final boolean valid = switch (before.phase()) {
      case "INCUBATING" -> Set.of("INCUBATING", "SPAWNING").contains(after.phase())
          && before.epoch() == after.epoch() && after.progress() >= before.progress();
      case "SPAWNING" -> (after.phase().equals("LIVE") && before.epoch() == after.epoch())
          || (after.phase().equals("SPAWNING") && before.epoch() < Long.MAX_VALUE
              && after.epoch() == before.epoch() + 1);
      case "LIVE" -> after.phase().equals("LOST") && before.epoch() == after.epoch();
      default -> false;
    };
    if (!valid) return false;
    owners.put(after.owner(), after);
    setDirty();
    return true;
  }

  public CompoundTag snapshot() {
    return (CompoundTag) CODEC.encodeStart((DynamicOps) NbtOps.INSTANCE, this).getOrThrow();
  }

  public void restore(final CompoundTag tag) {
    // Parsing runs all constructor checks before the maps are touched, so invalid input throws and
    // leaves the current state unchanged.
    final DrakeBirthState saved = CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
    owners.clear(); owners.putAll(saved.owners);
    bodies.clear(); bodies.putAll(saved.bodies);
    setDirty();
  }
}
