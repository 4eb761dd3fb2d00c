/*
 * Persists each player's reef progress in server saved data as three bit masks keyed by UUID
 * string. ReefService reads through entry and adds through record, which only sets bits, so stored
 * progress never shrinks.
 */
package dev.braritec.rpg.industry.reef;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ReefState extends SavedData {
    public record Entry(int habitats, int propagated, int restored) {
        public static final Entry EMPTY = new Entry(0, 0, 0);
        /**
         * Habitats is limited to 0..15 (4 bits), and propagated and restored to 0..31 (5 bits).
         * The masks in record keep stored values inside these ranges.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.intRange(0, 15).fieldOf("habitats").forGetter(Entry::habitats), Codec.intRange(0, 31).fieldOf("propagated").forGetter(Entry::propagated), Codec.intRange(0, 31).fieldOf("restored").forGetter(Entry::restored)).apply(i, Entry::new));
    }
    /**
     * Decoding fills a fresh state's map, and encoding hands back the live map.
     */
    private static final Codec<ReefState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(m -> { var s = new ReefState(); s.records.putAll(m); return s; }, s -> s.records);
    private static final SavedDataType<ReefState> TYPE = new SavedDataType<>(IndustryCatalog.id("reef_collection"), ReefState::new, CODEC, DataFixTypes.LEVEL);
    private final Map<String, Entry> records = new LinkedHashMap<>();
    public static ReefState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Players without a record get EMPTY, which is not inserted into the map.
     */
    public Entry entry(UUID id) { return records.getOrDefault(id.toString(), Entry.EMPTY); }

    public void record(UUID id, int habitats, int propagated, int restored) {
        // Example: habitats 0b0011 plus incoming 0b0100 gives 0b0111. Bits outside the mask are
        // dropped, so propagated 32 & 31 adds nothing.
        var e = entry(id); var n = new Entry(e.habitats | (habitats & 0xF), e.propagated | (propagated & 31), e.restored | (restored & 31));
        // The entry is stored and the data marked dirty only on a real change, so repeated records
        // cause no extra saves.
        if (!n.equals(e)) { records.put(id.toString(), n); setDirty(); }
    }
}
