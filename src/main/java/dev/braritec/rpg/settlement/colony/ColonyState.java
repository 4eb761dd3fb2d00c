/*
 * Server-wide saved data that holds every colony by town key, plus known villager parents and
 * names. It is obtained through the server's data storage.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Durable multi-colony root. */
public final class ColonyState extends SavedData {
    /**
     * The codec always writes schema 1 and copies each map when saving. Missing fields load as
     * empty maps, and each parent list holds at most 2 entries.
     */
    public static final Codec<ColonyState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 1).optionalFieldOf("schema", 1).forGetter(s -> 1),
            Codec.unboundedMap(Codec.STRING, ColonyTown.CODEC).optionalFieldOf("colonies", Map.of())
                    .forGetter(s -> Map.copyOf(s.towns)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf(0, 2))
                    .optionalFieldOf("known_parents", Map.of()).forGetter(s -> Map.copyOf(s.parents)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("known_names", Map.of())
                    .forGetter(s -> Map.copyOf(s.names))).apply(i,
            (version, towns, parents, names) -> new ColonyState(towns, parents, names)));

    private static final SavedDataType<ColonyState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "colony_simulation"), ColonyState::new, CODEC,
            DataFixTypes.LEVEL);

    public final Map<String, ColonyTown> towns = new LinkedHashMap<>();
    // Persistent known parents and names of villagers.
    public final Map<String, List<String>> parents = new LinkedHashMap<>();
    public final Map<String, String> names = new LinkedHashMap<>();

    public ColonyState() {
    }

    private ColonyState(Map<String, ColonyTown> towns, Map<String, List<String>> parents,
            Map<String, String> names) {
        // Loading rejects data over the bounds: 1024 towns, or 32768 parents or names.
        if (towns.size() > 1024 || parents.size() > 32768 || names.size() > 32768)
            throw new IllegalArgumentException("Colony data exceeds bounds");
        this.towns.putAll(towns); this.parents.putAll(parents); this.names.putAll(names);
    }

    public static ColonyState get(MinecraftServer s) {
        // Returns the stored instance, creating an empty one if none exists.
        return s.getDataStorage().computeIfAbsent(TYPE);
    }

    public ColonyTown town(String key) {
        return towns.get(key);
    }

    public boolean add(ColonyTown town) {
        // The 1024 check keeps the count within the load bound. On a key clash, putIfAbsent keeps
        // the existing town and the method returns false.
        if (towns.size() >= 1024 || towns.putIfAbsent(town.charter.town(), town) != null) return false;
        setDirty();
        return true;
    }

}
