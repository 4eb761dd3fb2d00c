/*
 * Persists every player's pale-garden progress as world saved data, stored as a map from UUID
 * string to an immutable Record. PaleService reads a record, derives a changed copy and writes it
 * back with put, which marks the data for saving.
 */
package dev.braritec.rpg.industry.pale;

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

public final class PaleState extends SavedData {
    public record Record(int clues, boolean route, int ceremonies) {
        /**
         * The codec accepts only 0..15 for the four clue bits and 0..7 for the three ceremony
         * bits.
         */
        static final Codec<Record> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 0b1111).fieldOf("clues").forGetter(Record::clues),
                Codec.BOOL.fieldOf("route").forGetter(Record::route),
                Codec.intRange(0, 0b111).fieldOf("ceremonies").forGetter(Record::ceremonies)
        ).apply(instance, Record::new));

        /**
         * clue expects an already shifted mask, while ceremony takes an index and shifts it
         * itself: clue(1 << 2) versus ceremony(2).
         */
        public Record clue(int bit) { return new Record(clues | bit, route, ceremonies); }
        public Record walked() { return new Record(clues, true, ceremonies); }
        public Record ceremony(int bit) { return new Record(clues, route, ceremonies | (1 << bit)); }
        /**
         * Research counts as complete only with all four clues and a walked route.
         */
        public boolean studied() { return clues == 0b1111 && route; }
    }

    private final Map<String, Record> records = new HashMap<>();

    private static final Codec<PaleState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC)
            .xmap(map -> {
                var state = new PaleState();
                state.records.putAll(map);
                return state;
            }, state -> state.records);
    private static final SavedDataType<PaleState> TYPE = new SavedDataType<>(IndustryCatalog.id("pale_garden_studies"), PaleState::new, CODEC, DataFixTypes.LEVEL);

    public static PaleState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Record get(UUID player) {
        // An unseen player gets a fresh empty record that is not stored until put is called.
        return records.getOrDefault(player.toString(), new Record(0, false, 0));
    }

    public void put(UUID player, Record value) {
        records.put(player.toString(), value);
        // setDirty makes the storage save the change.
        setDirty();
    }
}
