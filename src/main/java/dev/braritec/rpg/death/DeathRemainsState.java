/*
 * Saved-data store of every remains entry, keyed by dimension id plus packed block position, so at
 * most one entry exists per position. Entries are serialized as a list under "remains", and
 * loading rebuilds the map, rejecting a save with two entries at one position. Each change marks
 * the data dirty so the game writes it out.
 */
package dev.braritec.rpg.death;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DeathRemainsState extends SavedData {
    static final Codec<DeathRemainsState> CODEC = DeathRemains.CODEC.listOf()
            .fieldOf("remains")
            .codec()
            .xmap(DeathRemainsState::new, state -> List.copyOf(state.entries.values()));
    private static final SavedDataType<DeathRemainsState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "death_remains"),
            DeathRemainsState::new,
            CODEC,
            DataFixTypes.LEVEL);

    /**
     * LinkedHashMap keeps insertion order, so entries() and saving list remains in the order they
     * were added.
     */
    private final Map<Key, DeathRemains> entries = new LinkedHashMap<>();

    public DeathRemainsState() {
    }

    private DeathRemainsState(List<DeathRemains> loaded) {
        for (DeathRemains remains : loaded) {
            // Duplicate positions abort loading rather than silently keeping only one entry's
            // items.
            if (entries.putIfAbsent(key(remains.dimensionId(), remains.position()), remains) != null) {
                throw new IllegalArgumentException("Duplicate death remains position");
            }
        }
    }

    /**
     * Creates an empty store on first access; later calls return the instance held by the server's
     * data storage.
     */
    public static DeathRemainsState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns a copy, so callers can remove entries while iterating over it.
     */
    public List<DeathRemains> entries() {
        return List.copyOf(entries.values());
    }

    public DeathRemains at(String dimension, BlockPos position) {
        return entries.get(key(dimension, position));
    }

    /**
     * Returns false without replacing anything when the position is already taken.
     */
    public boolean create(DeathRemains remains) {
        if (entries.putIfAbsent(key(remains.dimensionId(), remains.position()), remains) != null) {
            return false;
        }
        setDirty();
        return true;
    }

    /**
     * Replaces the entry at the remains' position with one holding the new items, or deletes it
     * when the list is empty.
     */
    public void updateItems(DeathRemains remains, List<ItemStack> items) {
        Key key = key(remains.dimensionId(), remains.position());
        if (items.isEmpty()) {
            entries.remove(key);
        } else {
            entries.put(key, remains.withItems(items));
        }
        setDirty();
    }

    public DeathRemains remove(String dimension, BlockPos position) {
        DeathRemains removed = entries.remove(key(dimension, position));
        if (removed != null) {
            setDirty();
        }
        return removed;
    }

    private static Key key(String dimension, BlockPos position) {
        // asLong packs x, y and z into one long, so equal positions give equal keys.
        return new Key(dimension, position.asLong());
    }

    private record Key(String dimension, long position) {
    }
}
