/*
 * Stores a per-player highland entry as server-wide saved data: observation flags, visit marks,
 * reward bits and two short position lists, one per kind. Every mutator reads the current entry,
 * builds a new immutable one and passes it through update. update derives reward bits, skips
 * unchanged entries and marks the data dirty. Entries pack 6 observation bits and 3 visit bits per
 * kind, with kind 0 in the low bits.
 */
package dev.braritec.rpg.industry.highlands;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-player highland field book: observation and visit bits per kind, unlocked rewards and up to three route positions each. */
public final class HighlandState extends SavedData {
    public record Entry(int observed, int visited, int rewards, List<GlobalPos> mountains, List<GlobalPos> refuges) {
        public static final Entry EMPTY = new Entry(0, 0, 0, List.of(), List.of());

        /**
         * Copies both lists so stored entries never share the mutable lists that add builds.
         * List.copyOf also rejects null elements.
         */
        public Entry {
            mountains = List.copyOf(mountains);
            refuges = List.copyOf(refuges);
        }

        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 4095).fieldOf("observed").forGetter(Entry::observed),
                Codec.intRange(0, 63).fieldOf("visited").forGetter(Entry::visited),
                Codec.intRange(0, 3).fieldOf("rewards").forGetter(Entry::rewards),
                GlobalPos.CODEC.listOf(0, 3).fieldOf("mountains").forGetter(Entry::mountains),
                GlobalPos.CODEC.listOf(0, 3).fieldOf("refuges").forGetter(Entry::refuges)
        ).apply(instance, Entry::new));

        public List<GlobalPos> route(int kind) {
            return kind == 0 ? mountains : refuges;
        }

        public boolean knows(int kind, int flag) {
            // Shift binds looser than the arithmetic, so this tests bit kind*6+flag. For example,
            // kind 1 with flag 4 tests bit 10.
            return (observed & 1 << kind * 6 + flag) != 0;
        }

        public boolean unlocked(int kind) {
            return (rewards & 1 << kind) != 0;
        }
    }

    private static final Codec<HighlandState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(map -> {
        HighlandState state = new HighlandState();
        state.entries.putAll(map);
        return state;
    }, state -> state.entries);
    private static final SavedDataType<HighlandState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("highland_fieldbook"), HighlandState::new, CODEC, DataFixTypes.LEVEL
    );

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public static HighlandState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Entry entry(UUID player) {
        return entries.getOrDefault(player.toString(), Entry.EMPTY);
    }

    public void update(UUID player, Entry value) {
        int rewards = value.rewards();
        // A kind earns its reward once all three of its visit bits and its observation flags 4 and
        // 5 are set. For example, visited 0b111000 shifted right by 3 gives 0b111 for kind 1.
        // Reward bits already held are kept and never cleared.
        for (int kind = 0; kind < 2; kind++) {
            if ((value.visited() >> kind * 3 & 0b111) == 0b111
                    && value.knows(kind, 4) && value.knows(kind, 5)) {
                rewards |= 1 << kind;
            }
        }
        Entry normalized = new Entry(value.observed(), value.visited(), rewards, value.mountains(), value.refuges());
        // An unchanged entry is neither stored nor marked dirty. This includes an all-zero entry
        // for a player with nothing stored.
        if (normalized.equals(entry(player))) {
            return;
        }
        entries.put(player.toString(), normalized);
        setDirty();
    }

    public void observe(UUID player, int kind, int flags) {
        Entry old = entry(player);
        // Flags are masked to six bits and shifted into the kind's slot. For example, kind 1 with
        // flags 0b110000 sets bits 10 and 11.
        update(player, new Entry(old.observed() | (flags & 63) << kind * 6, old.visited(),
                old.rewards(), old.mountains(), old.refuges()));
    }

    public void visit(UUID player, int kind, int curio) {
        Entry old = entry(player);
        update(player, new Entry(old.observed(), old.visited() | 1 << kind * 3 + curio,
                old.rewards(), old.mountains(), old.refuges()));
    }

    public void add(UUID player, int kind, GlobalPos position) {
        Entry old = entry(player);
        List<GlobalPos> list = new ArrayList<>(old.route(kind));
        // A route holds at most three positions and no duplicates. Extra or repeated positions are
        // dropped without notice.
        if (list.size() >= 3 || list.contains(position)) {
            return;
        }
        list.add(position);
        update(player, new Entry(old.observed(), old.visited(), old.rewards(),
                kind == 0 ? list : old.mountains(), kind == 1 ? list : old.refuges()));
    }

    public void clear(UUID player) {
        Entry old = entry(player);
        // Resets visits and both routes but keeps observations and rewards already earned, so
        // unlocked stays true after a clear.
        update(player, new Entry(old.observed(), 0, old.rewards(), List.of(), List.of()));
    }
}
