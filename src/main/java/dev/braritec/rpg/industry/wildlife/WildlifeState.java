/*
 * Saved world data holding one notebook entry per UUID string: a bit set of observed events and
 * the first site where each kind was seen. observe merges new bits and the first site, and marks
 * the data dirty only when the entry actually changes. CODEC serialises the map directly and
 * rebuilds a fresh state from it on load.
 */
package dev.braritec.rpg.industry.wildlife;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WildlifeState extends SavedData {
    public record Entry(int observed, Map<String, GlobalPos> firstSites) {
        /**
         * Map.copyOf makes the stored map unmodifiable and rejects null keys or values.
         */
        public Entry { firstSites = Map.copyOf(firstSites); }

        /**
         * observed is limited to 0 through 2^30-1, which fits the 30 bits of five kinds times six
         * events.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.intRange(0, (1<<30)-1).fieldOf("observed").forGetter(Entry::observed),
            Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).fieldOf("first_sites").forGetter(Entry::firstSites))
            .apply(i, Entry::new));
        public static final Entry EMPTY = new Entry(0, Map.of());

        /**
         * The bit index is kind*6+event; for example, kind 2 with event 3 tests bit 15.
         */
        public boolean knows(int kind, int event) { return (observed & (1 << (kind*6+event))) != 0; }
    }

    private static final Codec<WildlifeState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(m -> {
        WildlifeState s = new WildlifeState(); s.entries.putAll(m); return s;
    }, s -> s.entries);
    private static final SavedDataType<WildlifeState> TYPE = new SavedDataType<>(
        IndustryCatalog.id("wildlife_notebooks"), WildlifeState::new, CODEC, DataFixTypes.LEVEL);
    private final Map<String, Entry> entries = new LinkedHashMap<>();


    public static WildlifeState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }

    /** Unknown ids get the shared empty entry, which is not stored until an
     * observation changes it. */
    public Entry entry(UUID id) { return entries.getOrDefault(id.toString(), Entry.EMPTY); }

    public boolean observe(UUID id, int kind, int bits, GlobalPos site) {
        if (kind < 0 || kind > 4) throw new IllegalArgumentException("Unknown wildlife");
        Entry e = entry(id); Map<String, GlobalPos> sites = new LinkedHashMap<>(e.firstSites());
        // putIfAbsent keeps only the first site for each kind, so later observations never move
        // it.
        sites.putIfAbsent(Integer.toString(kind), site);
        // Only the low six bits of bits are kept and shifted into the kind's slot; for example,
        // kind 1 with bits 5 sets bits 6 and 8.
        Entry next = new Entry(e.observed() | ((bits & 0x3f) << (kind*6)), sites);
        // Record equality compares observed and the site map, so a repeated observation returns
        // false without storing the entry or marking the data dirty.
        if (next.equals(e)) return false;
        entries.put(id.toString(), next); setDirty(); return true;
    }
}
