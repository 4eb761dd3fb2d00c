/*
 * Keeps each player's recorded-region mask server-wide as saved data keyed by the UUID string. The
 * codec saves the map directly, limits each value to 0 to 15, and rebuilds a fresh state when
 * loading. get creates an empty state on first use.
 */
package dev.braritec.rpg.industry.botany;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ApiaryState extends SavedData {
    /**
     * The 0 to 15 range matches the four low bits that record keeps.
     */
    private static final Codec<ApiaryState> CODEC = Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 15)).xmap(map -> { ApiaryState s = new ApiaryState(); s.records.putAll(map); return s; }, s -> s.records);
    private static final SavedDataType<ApiaryState> TYPE = new SavedDataType<>(IndustryCatalog.id("apiary_environments"), ApiaryState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * An insertion-ordered map keyed by UUID string; a player with no entry reads as 0.
     */
    private final Map<String,Integer> records = new LinkedHashMap<>();
    public static ApiaryState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    public int known(UUID id) { return records.getOrDefault(id.toString(), 0); }
    // Each of the four low bits marks one region the player has recorded.
    public boolean record(UUID id, int mask) { int old = known(id), next = old | mask & 15; if (old == next) return false; records.put(id.toString(), next); setDirty(); return true; }
}
