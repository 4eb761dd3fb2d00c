/*
 * Keeps each player's saved wave preparation and a map of named long limits in world saved data,
 * encoded with a codec. `get` loads or creates the single instance. `set` inserts or replaces an
 * entry by player and marks the data dirty. `snapshot` and `restore` convert the whole state to
 * and from NBT. `Entry` is an immutable record whose constructor validates every instance; its
 * copy methods rebuild it, so each state change is validated again.
 */
package dev.braritec.rpg.classarena;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved wave preparations per player and named limits. */
public final class WavePreparationState extends SavedData {
    /**
     * Both fields are optional on read and default to empty. The entries list is limited to 4096
     * on decode, the same cap `set` enforces. Getters hand the codec copies rather than the live
     * maps.
     */
    public static final Codec<WavePreparationState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf(0, 4096).optionalFieldOf("entries", List.of()).forGetter(s -> List.copyOf(s.entries.values())),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("limits", Map.of()).forGetter(s -> Map.copyOf(s.limits))
    ).apply(i, WavePreparationState::new));
    /**
     * The type binds the storage id, the empty-state factory and `CODEC`, and declares level
     * data-fix handling.
     */
    private static final SavedDataType<WavePreparationState> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("braritec_rpg", "wave_preparation"), WavePreparationState::new, CODEC, DataFixTypes.LEVEL);

    /**
     * Entries are keyed by player UUID and kept in insertion order, so encoding writes them in the
     * order they were first added.
     */
    public final Map<UUID, Entry> entries = new LinkedHashMap<>();
    public final Map<String, Long> limits = new LinkedHashMap<>();
    public WavePreparationState() {}
    /**
     * Rejects more than 16,384 limits. Entries are re-keyed by their `player` field, so if the
     * saved list has duplicates, the later one wins.
     */
    private WavePreparationState(List<Entry> saved, Map<String, Long> limits) { if (limits.size() > 16_384) throw new IllegalArgumentException("Wave limits overflow"); saved.forEach(e -> entries.put(e.player(), e)); this.limits.putAll(limits); }
    /**
     * Returns the stored instance, loading it from disk or creating an empty one on first access.
     */
    public static WavePreparationState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * At 4096 entries a new player is refused, but an existing player's entry can still be
     * replaced.
     */
    public void set(Entry e) { if (entries.size() >= 4096 && !entries.containsKey(e.player())) throw new IllegalStateException("Wave preparation full"); entries.put(e.player(), e); setDirty(); }
    /**
     * Encodes with registry-aware NBT ops; `getOrThrow` turns any encode error into an exception.
     */
    public CompoundTag snapshot(MinecraftServer s) { return (CompoundTag) CODEC.encodeStart(s.registryAccess().createSerializationContext((DynamicOps) NbtOps.INSTANCE), this).getOrThrow(); }
    /**
     * Decoding finishes before anything is cleared, so a tag that fails to parse throws and leaves
     * the current state intact. The maps are refilled in place, keeping this instance the one held
     * by storage.
     */
    public void restore(MinecraftServer s, CompoundTag tag) { WavePreparationState decoded = (WavePreparationState) CODEC.parse(s.registryAccess().createSerializationContext((DynamicOps) NbtOps.INSTANCE), tag).getOrThrow(); entries.clear(); entries.putAll(decoded.entries); limits.clear(); limits.putAll(decoded.limits); setDirty(); }

    /**
     * Codec bounds: level 1–10, risks 0–15 (four bits), blaze paid 1–80, chorus paid 0–48 and
     * practice ordinal 0–8.
     */
    public record Entry(UUID player, UUID token, int level, int risks, String family, boolean remunerated, String state, Optional<UUID> run, long day, int blazePaid, int chorusPaid, int practiceOrdinal) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Entry::player), UUIDUtil.CODEC.fieldOf("token").forGetter(Entry::token),
                Codec.intRange(1, 10).fieldOf("level").forGetter(Entry::level), Codec.intRange(0, 15).fieldOf("risks").forGetter(Entry::risks),
                Codec.STRING.fieldOf("family").forGetter(Entry::family), Codec.BOOL.fieldOf("remunerated").forGetter(Entry::remunerated),
                Codec.STRING.fieldOf("state").forGetter(Entry::state), UUIDUtil.CODEC.optionalFieldOf("run").forGetter(Entry::run), Codec.LONG.fieldOf("day").forGetter(Entry::day),
                Codec.intRange(1, 80).fieldOf("blaze_paid").forGetter(Entry::blazePaid), Codec.intRange(0, 48).fieldOf("chorus_paid").forGetter(Entry::chorusPaid),
                Codec.intRange(0, 8).fieldOf("practice_ordinal").forGetter(Entry::practiceOrdinal)).apply(i, Entry::new));
        /**
         * Validation runs on every construction, not only on decode. At most three risk bits, a
         * known family, a known state and a non-negative day are required.
         */
        public Entry {
            if (Integer.bitCount(risks) > 3 || !Set.of("general","workshop","supplies","building").contains(family) || !Set.of("QUEUED","STARTED","SPENT","REFUND","REFUNDED").contains(state) || day < 0) throw new IllegalArgumentException("Invalid wave preparation");
        }
        /**
         * Returns a copy with a new state; a state outside the allowed set throws from the
         * constructor.
         */
        public Entry status(String value) { return new Entry(player, token, level, risks, family, remunerated, value, run, day, blazePaid, chorusPaid, practiceOrdinal); }
        /**
         * Marks the copy STARTED and records the run id.
         */
        public Entry start(UUID id) { return new Entry(player, token, level, risks, family, remunerated, "STARTED", Optional.of(id), day, blazePaid, chorusPaid, practiceOrdinal); }
    }
}
