/*
 * Stores one caravan record per player in world saved data, encoded as a map from UUID string to
 * record. Records are immutable, and each change builds a new one through its helper methods. put
 * stores the new record and marks the data dirty only when it differs from what record already
 * returns.
 */
package dev.braritec.rpg.settlement;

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

/** Per-player travelling caravan contracts and contact history. */
public final class WanderingState extends SavedData {
    public record Record(int contract, long lastClaim, int completed, int regions, long mapDay) {
        public static final Codec<Record> CODEC = RecordCodecBuilder.create(value -> value.group(
                Codec.intRange(-1, WanderingVisit.REGIONS.size() - 1).fieldOf("contract").forGetter(Record::contract),
                Codec.LONG.fieldOf("last_claim").forGetter(Record::lastClaim),
                Codec.intRange(0, 1_000_000).fieldOf("completed").forGetter(Record::completed),
                Codec.intRange(0, 127).fieldOf("regions").forGetter(Record::regions),
                Codec.LONG.fieldOf("map_day").forGetter(Record::mapDay)).apply(value, Record::new));

        /**
         * The -1 days mean never: any real day is greater, so neither daily lock applies to a new
         * player.
         */
        public static Record empty() { return new Record(-1, -1L, 0, 0, -1L); }

        public Record contact(int region) { return new Record(contract, lastClaim, completed, regions | (1 << region), mapDay); }

        public Record accept(int region) { return new Record(region, lastClaim, completed, regions, mapDay); }

        public Record finish(long day) {
            // Capped at 1_000_000 to stay inside the codec's range.
            return new Record(-1, day, Math.min(1_000_000, completed + 1), regions, mapDay);
        }

        public Record mapped(long day) { return new Record(contract, lastClaim, completed, regions, day); }
    }

    private final Map<String, Record> entries = new HashMap<>();
    private static final Codec<WanderingState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC)
            .xmap(map -> { var state = new WanderingState(); state.entries.putAll(map); return state; }, state -> state.entries);
    private static final SavedDataType<WanderingState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("wandering_caravans"), WanderingState::new, CODEC, DataFixTypes.LEVEL);

    public static WanderingState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Record record(UUID player) { return entries.getOrDefault(player.toString(), Record.empty()); }

    public void put(UUID player, Record value) {
        // Putting the empty record for an unknown player adds no entry, because it equals the
        // default.
        if (!value.equals(record(player))) { entries.put(player.toString(), value); this.setDirty(); }
    }
}
