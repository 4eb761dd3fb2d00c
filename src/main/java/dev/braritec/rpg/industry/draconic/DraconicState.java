/*
 * Stores per-player dragon-egg study progress in server saved data, with each player's UUID string
 * as the key. Each Entry is immutable, and its begin, note, complete and interpret methods return
 * changed copies. Changes persist only after update stores the copy and marks the data dirty. The
 * codec keeps observations to a three-bit mask and interpretation between -1 and 2.
 */
package dev.braritec.rpg.industry.draconic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DraconicState extends SavedData {
    public record Entry(boolean begun, String dimension, long lastEgg, int observations,
        Optional<Long> chorus, Optional<Long> city, int interpretation) {
        /**
         * Default progress has not begun, records no observations, and uses -1 as the
         * interpretation, which the menu treats as none chosen.
         */
        static final Entry EMPTY = new Entry(false, "minecraft:overworld", 0, 0, Optional.empty(), Optional.empty(), -1);
        /**
         * Decoding fails for observations outside 0 to 7 or interpretation outside -1 to 2, while
         * chorus and city may be missing.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("begun").forGetter(Entry::begun),
            Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
            Codec.LONG.fieldOf("last_egg").forGetter(Entry::lastEgg),
            Codec.intRange(0, 7).fieldOf("observations").forGetter(Entry::observations),
            Codec.LONG.optionalFieldOf("chorus").forGetter(Entry::chorus),
            Codec.LONG.optionalFieldOf("city").forGetter(Entry::city),
            Codec.intRange(-1, 2).fieldOf("interpretation").forGetter(Entry::interpretation)
        ).apply(i, Entry::new));
        /**
         * Keeps observations and interpretation, so starting again does not reset progress.
         */
        public Entry begin(String dim, long egg) { return new Entry(true, dim, egg, observations, chorus, city, interpretation); }
        /**
         * Kind 0 sets the chorus time and kind 1 the city time; any other kind returns an
         * unchanged copy.
         */
        public Entry note(int kind, long at) { return new Entry(begun, dimension, lastEgg, observations, kind == 0 ? Optional.of(at) : chorus, kind == 1 ? Optional.of(at) : city, interpretation); }
        /**
         * Sets the phase bit, so observations 1 with complete(2) gives 5, and completing the same
         * phase again changes nothing.
         */
        public Entry complete(int phase) { return new Entry(begun, dimension, lastEgg, observations | (1 << phase), chorus, city, interpretation); }
        public Entry interpret(int value) { return new Entry(begun, dimension, lastEgg, observations, chorus, city, value); }
    }
    /**
     * Keeps players in insertion order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Decoding builds a fresh state from the map, and encoding writes the entries map directly.
     */
    private static final Codec<DraconicState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(m -> { DraconicState s = new DraconicState(); s.entries.putAll(m); return s; }, s -> s.entries);
    private static final SavedDataType<DraconicState> TYPE = new SavedDataType<>(IndustryCatalog.id("draconic_resonance"), DraconicState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * computeIfAbsent loads the saved data or creates it, then returns the cached instance on
     * later calls.
     */
    public static DraconicState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * An unknown player gets the shared EMPTY entry, and nothing is stored until update is called.
     */
    public Entry entry(UUID player) { return entries.getOrDefault(player.toString(), Entry.EMPTY); }
    public void update(UUID player, Entry entry) { entries.put(player.toString(), entry); setDirty(); }
}
