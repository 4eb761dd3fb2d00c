/*
 * Keeps each player's enchantment study progress as world saved data, mapping a UUID string to an
 * immutable Record. Callers get the shared instance, read a Record, build a changed copy with
 * observed or project, and pass it back through put, which is the only step that changes stored
 * state.
 */
package dev.braritec.rpg.settlement.enchantstudy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class StudyState extends SavedData {
    /**
     * These are counters for one study id. The codec accepts only 0 to 255 for each, so loading
     * fails on any value outside that range.
     */
    public record Entry(int seen, int applied) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 255).fieldOf("seen").forGetter(Entry::seen),
            Codec.intRange(0, 255).fieldOf("applied").forGetter(Entry::applied)).apply(i, Entry::new));
    }
    public record Record(Map<String, Entry> entries, String focus, int level, int charges) {
        static final Codec<Record> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Entry.CODEC).fieldOf("entries").forGetter(Record::entries),
            Codec.STRING.fieldOf("focus").forGetter(Record::focus),
            Codec.intRange(0, 255).fieldOf("level").forGetter(Record::level),
            Codec.intRange(0, 3).fieldOf("charges").forGetter(Record::charges)).apply(i, Record::new));
        /**
         * Map.copyOf makes the map immutable and rejects null keys or values, so every change has
         * to build a new Record.
         */
        public Record { entries = Map.copyOf(entries); }
        public static Record empty() { return new Record(Map.of(), "", 0, 0); }
        public Entry entry(String id) { return entries.getOrDefault(id, new Entry(0, 0)); }
        /**
         * Counters never go down. With an old entry of (3, 1), observed(id, 5, false) gives (5, 1)
         * and observed(id, 2, true) gives (3, 2).
         */
        public Record observed(String id, int n, boolean used) {
            HashMap<String, Entry> copy = new HashMap<>(entries);
            Entry old = entry(id);
            copy.put(id, new Entry(Math.max(old.seen, n), used ? Math.max(old.applied, n) : old.applied));
            return new Record(copy, focus, level, charges);
        }
        public Record project(String id, int n, int count) { return new Record(entries, id, n, count); }
    }
    private final Map<String, Record> entries = new HashMap<>();
    private static final Codec<StudyState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC)
        .xmap(m -> { StudyState s = new StudyState(); s.entries.putAll(m); return s; }, s -> s.entries);
    private static final SavedDataType<StudyState> TYPE = new SavedDataType<>(IndustryCatalog.id("enchantment_studies"),
        StudyState::new, CODEC, DataFixTypes.LEVEL);
    public static StudyState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    public Record record(UUID id) { return entries.getOrDefault(id.toString(), Record.empty()); }
    /**
     * Records compare by content, so an unchanged Record skips setDirty. Putting an empty Record
     * for an unknown player stores nothing.
     */
    public void put(UUID id, Record r) { if (!r.equals(record(id))) { entries.put(id.toString(), r); setDirty(); } }
}
