/*
 * Persists one NavalState.Log per player, keyed by UUID text, as server-wide saved data. Logs are
 * immutable records whose codecs bound every field: at most eight chart marks, kinds 0 to 2, a
 * next index of 0 to 8, salvage counts of 0 to 64 and voyages up to 1,000,000. put writes and
 * marks the data dirty only when the log actually changes.
 */
package dev.braritec.rpg.industry.naval;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-player sea charts, voyage progress and documented salvage. */
public final class NavalState extends SavedData {
    /**
     * Stands in for the boat id when no vessel is bound, since the codec always writes a boat
     * field.
     */
    public static final UUID NONE = new UUID(0L, 0L);

    public record Mark(GlobalPos at, int kind) {
        public static final Codec<Mark> CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("at").forGetter(Mark::at),
            Codec.intRange(0, 2).fieldOf("kind").forGetter(Mark::kind)
        ).apply(i, Mark::new));
    }

    public record Salvage(GlobalPos chest, String table, String item, int count, boolean returned) {
        static final Codec<Salvage> CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("chest").forGetter(Salvage::chest),
            Codec.STRING.fieldOf("table").forGetter(Salvage::table),
            Codec.STRING.fieldOf("item").forGetter(Salvage::item),
            Codec.intRange(0, 64).fieldOf("count").forGetter(Salvage::count),
            Codec.BOOL.fieldOf("returned").forGetter(Salvage::returned)
        ).apply(i, Salvage::new));
    }

    public record Log(List<Mark> chart, int next, boolean active, UUID boat,
                      Optional<Salvage> salvage, int voyages) {
        /**
         * copyOf makes the chart unmodifiable and rejects null marks, so callers can share it
         * freely.
         */
        public Log { chart = List.copyOf(chart); }
        static final Codec<Log> CODEC = RecordCodecBuilder.create(i -> i.group(
            Mark.CODEC.listOf(0, 8).fieldOf("chart").forGetter(Log::chart),
            Codec.intRange(0, 8).fieldOf("next").forGetter(Log::next),
            Codec.BOOL.fieldOf("active").forGetter(Log::active),
            UUIDUtil.CODEC.fieldOf("boat").forGetter(Log::boat),
            Salvage.CODEC.optionalFieldOf("salvage").forGetter(Log::salvage),
            Codec.intRange(0, 1_000_000).fieldOf("voyages").forGetter(Log::voyages)
        ).apply(i, Log::new));
        public static Log empty() {
            return new Log(List.of(), 0, false, NONE, Optional.empty(), 0);
        }
        /**
         * Returns null once every mark is passed, e.g. next 3 on a three-mark chart.
         */
        public Mark destination() {
            return next < chart.size() ? chart.get(next) : null;
        }
        /**
         * Replaces only the salvage, keeping chart, progress, boat and voyage count.
         */
        public Log recovered(Salvage s) {
            return new Log(chart, next, active, boat, Optional.of(s), voyages);
        }
    }

    /**
     * Keys are UUID strings because the map codec uses string keys.
     */
    private final Map<String, Log> records = new HashMap<>();
    private static final Codec<NavalState> CODEC = Codec.unboundedMap(Codec.STRING, Log.CODEC)
        .xmap(m -> { var s = new NavalState(); s.records.putAll(m); return s; },
            s -> s.records);
    private static final SavedDataType<NavalState> TYPE = new SavedDataType<>(
        IndustryCatalog.id("ocean_navigation"), NavalState::new, CODEC, DataFixTypes.LEVEL);

    /**
     * Loads the saved data or creates an empty store on first use.
     */
    public static NavalState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Players without a record get a fresh empty log, which is not stored until put receives a
     * different one.
     */
    public Log log(UUID id) { return records.getOrDefault(id.toString(), Log.empty()); }
    public void put(UUID id, Log log) {
        // Comparing first avoids marking the data dirty on no-op writes, and writing an empty log
        // for an unknown player stores nothing.
        if (!log.equals(log(id))) { records.put(id.toString(), log); setDirty(); }
    }
}
