/*
 * Stores each player's shore study progress in world saved data, keyed by UUID string. An Entry
 * packs observed events as 7 bits per kind into one int, keeps three visited flags in another, and
 * holds an optional station position per kind. observe and visit build a new Entry and pass it to
 * update, which stores it and marks the data dirty only when it differs.
 */
package dev.braritec.rpg.industry.shore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ShoreState extends SavedData {
    public record Entry(int observed, int visited, Optional<GlobalPos> beach, Optional<GlobalPos> pond,
                        Optional<GlobalPos> pool) {
        public static final Entry EMPTY = new Entry(0, 0, Optional.empty(), Optional.empty(), Optional.empty());
        /**
         * Three kinds at 7 bits each fill exactly the 21 bits allowed for observed, and visited
         * holds one bit per kind. Decoding fails on values out of range.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 0x1FFFFF).fieldOf("observed").forGetter(Entry::observed),
                Codec.intRange(0, 7).fieldOf("visited").forGetter(Entry::visited),
                GlobalPos.CODEC.optionalFieldOf("beach").forGetter(Entry::beach),
                GlobalPos.CODEC.optionalFieldOf("pond").forGetter(Entry::pond),
                GlobalPos.CODEC.optionalFieldOf("pool").forGetter(Entry::pool)).apply(i, Entry::new));

        public Optional<GlobalPos> station(int kind) {
            return switch (kind) {
                case 0 -> beach;
                case 1 -> pond;
                case 2 -> pool;
                default -> Optional.empty();
            };
        }

        /**
         * Shift binds looser than addition, so the bit is kind*7+event; for example, kind 1 with
         * event 3 tests bit 10.
         */
        public boolean knows(int kind, int event) {
            return (observed & (1 << kind * 7 + event)) != 0;
        }

        public boolean unlocked(int kind) {
            // Mask 51 needs event bits 0, 1, 4 and 5, and mask 99 needs bits 0, 1, 5 and 6. For
            // kind 2, observed is first shifted right by 14.
            int mask = kind == 2 ? 99 : 51;
            return ((observed >> kind * 7) & mask) == mask;
        }

        public Entry withStation(int kind, GlobalPos pos) {
            Optional<GlobalPos> next = Optional.of(pos);
            // Re-marking the same spot keeps the visited bit, while moving a station clears that
            // kind's bit.
            return new Entry(observed, station(kind).equals(next) ? visited : visited & ~(1 << kind),
                    kind == 0 ? next : beach, kind == 1 ? next : pond, kind == 2 ? next : pool);
        }
    }

    /**
     * The map is copied into a fresh ShoreState on load and written straight from records on save.
     */
    private static final Codec<ShoreState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC)
            .xmap(map -> {
                ShoreState state = new ShoreState();
                state.records.putAll(map);
                return state;
            }, state -> state.records);
    private static final SavedDataType<ShoreState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("shore_observations"), ShoreState::new, CODEC, DataFixTypes.LEVEL);

    public static ShoreState get(MinecraftServer server) {
        // Loads the stored data or creates an empty ShoreState when none exists.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private final Map<String, Entry> records = new LinkedHashMap<>();

    public Entry entry(UUID player) {
        // Unknown players read as EMPTY, and nothing is stored until update receives a different
        // entry.
        return records.getOrDefault(player.toString(), Entry.EMPTY);
    }

    public void update(UUID player, Entry entry) {
        if (!entry.equals(entry(player))) {
            records.put(player.toString(), entry);
            setDirty();
        }
    }

    public boolean observe(UUID player, int kind, int bits) {
        Entry entry = entry(player);
        // Masking to 7 bits keeps one kind's bits out of the next; bits 0x85 become 0x05. The
        // result is true only if a new bit was set.
        Entry next = new Entry(entry.observed() | ((bits & 0x7F) << kind * 7), entry.visited(),
                entry.beach(), entry.pond(), entry.pool());
        update(player, next);
        return !next.equals(entry);
    }

    public void visit(UUID player, int kind) {
        Entry entry = entry(player);
        // kind must be 0 to 2, or the value exceeds the codec's 0 to 7 range.
        update(player, new Entry(entry.observed(), entry.visited() | (1 << kind), entry.beach(), entry.pond(), entry.pool()));
    }
}
