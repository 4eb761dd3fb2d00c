/*
 * Stores one contract Record per player in world saved data, serialised as a map from UUID strings
 * to records. The record codec bounds every field. put writes the map and marks it dirty only when
 * the record actually changes, so repeated identical puts trigger no save.
 */
package dev.braritec.rpg.settlement.fletching;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-persistent fletching contract records, keyed by player UUID. */
public final class FletchingState extends SavedData {
    /**
     * contract is -1 for none, else 0 to 2; claimed is the game day of the last claim; targets
     * holds dimension and position ids counted for contract 2.
     */
    public record Record(
            int contract, int hits, List<String> targets, long claimed, int completed
    ) {
        public static final Codec<Record> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(-1, 2).fieldOf("contract").forGetter(Record::contract),
                Codec.intRange(0, 5).fieldOf("hits").forGetter(Record::hits),
                Codec.STRING.listOf(0, 3).fieldOf("targets").forGetter(Record::targets),
                Codec.LONG.fieldOf("claimed").forGetter(Record::claimed),
                Codec.intRange(0, 1_000_000).fieldOf("completed").forGetter(Record::completed)
        ).apply(instance, Record::new));

        /**
         * List.copyOf makes targets immutable, so callers copy it before adding, as hit does.
         */
        public Record { targets = List.copyOf(targets); }
        /**
         * A claimed value of -1 lets a first accept or claim happen even on day 0.
         */
        public static Record empty() { return new Record(-1, 0, List.of(), -1L, 0); }
        /**
         * Contract 0 needs 5 hits; contracts 1 and 2 need 3.
         */
        public int goal() { return contract == 0 ? 5 : 3; }
        public boolean ready() { return contract >= 0 && hits >= goal(); }
    }

    private final Map<String, Record> entries = new HashMap<>();

    private static final Codec<FletchingState> CODEC =
            Codec.unboundedMap(Codec.STRING, Record.CODEC).xmap(
                    map -> { FletchingState state = new FletchingState(); state.entries.putAll(map); return state; },
                    state -> state.entries
            );
    private static final SavedDataType<FletchingState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("fletching_commissions"), FletchingState::new, CODEC, DataFixTypes.LEVEL
    );

    public static FletchingState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }
    public Record record(UUID player) { return entries.getOrDefault(player.toString(), Record.empty()); }
    public void put(UUID player, Record record) {
        // Record equality compares every field, so only a real change is stored and saved.
        if (!record.equals(record(player))) { entries.put(player.toString(), record); setDirty(); }
    }
}
