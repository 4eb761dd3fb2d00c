/*
 * Keeps one Dossier per player in world saved data, keyed by the player's UUID string, and saves
 * the whole map through a codec. Callers read with get(UUID), which falls back to Dossier.EMPTY
 * for unknown players, build a changed copy with one of the Dossier methods, and store it with
 * put, which marks the data dirty so it is written out. get(MinecraftServer) returns the single
 * server-wide instance, loading or creating it from the server's data storage.
 */
package dev.braritec.rpg.industry.illager;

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

public final class IllagerState extends SavedData {
    /**
     * Immutable record: each change method returns a new Dossier with one or two fields replaced.
     * documents is a bit mask filled in by document(), captive holds a UUID as a string and route
     * is -1, 0 or 1.
     */
    public record Dossier(int documents, String dimension, long outpost, long mansion, int route, String captive,
            long origin, boolean rescued, long bell, boolean watch, boolean defended, boolean rewarded) {
        /**
         * Starting value: no document bits, route -1 and empty strings. ready() is false for it,
         * because route -1 matches neither branch.
         */
        public static final Dossier EMPTY = new Dossier(0, "", 0, 0, -1, "", 0, false, 0, false, false, false);
        /**
         * The field ranges are enforced when decoding: documents outside 0 to 3 or route outside
         * -1 to 1 make the saved entry fail to decode.
         */
        public static final Codec<Dossier> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 3).fieldOf("documents").forGetter(Dossier::documents),
                Codec.STRING.fieldOf("dimension").forGetter(Dossier::dimension),
                Codec.LONG.fieldOf("outpost").forGetter(Dossier::outpost),
                Codec.LONG.fieldOf("mansion").forGetter(Dossier::mansion),
                Codec.intRange(-1, 1).fieldOf("route").forGetter(Dossier::route),
                Codec.STRING.fieldOf("captive").forGetter(Dossier::captive),
                Codec.LONG.fieldOf("origin").forGetter(Dossier::origin),
                Codec.BOOL.fieldOf("rescued").forGetter(Dossier::rescued),
                Codec.LONG.fieldOf("bell").forGetter(Dossier::bell),
                Codec.BOOL.fieldOf("watch").forGetter(Dossier::watch),
                Codec.BOOL.fieldOf("defended").forGetter(Dossier::defended),
                Codec.BOOL.fieldOf("rewarded").forGetter(Dossier::rewarded)
        ).apply(instance, Dossier::new));

        /**
         * Sets bit kind in the mask and always replaces dimension. Kind 0 stores pos as outpost
         * and kind 1 stores it as mansion. Example: documents 1, then document(1, dim, p) gives
         * documents 3 with mansion p.
         */
        public Dossier document(int kind, String dim, long pos) {
            return new Dossier(documents | 1 << kind, dim, kind == 0 ? pos : outpost,
                    kind == 1 ? pos : mansion, route, captive, origin, rescued, bell, watch, defended, rewarded);
        }

        public Dossier route(int value) {
            return new Dossier(documents, dimension, outpost, mansion, value, captive, origin, rescued, bell, watch, defended, rewarded);
        }

        /**
         * Stores the UUID as its string form and records the position it was taken at in origin.
         */
        public Dossier captive(UUID id, long at) {
            return new Dossier(documents, dimension, outpost, mansion, route, id.toString(), at, rescued, bell, watch, defended, rewarded);
        }

        public Dossier rescuedNow() {
            return new Dossier(documents, dimension, outpost, mansion, route, captive, origin, true, bell, watch, defended, rewarded);
        }

        /**
         * Sets the bell position and raises watch in one step, so watch is never set without a
         * bell value.
         */
        public Dossier watchAt(long at) {
            return new Dossier(documents, dimension, outpost, mansion, route, captive, origin, rescued, at, true, defended, rewarded);
        }

        public Dossier defendedNow() {
            return new Dossier(documents, dimension, outpost, mansion, route, captive, origin, rescued, bell, watch, true, rewarded);
        }

        public Dossier rewardedNow() {
            return new Dossier(documents, dimension, outpost, mansion, route, captive, origin, rescued, bell, watch, defended, true);
        }

        /**
         * Both document bits (mask 3) are needed, plus the condition for the chosen route: route 0
         * needs rescued, route 1 needs defended. && binds tighter than ||, so each route pairs
         * only with its own flag.
         */
        public boolean ready() {
            return documents == 3 && (route == 0 && rescued || route == 1 && defended);
        }
    }

    /**
     * The keys are UUID strings because the codec encodes the map with string keys.
     */
    private final Map<String, Dossier> records = new HashMap<>();
    /**
     * Decoding copies the entries into a fresh state. Encoding hands over the live map directly.
     */
    private static final Codec<IllagerState> CODEC = Codec.unboundedMap(Codec.STRING, Dossier.CODEC)
            .xmap(map -> {
                IllagerState result = new IllagerState();
                result.records.putAll(map);
                return result;
            }, state -> state.records);
    /**
     * Links the saved-data id, the constructor used when no saved copy exists, the codec, and the
     * LEVEL data-fix type.
     */
    private static final SavedDataType<IllagerState> TYPE = new SavedDataType<>(IndustryCatalog.id("illager_dossiers"),
            IllagerState::new, CODEC, DataFixTypes.LEVEL);

    public static IllagerState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public Dossier get(UUID player) {
        return records.getOrDefault(player.toString(), Dossier.EMPTY);
    }

    /**
     * setDirty is required, or the change stays in memory and is never saved.
     */
    public void put(UUID player, Dossier value) {
        records.put(player.toString(), value);
        setDirty();
    }
}
