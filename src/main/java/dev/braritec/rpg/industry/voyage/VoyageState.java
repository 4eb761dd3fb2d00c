/*
 * Stores voyage data for every player as server saved data. Each player's entry holds one Journey
 * per mount kind (0–2) and a bitmask of seals earned. VoyageService reads and writes only through
 * entry, set, add and pause. Every write goes through set, which awards the seal for a finished
 * journey and marks the data dirty only when the entry really changes.
 */
package dev.braritec.rpg.industry.voyage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persistent per-player voyage routes, progress, observations and seals. */
public final class VoyageState extends SavedData {
    public static final UUID NONE = new UUID(0, 0);

    /**
     * A journey has an ordered route, the index of the next waypoint, the qualifying distance in
     * centimeters, the observation bits, whether it is running, and the mount it started with.
     */
    public record Journey(List<GlobalPos> route, int next, int centimeters, int notes, boolean active, UUID mount) {
        public static final Journey EMPTY = new Journey(List.of(), 0, 0, 0, false, NONE);

        /**
         * The route is copied into an immutable list, so a Journey never changes after it is
         * built.
         */
        public Journey { route = List.copyOf(route); }
        /**
         * Saved values are bounded to match the service: at most 6 waypoints, next from 0 to 6,
         * distance up to 10_000_000, and four note bits.
         */
        static final Codec<Journey> CODEC = RecordCodecBuilder.create(i -> i.group(
                GlobalPos.CODEC.listOf(0, 6).fieldOf("route").forGetter(Journey::route),
                Codec.intRange(0, 6).fieldOf("next").forGetter(Journey::next),
                Codec.intRange(0, 10_000_000).fieldOf("centimeters").forGetter(Journey::centimeters),
                Codec.intRange(0, 15).fieldOf("notes").forGetter(Journey::notes),
                Codec.BOOL.fieldOf("active").forGetter(Journey::active),
                UUIDUtil.CODEC.fieldOf("mount").forGetter(Journey::mount)).apply(i, Journey::new));

        /**
         * Returns null once every waypoint has been reached.
         */
        public GlobalPos destination() { return next < route.size() ? route.get(next) : null; }
        /**
         * A journey finishes after at least three waypoints are all reached with 96 blocks of
         * travel. Kind 0 needs note bits 0 and 1, and the other kinds also need bit 2. For
         * example, kind 1 with notes 0b0011 is not finished.
         */
        public boolean finished(int kind) {
            return route.size() >= 3 && next == route.size() && centimeters >= 96 * 100
                    && (notes & (kind == 0 ? 0b0011 : 0b0111)) == (kind == 0 ? 0b0011 : 0b0111);
        }
    }

    /**
     * seals uses bit k for kind k, so its range is 0–7. The codec requires exactly three journeys.
     */
    public record Entry(List<Journey> journeys, int seals) {
        static final Entry EMPTY = new Entry(List.of(Journey.EMPTY, Journey.EMPTY, Journey.EMPTY), 0);
        public Entry { journeys = List.copyOf(journeys); }
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Journey.CODEC.listOf(3, 3).fieldOf("journeys").forGetter(Entry::journeys),
                Codec.intRange(0, 7).fieldOf("seals").forGetter(Entry::seals)).apply(i, Entry::new));
        public Journey journey(int kind) { return journeys.get(kind); }
    }

    /**
     * Keyed by the player's UUID string.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    private static final Codec<VoyageState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(map -> {
        VoyageState state = new VoyageState();
        state.entries.putAll(map);
        return state;
    }, state -> state.entries);
    private static final SavedDataType<VoyageState> TYPE = new SavedDataType<>(IndustryCatalog.id("environment_voyages"),
            VoyageState::new, CODEC, DataFixTypes.LEVEL);

    public static VoyageState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Unknown players get the shared EMPTY entry, which is not stored until set is called.
     */
    public Entry entry(UUID playerId) { return entries.getOrDefault(playerId.toString(), Entry.EMPTY); }

    public void set(UUID playerId, int kind, Journey journey) {
        Entry old = entry(playerId);
        ArrayList<Journey> list = new ArrayList<>(old.journeys());
        list.set(kind, journey);
        // Seals are only ORed in, so clearing or restarting a journey never takes a seal away.
        Entry updated = new Entry(list, old.seals() | (journey.finished(kind) ? 1 << kind : 0));
        if (!updated.equals(old)) { entries.put(playerId.toString(), updated); setDirty(); }
    }

    public void add(UUID playerId, int kind, GlobalPos pos) {
        Journey journey = entry(playerId).journey(kind);
        // Adding a waypoint resets next, distance, notes and the mount, so any earlier progress on
        // that route is dropped.
        if (journey.active() || journey.route().size() >= 6 || journey.route().contains(pos)) return;
        ArrayList<GlobalPos> route = new ArrayList<>(journey.route()); route.add(pos);
        set(playerId, kind, new Journey(route, 0, 0, 0, false, NONE));
    }

    public void pause(UUID playerId, int kind) {
        Journey journey = entry(playerId).journey(kind);
        set(playerId, kind, new Journey(journey.route(), journey.next(), journey.centimeters(),
                journey.notes(), false, journey.mount()));
    }

    /**
     * Empties the route but keeps the kind's seal, for the reason given in set.
     */
    public void clear(UUID playerId, int kind) { set(playerId, kind, Journey.EMPTY); }
}
