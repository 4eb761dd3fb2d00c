/*
 * Keeps a saved, per-player journal of sky observations in the server's persistent data, keyed by
 * the player's UUID as a string. Each Entry holds an unmodifiable map from observation key to the
 * Note recorded when that key was first seen, plus an interpretation choice. get loads or creates
 * the single instance. record and interpret replace whole entries and call setDirty so the storage
 * writes them out.
 */
package dev.braritec.rpg.industry.sky;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SkyState extends SavedData {
    /**
     * The codec limits season to 0 to 3, so a Note holding any other value fails its range check
     * when saved or loaded.
     */
    public record Note(long day, String biome, int season) {
        static final Codec<Note> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("day").forGetter(Note::day),
                Codec.STRING.fieldOf("biome").forGetter(Note::biome),
                Codec.intRange(0, 3).fieldOf("season").forGetter(Note::season)
        ).apply(instance, Note::new));
    }

    public record Entry(Map<String, Note> notes, int interpretation) {
        /**
         * Returned for players with no entry. Here -1 marks an interpretation not yet chosen, a
         * value that interpret itself never writes.
         */
        static final Entry EMPTY = new Entry(Map.of(), -1);
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.unboundedMap(Codec.STRING, Note.CODEC).fieldOf("notes").forGetter(Entry::notes),
                Codec.intRange(-1, 2).fieldOf("interpretation").forGetter(Entry::interpretation)
        ).apply(instance, Entry::new));

        public Entry {
            // The copy makes every Entry's notes unmodifiable, so record must build a fresh
            // HashMap rather than edit one in place.
            notes = Map.copyOf(notes);
        }

        public long phenomena() {
            // Counts only keys with the event. prefix; other observation keys in the same map are
            // ignored.
            return notes.keySet().stream().filter(key -> key.startsWith("event.")).count();
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private static final Codec<SkyState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC)
            .xmap(map -> {
                SkyState state = new SkyState();
                state.entries.putAll(map);
                return state;
            }, state -> state.entries);
    private static final SavedDataType<SkyState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("sky_journal"),
            SkyState::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    public static SkyState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Entry entry(UUID id) {
        return this.entries.getOrDefault(id.toString(), Entry.EMPTY);
    }

    /**
     * Keys outside SkyService.KEYS are dropped, and keys already present keep their first Note, so
     * repeats change nothing. When nothing new was added, the method returns false without marking
     * the data dirty.
     */
    public boolean record(UUID id, List<String> keys, Note note) {
        Entry old = this.entry(id);
        HashMap<String, Note> copy = new HashMap<>(old.notes());
        for (String key : keys) {
            if (SkyService.KEYS.contains(key)) {
                copy.putIfAbsent(key, note);
            }
        }
        if (copy.equals(old.notes())) {
            return false;
        }
        this.entries.put(id.toString(), new Entry(copy, old.interpretation()));
        this.setDirty();
        return true;
    }

    public void interpret(UUID id, int value) {
        if (value < 0 || value > 2) {
            throw new IllegalArgumentException();
        }
        Entry old = this.entry(id);
        this.entries.put(id.toString(), new Entry(old.notes(), value));
        this.setDirty();
    }
}
