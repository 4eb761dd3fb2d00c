/*
 * Keeps each player's fishing research progress in world saved data, as a map from the player UUID
 * string to an immutable Entry encoded through a codec. caught records a catch and advances
 * research on the active habitat, next picks the habitat to research, and complete marks it done
 * once ready. Every change builds a new Entry and goes through update, so the data is flagged for
 * saving.
 */
package dev.braritec.rpg.industry.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AnglingState extends SavedData {
    /**
     * Lists are indexed by species 0 to 7; habitats and completed are bitmasks over habitats 0 to
     * 5, active is -1 when none is chosen, first counts target catches and second is a 0 or 1
     * flag.
     */
    public record Entry(List<Integer> catches, List<Integer> largest, int habitats,
            int active, int first, int second, int completed) {
        /**
         * listOf(8, 8) makes decoding fail unless a list has exactly eight values within range.
         */
        private static final Codec<List<Integer>> COUNTS =
                Codec.intRange(0, 1_000_000).listOf(8, 8);
        private static final Codec<List<Integer>> LENGTHS = Codec.intRange(0, 100).listOf(8, 8);

        /**
         * Returned for players without a record; it is stored only once a change goes through
         * update.
         */
        public static final Entry EMPTY = new Entry(Collections.nCopies(8, 0),
                Collections.nCopies(8, 0), 0, -1, 0, 0, 0);
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                COUNTS.fieldOf("catches").forGetter(Entry::catches),
                LENGTHS.fieldOf("largest").forGetter(Entry::largest),
                Codec.intRange(0, 63).fieldOf("habitats").forGetter(Entry::habitats),
                Codec.intRange(-1, 5).fieldOf("active").forGetter(Entry::active),
                Codec.intRange(0, 3).fieldOf("first").forGetter(Entry::first),
                Codec.intRange(0, 1).fieldOf("second").forGetter(Entry::second),
                Codec.intRange(0, 63).fieldOf("completed").forGetter(Entry::completed)
        ).apply(i, Entry::new));

        public Entry {
            // List.copyOf gives unmodifiable lists, so caught copies them into ArrayLists before
            // editing.
            catches = List.copyOf(catches);
            largest = List.copyOf(largest);
        }

        public int total() { return catches.stream().mapToInt(Integer::intValue).sum(); }
        // Habitat 5 needs two target catches plus one catch of species 7; the others need three.
        public boolean ready() {
            // With active 5, first 2, second 1 and bit 5 of completed clear, this is true; active
            // 2 needs first 3 instead.
            return active >= 0 && (completed & (1 << active)) == 0
                    && first >= (active == 5 ? 2 : 3)
                    && (active != 5 || second == 1);
        }
    }

    private static final Codec<AnglingState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC)
            .xmap(m -> {
                AnglingState s = new AnglingState();
                s.records.putAll(m);
                return s;
            }, s -> s.records);
    private static final SavedDataType<AnglingState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("angling_research"), AnglingState::new, CODEC,
            DataFixTypes.LEVEL);
    /**
     * A LinkedHashMap keeps players in insertion order when the state is encoded.
     */
    private final Map<String, Entry> records = new LinkedHashMap<>();

    public static AnglingState get(MinecraftServer s) {
        return s.getDataStorage().computeIfAbsent(TYPE);
    }
    public Entry entry(UUID id) { return records.getOrDefault(id.toString(), Entry.EMPTY); }
    private void update(UUID id, Entry value) { records.put(id.toString(), value); setDirty(); }

    public void caught(UUID id, int species, int habitat, int length) {
        // The check runs before any change, so a rejected catch leaves the record as it was.
        if (!AnglingCatalog.lives(habitat, species))
            throw new IllegalArgumentException("catch habitat");
        Entry old = entry(id); List<Integer> counts = new ArrayList<>(old.catches);
        List<Integer> largest = new ArrayList<>(old.largest);
        // The cap matches the codec range, so the count stays savable.
        counts.set(species, Math.min(1_000_000, counts.get(species) + 1));
        largest.set(species, Math.max(largest.get(species), Math.clamp(length, 0, 100)));
        // Research advances only when the catch is in the active habitat and that habitat is not
        // completed.
        boolean research = old.active == habitat && (old.completed & (1 << habitat)) == 0;
        update(id, new Entry(counts, largest, old.habitats | 1 << habitat, old.active,
                Math.min(old.active == 5 ? 2 : 3,
                        old.first + (research && species == AnglingCatalog.target(habitat) ? 1 : 0)),
                Math.min(1, old.second + (research && habitat == 5 && species == 7 ? 1 : 0)),
                old.completed));
    }

    // Moves to the next uncompleted habitat after the active one, wrapping around.
    public int next(UUID id) {
        Entry old = entry(id);
        for (int i = 1; i <= 6; i++) {
            // From active -1, i=1 gives habitat 0; from active 4 with habitat 5 completed, i=2
            // wraps to 0.
            int n = Math.floorMod(old.active + i, 6);
            if ((old.completed & (1 << n)) == 0) {
                // n equals active only at i=6, when every other habitat is completed, and then
                // progress is kept.
                if (n != old.active) update(id, new Entry(old.catches, old.largest,
                        old.habitats, n, 0, 0, old.completed));
                return n;
            }
        }
        // Reached only when all six bits are set, that is completed is 63.
        return -1;
    }

    public int complete(UUID id) {
        Entry old = entry(id);
        if (!old.ready()) return -1;
        int n = old.active;
        // Clears active and both counters so research must restart via next.
        update(id, new Entry(old.catches, old.largest, old.habitats, -1, 0, 0,
                old.completed | (1 << n)));
        return n;
    }
}
