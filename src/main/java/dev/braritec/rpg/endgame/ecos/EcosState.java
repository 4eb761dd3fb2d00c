/*
 * A per-world saved map from string to string, with numbers stored as decimal text. Keys starting
 * with creative-site/ are also indexed in a set that is rebuilt on load and kept in step by set
 * and remove. Only changes that actually alter the map mark the data dirty for saving.
 */
package dev.braritec.rpg.endgame.ecos;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** World saved data holding string key/value pairs. */
public final class EcosState extends SavedData {
    /**
     * The data is serialised as one flat string map, and encoding hands the codec a copy.
     */
    public static final Codec<EcosState> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(EcosState::new, state -> Map.copyOf(state.values));
    /**
     * computeIfAbsent on this type creates an empty instance the first time a world asks for it.
     */
    private static final SavedDataType<EcosState> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("braritec_rpg", "ecos_end_v1"),
                    EcosState::new, CODEC, DataFixTypes.LEVEL);

    private final Map<String, String> values;
    /**
     * This set is never serialised; it is derived from the keys.
     */
    private final java.util.Set<String> creativeSites = new java.util.HashSet<>();

    public EcosState() { this(Map.of()); }

    private EcosState(Map<String, String> loaded) {
        values = new HashMap<>(loaded);
        for (String key : values.keySet()) if (key.startsWith("creative-site/")) creativeSites.add(key);
    }

    public static EcosState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }

    /**
     * A missing key reads as the empty string, which callers treat as absent.
     */
    public String get(String key) { return values.getOrDefault(key, ""); }

    /**
     * Returns 0 for a missing key as well as for non-numeric text.
     */
    public long number(String key) {
        try {
            return Long.parseLong(get(key));
        } catch (NumberFormatException corrupted) {
            return 0;
        }
    }

    public void set(String key, String value) {
        // put returns the previous value, so writing an unchanged value skips both the index
        // update and setDirty.
        if (value.equals(values.put(key, value))) return;
        if (key.startsWith("creative-site/")) creativeSites.add(key);
        setDirty();
    }

    public void number(String key, long value) { set(key, Long.toString(value)); }

    /**
     * The data is only marked dirty when the key existed.
     */
    public void remove(String key) { if (values.remove(key) != null) { creativeSites.remove(key); setDirty(); } }

    /**
     * Returns a copy so callers cannot change the index.
     */
    public java.util.Set<String> creativeSites() { return java.util.Set.copyOf(creativeSites); }

    /** Returns true only the first time the key is claimed. */
    public boolean once(String key) {
        // Any existing key, even one holding an empty value, counts as already claimed.
        if (values.containsKey(key)) return false;
        set(key, "1");
        return true;
    }

    /**
     * A linear scan over all keys that returns a new set each call.
     */
    public Set<String> keys(String prefix) {
        HashSet<String> result = new HashSet<>();
        for (String key : values.keySet()) if (key.startsWith(prefix)) result.add(key);
        return result;
    }
}
