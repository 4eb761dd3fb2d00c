/*
 * Persists registered stations in the server's saved data, keyed by the GlobalPos of each lectern
 * desk. StationService reads stations through at and all, and changes them only through put and
 * remove, which mark the data dirty so it gets written. Loading rebuilds the map from a saved list
 * capped at MAX_STATIONS.
 */
package dev.braritec.rpg.industry.rail;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Exact stations and bounded static stop-to-stop routes. */
public final class StationState extends SavedData {
    /**
     * StationService enforces these limits when adding, and the codecs reject longer lists when
     * loading.
     */
    public static final int MAX_STATIONS = 128, MAX_OWNED = 8, MAX_DESTINATIONS = 8;
    public record Station(GlobalPos desk, BlockPos rail, BlockPos sign, UUID owner, String name, List<GlobalPos> destinations) {
        /**
         * The copies keep a stored station from changing later through a caller's list or mutable
         * position, and they let record equality in put compare contents.
         */
        public Station { rail = rail.immutable(); sign = sign.immutable(); destinations = List.copyOf(destinations); }
        static final Codec<Station> CODEC = RecordCodecBuilder.create(code -> code.group(
                GlobalPos.CODEC.fieldOf("desk").forGetter(Station::desk), BlockPos.CODEC.fieldOf("rail").forGetter(Station::rail),
                BlockPos.CODEC.fieldOf("sign").forGetter(Station::sign), UUIDUtil.CODEC.fieldOf("owner").forGetter(Station::owner),
                Codec.STRING.fieldOf("name").forGetter(Station::name),
                GlobalPos.CODEC.listOf(0, MAX_DESTINATIONS).fieldOf("destinations").forGetter(Station::destinations)).apply(code, Station::new));
        public Station withDestinations(List<GlobalPos> next) { return new Station(desk, rail, sign, owner, name, next); }
    }
    /**
     * Insertion order is kept, so all and the saved list show stations in registration order.
     * Putting an existing desk again keeps its place.
     */
    private final Map<GlobalPos, Station> stations = new LinkedHashMap<>();
    private static final Codec<StationState> CODEC = Station.CODEC.listOf(0, MAX_STATIONS).xmap(values -> {
        // If a saved list holds the same desk twice, the later entry wins.
        StationState state = new StationState(); values.forEach(station -> state.stations.put(station.desk(), station)); return state;
    }, state -> List.copyOf(state.stations.values()));
    private static final SavedDataType<StationState> TYPE = new SavedDataType<>(IndustryCatalog.id("rail_stations"), StationState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * Returns the stored data, or creates an empty instance if none exists.
     */
    public static StationState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    public Station at(GlobalPos pos) { return stations.get(pos); }
    /**
     * Returns a snapshot, so callers can iterate while stations are put or removed.
     */
    public List<Station> all() { return List.copyOf(stations.values()); }
    /**
     * Writes and marks dirty only when the station differs from the stored one, so an unchanged
     * re-registration triggers no save.
     */
    public void put(Station station) { if (!station.equals(stations.get(station.desk()))) { stations.put(station.desk(), station); setDirty(); } }
    public void remove(GlobalPos desk) {
        if (stations.remove(desk) == null) return;
        // Strips the removed desk from every station's routes, so no remaining destination points
        // at a deleted station.
        stations.replaceAll((key, value) -> value.withDestinations(value.destinations().stream().filter(pos -> !pos.equals(desk)).toList()));
        setDirty();
    }
}
