/*
 * Holds, as world saved data, a list of payloads, each tied to a dimension id string and a
 * destination block position. The server's data storage creates or loads it through `get`, and the
 * codec stores it as a single "payloads" list. `put` keeps at most one entry per dimension and
 * position by removing any match before adding. Every change that alters the list calls `setDirty`
 * so the storage writes it out. Lookups and removals scan the whole list linearly.
 */
package dev.braritec.rpg.piston;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PortablePistonPayloadState extends SavedData {
    /**
     * Decoding feeds the loaded list to the private constructor; encoding snapshots the live list
     * with `List.copyOf`.
     */
    private static final Codec<PortablePistonPayloadState> CODEC = Payload.CODEC.listOf().fieldOf("payloads").codec()
            .xmap(PortablePistonPayloadState::new, state -> List.copyOf(state.payloads));
    /**
     * The default constructor supplies an empty state when nothing is saved yet, and LEVEL is the
     * data-fix type used when loading.
     */
    private static final SavedDataType<PortablePistonPayloadState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "portable_piston_payloads"),
            PortablePistonPayloadState::new,
            CODEC,
            DataFixTypes.LEVEL);

    private final List<Payload> payloads = new ArrayList<>();

    public PortablePistonPayloadState() {
    }

    private PortablePistonPayloadState(List<Payload> loaded) {
        payloads.addAll(loaded);
    }

    public static PortablePistonPayloadState get(MinecraftServer server) {
        // Returns the same loaded or newly created instance for every call while the storage keeps
        // it.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public void put(Payload payload) {
        // Removing first replaces an older entry for the same key instead of adding a duplicate.
        remove(payload.dimension(), payload.destination());
        payloads.add(payload);
        // Always marks dirty, even when the new payload equals the replaced one.
        setDirty();
    }

    /**
     * Returns the first matching entry, or null when none matches.
     */
    public Payload get(String dimension, BlockPos destination) {
        return payloads.stream()
                .filter(payload -> payload.dimension().equals(dimension) && payload.destination().equals(destination))
                .findFirst()
                .orElse(null);
    }

    public void remove(String dimension, BlockPos destination) {
        // Marked dirty only when at least one entry was actually removed.
        if (payloads.removeIf(
                payload -> payload.dimension().equals(dimension) && payload.destination().equals(destination))) {
            setDirty();
        }
    }

    /**
     * Drops every entry whose dimension id is in the set, in a single pass.
     */
    public void removeDimensions(Set<String> dimensions) {
        if (payloads.removeIf(payload -> dimensions.contains(payload.dimension()))) {
            setDirty();
        }
    }

    public record Payload(String dimension, BlockPos destination, CompoundTag data) {
        /**
         * Each payload is saved as the fields "dimension", "destination" and "data"; all three are
         * required when decoding.
         */
        static final Codec<Payload> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("dimension").forGetter(Payload::dimension),
                BlockPos.CODEC.fieldOf("destination").forGetter(Payload::destination),
                CompoundTag.CODEC.fieldOf("data").forGetter(Payload::data)).apply(instance, Payload::new));
    }
}
