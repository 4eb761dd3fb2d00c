/*
 * Persists ram gate leases with the world save, one per dimension and root position, in insertion
 * order and never more than 128. A caller acquires a lease for its device, block and facing, then
 * acknowledges sides one at a time until the lease removes itself. get refuses to go on when a
 * save file exists but could not be loaded, so unreadable data stays on disk.
 */
package dev.braritec.rpg.industry.siege.ram;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Saved ram gate leases, keyed by dimension and root position. Each lease
 *  tracks acknowledged indices as a bitmask and is dropped once all twelve
 *  bits are set. */
public final class RamPressureState extends SavedData {
    private static final int MAX = 128;

    /**
     * Decoding limits facing to 0-3 and acknowledged to twelve bits; device is stored as a string
     * and parsed back into a UUID.
     */
    public record Lease(String dimension, BlockPos root, String block,
                        int facing, UUID device, int acknowledged) {
        static final Codec<Lease> CODEC = RecordCodecBuilder.create(i ->
                i.group(Codec.STRING.fieldOf("dimension")
                                .forGetter(Lease::dimension),
                        BlockPos.CODEC.fieldOf("root")
                                .forGetter(Lease::root),
                        Codec.STRING.fieldOf("block").forGetter(Lease::block),
                        Codec.intRange(0, 3).fieldOf("facing")
                                .forGetter(Lease::facing),
                        Codec.STRING.fieldOf("device")
                                .forGetter(l -> l.device().toString()),
                        Codec.intRange(0, 0xFFF).optionalFieldOf("acknowledged",
                                0).forGetter(Lease::acknowledged)).apply(i,
                    (dimension, root, block, facing, device, acknowledged) ->
                            new Lease(dimension, root, block, facing,
                                    UUID.fromString(device), acknowledged)));

        /**
         * Parsing both identifiers throws on a malformed dimension or block, whether the lease is
         * built or decoded, and root is made immutable so the key stays fixed.
         */
        public Lease { Identifier.parse(dimension); Identifier.parse(block); root = root.immutable(); }
        /**
         * Uses the same format that at() and removed() build from a level, so those lookups match
         * stored keys.
         */
        public String key() { return dimension + "/" + root.asLong(); }
        /**
         * Sets bit side in a new lease; side 3 turns 0b0101 into 0b1101.
         */
        Lease acknowledge(int side) {
            return new Lease(dimension, root, block, facing, device, acknowledged | (1 << side));
        }
    }

    /**
     * schema must be exactly 1, at most 128 leases load, and the saved list follows map order.
     */
    private static final Codec<RamPressureState> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
                    Lease.CODEC.listOf(0, MAX).optionalFieldOf("leases", List.of())
                            .forGetter(s -> List.copyOf(s.leases.values())))
                    .apply(instance, (schema, leases) -> new RamPressureState(leases)));

    private static final SavedDataType<RamPressureState> TYPE =
            new SavedDataType<>(Identifier.parse("braritec_rpg:ram_pressure"),
                    RamPressureState::new, CODEC, null);

    private final Map<String, Lease> leases = new LinkedHashMap<>();

    public RamPressureState() {}

    /**
     * Two saved leases with the same key fail the whole load instead of one overwriting the other.
     */
    private RamPressureState(List<Lease> values) {
        for (Lease lease : values)
            if (leases.putIfAbsent(lease.key(), lease) != null)
                throw new IllegalArgumentException("Duplicate ram gate authority");
    }

    /**
     * storage.get loads from disk when nothing is cached, so null with the file present means
     * decoding failed. The private file path is reached by reflection, and any reflection failure
     * also aborts rather than creating an empty state.
     */
    public static RamPressureState get(MinecraftServer server) {
        SavedDataStorage storage = server.getDataStorage();
        RamPressureState cached = storage.get(TYPE);
        if (cached != null) return cached;
        // A saved file that failed to load must not be replaced by a fresh state.
        try {
            Method method =
                    SavedDataStorage.class.getDeclaredMethod("getDataFile",
                            Identifier.class);
            method.setAccessible(true);
            if (Files.exists((Path) method.invoke(storage,
                    Identifier.parse("braritec_rpg:ram_pressure"))))
                throw new IllegalStateException("Existing ram gate state cannot be read; retained");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot establish ram recovery", e);
        }
        return storage.computeIfAbsent(TYPE);
    }

    public Lease at(ServerLevel level, BlockPos root) {
        return leases.get(level.dimension().identifier() + "/" + root.asLong());
    }

    /**
     * A lease already at the key is reused only by the same device, block and facing, and is
     * replaced by the candidate if it has any acknowledgements. New keys are refused once 128
     * leases exist. Returns whether the caller now holds the lease.
     */
    public boolean acquire(Lease candidate) {
        Lease current = leases.get(candidate.key());
        if (current != null) {
            if (!current.device().equals(candidate.device())
                    || !current.block().equals(candidate.block())
                    || current.facing() != candidate.facing()) return false;
            if (current.acknowledged() != 0) {
                leases.put(candidate.key(), candidate);
                setDirty();
            }
            return true;
        }
        if (leases.size() >= MAX) return false;
        leases.put(candidate.key(), candidate);
        setDirty();
        return true;
    }

    /**
     * Acts only when the stored lease is this very object, so a reference made stale by acquire or
     * an earlier acknowledge is ignored. Setting the last bit, as 0x7FF with side 11, gives 0xFFF
     * and removes the lease.
     */
    public void acknowledge(Lease expected, int side) {
        if (leases.get(expected.key()) != expected) return;
        Lease next = expected.acknowledge(side);
        if (next.acknowledged() == 0xFFF) leases.remove(expected.key());
        else leases.put(expected.key(), next);
        setDirty();
    }

    public void removed(ServerLevel level, BlockPos root) {
        if (leases.remove(level.dimension().identifier() + "/" + root.asLong()) != null)
            setDirty();
    }

    /**
     * Returns a copy, so callers can acknowledge or remove leases while iterating over it.
     */
    public Collection<Lease> leases() { return List.copyOf(leases.values()); }
}
