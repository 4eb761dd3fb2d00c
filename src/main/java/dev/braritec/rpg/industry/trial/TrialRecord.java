/*
 * Stores which trial room kinds each id has completed, as a bit mask kept in the server's saved
 * data under trial_room_records.
 */
package dev.braritec.rpg.industry.trial;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Completed room kinds per id, stored as bit flags. */
public final class TrialRecord extends SavedData {
    /**
     * Keys are UUID strings and values are masks in which bit k marks kind k as done; the codec
     * accepts only 0 to 7, which is three kinds.
     */
    private final Map<String, Integer> records = new HashMap<>();
    private static final Codec<TrialRecord> CODEC = Codec.unboundedMap(Codec.STRING,
            Codec.intRange(0, 7)).xmap(m -> {
                TrialRecord s = new TrialRecord();
                s.records.putAll(m);
                return s;
            }, s -> s.records);
    private static final SavedDataType<TrialRecord> TYPE = new SavedDataType<>(
            IndustryCatalog.id("trial_room_records"), TrialRecord::new, CODEC, DataFixTypes.LEVEL);

    /**
     * Creates an empty record the first time it is requested, so callers always get an instance.
     */
    public static TrialRecord get(MinecraftServer s) {
        return s.getDataStorage().computeIfAbsent(TYPE);
    }

    public int bits(UUID id) { return records.getOrDefault(id.toString(), 0); }

    /**
     * Example: a mask of 5 (binary 101) marks kinds 0 and 2 as done, so complete(id, 1) is false.
     */
    public boolean complete(UUID id, int kind) {
        return (bits(id) & 1 << kind) != 0;
    }

    /**
     * ORs in the kind's bit, so finishing a kind twice changes nothing; setDirty makes sure the
     * new mask is saved.
     */
    public void finish(UUID id, int kind) {
        records.put(id.toString(), bits(id) | 1 << kind);
        setDirty();
    }
}
