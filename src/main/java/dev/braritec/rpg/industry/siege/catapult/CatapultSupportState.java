/*
 * Keeps a server-wide saved ledger that maps target UUID strings to the game time at which their
 * catapult immunity ends. get loads or creates the ledger, reserve grants immunity after pruning
 * lapsed entries, and immune answers lookups. Both the decoding constructor and reserve cap the
 * map at 4096 entries.
 */
package dev.braritec.rpg.industry.siege.catapult;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Durable siege immunity ledger; it stores target identities and expiration times only. */
public final class CatapultSupportState extends SavedData {
    private static final Codec<Map<String,Long>> CODEC = Codec.unboundedMap(Codec.STRING, Codec.LONG);
    /**
     * The schema field accepts only 1, so data written with any other schema value fails to
     * decode.
     */
    private static final Codec<CatapultSupportState> STATE_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1,1).fieldOf("schema").forGetter(s -> 1), CODEC.fieldOf("until").forGetter(s -> Map.copyOf(s.until)))
            .apply(i,(schema,values)-> new CatapultSupportState(values)));
    public static final SavedDataType<CatapultSupportState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg","catapult_support"), CatapultSupportState::new, STATE_CODEC, null);
    private final Map<String,Long> until = new HashMap<>();

    private CatapultSupportState() {}

    /**
     * The whole file is rejected when a key is not a UUID (UUID.fromString throws) or an end time
     * is negative or above 1e12.
     */
    private CatapultSupportState(Map<String,Long> values) {
        if (values.size() > 4096) throw new IllegalArgumentException("Catapult support capacity");
        values.forEach((id, end) -> {
            UUID.fromString(id);
            if (end < 0L || end > 1_000_000_000_000L) throw new IllegalArgumentException("Catapult support time");
            until.put(id, end);
        });
    }

    public static CatapultSupportState get(MinecraftServer server) {
        SavedDataStorage storage = server.getDataStorage();
        CatapultSupportState current = storage.get(TYPE);
        if (current != null) return current;
        // A data file that exists but did not load is refused rather than replaced with empty data.
        try {
            // The data file path comes from the private getDataFile method, reached by reflection;
            // if that lookup fails, get throws instead of creating an empty ledger.
            Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path)method.invoke(storage, Identifier.parse("braritec_rpg:catapult_support")))) {
                throw new IllegalStateException("Original siege control data requires recovery");
            }
        } catch (ReflectiveOperationException invalid) {
            throw new IllegalStateException("Cannot establish siege recovery path", invalid);
        }
        return storage.computeIfAbsent(TYPE);
    }

    /**
     * Targets with no entry default to 0, so they are never immune at any non-negative time.
     */
    public boolean immune(UUID target, long now) { return until.getOrDefault(target.toString(),0L) > now; }

    /** Marks the target immune until duration plus recovery has passed; false when already immune or the ledger is full. */
    public boolean reserve(UUID target, long now, int duration, int recovery) {
        // Pruning runs first so that lapsed entries free room before the capacity check. For
        // example, a reserve at now 100 with duration 40 and recovery 20 stores 160; the target
        // stays immune through 159, and a reserve at 160 removes the entry and may grant immunity
        // again.
        until.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (immune(target,now) || until.size() >= 4096)
            return false;
        until.put(target.toString(), now + duration + recovery);
        setDirty(); return true;
    }
}
