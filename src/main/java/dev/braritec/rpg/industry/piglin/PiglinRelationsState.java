/*
 * Keeps per-player piglin relations in world saved data, keyed by the player's UUID as a string.
 * Each Record is an immutable value with up to eight communities, at most one open order, a trade
 * count and the longs restock and embargo. Callers read a Record with record, build a changed copy
 * through its community and order helpers, and store it back with put.
 */
package dev.braritec.rpg.industry.piglin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PiglinRelationsState extends SavedData {
    public record Community(String id, GlobalPos home, int custom, boolean learned,
            int completed) {
        /**
         * The codec checks these ranges only on decode, so trust is 0..3 for loaded data;
         * completed 5 (binary 101) gives trust 2.
         */
        static final Codec<Community> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Community::id),
                GlobalPos.CODEC.fieldOf("home").forGetter(Community::home),
                Codec.intRange(0, 2).fieldOf("custom").forGetter(Community::custom),
                Codec.BOOL.fieldOf("learned").forGetter(Community::learned),
                Codec.intRange(0, 7).fieldOf("completed").forGetter(Community::completed))
                .apply(i, Community::new));
        // Trust is the number of completed order kinds, one bit each.
        public int trust() { return Integer.bitCount(completed); }
    }
    /**
     * When finding is empty it is left out of saved data.
     */
    public record Order(String community, int kind, Optional<GlobalPos> finding) {
        static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("community").forGetter(Order::community),
                Codec.intRange(0, 2).fieldOf("kind").forGetter(Order::kind),
                GlobalPos.CODEC.optionalFieldOf("finding").forGetter(Order::finding))
                .apply(i, Order::new));
    }
    public record Record(List<Community> communities, Optional<Order> order, int trades,
            long restock, long embargo) {
        /**
         * Copying gives every Record its own unmodifiable list, and a null list or null element
         * throws here.
         */
        public Record { communities = List.copyOf(communities); }
        static final Codec<Record> CODEC = RecordCodecBuilder.create(i -> i.group(
                Community.CODEC.listOf(0, 8)
                        .fieldOf("communities").forGetter(Record::communities),
                Order.CODEC.optionalFieldOf("order").forGetter(Record::order),
                Codec.intRange(0, 3)
                        .fieldOf("trades").forGetter(Record::trades),
                Codec.LONG.fieldOf("restock").forGetter(Record::restock),
                Codec.LONG.fieldOf("embargo").forGetter(Record::embargo)).apply(i, Record::new));
        public static Record empty() { return new Record(List.of(), Optional.empty(), 0, 0L, 0L); }
        public Community community(String id) {
            // Returns null when no community has this id.
            return communities.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
        }
        /**
         * Removes any community with the same id, then appends c, so ids stay unique and an
         * updated community moves to the end; the other fields carry over.
         */
        public Record community(Community c) {
            ArrayList<Community> list = new ArrayList<>(communities);
            list.removeIf(old -> old.id().equals(c.id()));
            list.add(c);
            return new Record(list, order, trades, restock, embargo);
        }
        public Record order(Order o) {
            // Passing null clears the order.
            return new Record(communities, Optional.ofNullable(o), trades, restock, embargo);
        }
    }

    private final Map<String, Record> records = new HashMap<>();
    private static final Codec<PiglinRelationsState> CODEC = Codec.unboundedMap(
            Codec.STRING, Record.CODEC).xmap(m -> {
                PiglinRelationsState s = new PiglinRelationsState();
                s.records.putAll(m);
                return s;
            }, s -> s.records);
    private static final SavedDataType<PiglinRelationsState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("piglin_relations"), PiglinRelationsState::new,
            PiglinRelationsState.CODEC, DataFixTypes.LEVEL);

    public static PiglinRelationsState get(MinecraftServer s) {
        return s.getDataStorage().computeIfAbsent(TYPE);
    }
    /**
     * A player with no entry reads as an empty Record, and nothing is stored by reading.
     */
    public Record record(UUID id) { return records.getOrDefault(id.toString(), Record.empty()); }
    /**
     * Marks the data dirty only when the value differs, so putting an unchanged record, or an
     * empty one for a new player, triggers no save.
     */
    public void put(UUID id, Record r) { if (!r.equals(record(id))) { records.put(id.toString(), r); setDirty(); } }
}
