/*
 * Keeps, per world, which pottery motifs each player has found, as a bit mask keyed by the
 * player's UUID string. get loads or creates the single stored instance. discover sets one bit and
 * marks the data dirty so it gets saved. has, count, complete and anyComplete only read the masks.
 */
package dev.braritec.rpg.industry.archaeology;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Flags persistentes por descubrimiento: una máscara de motivos por jugador. */
public final class PotteryState extends SavedData {
    /**
     * Stored masks are limited to 0..8388607, which is 2^23−1, the value with all 23 motif bits
     * set. Decoding builds a fresh state and copies the map into it.
     */
    private static final Codec<PotteryState> CODEC = Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 8388607))
            .xmap(map -> { PotteryState s = new PotteryState(); s.found.putAll(map); return s; }, s -> s.found);
    private static final SavedDataType<PotteryState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("pottery_collections"), PotteryState::new, CODEC, DataFixTypes.LEVEL);
    private final Map<String, Integer> found = new LinkedHashMap<>();

    public static PotteryState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean has(UUID player, int motif) {
        return motif >= 0 && motif < 23
                && (found.getOrDefault(player.toString(), 0) & (1 << motif)) != 0;
    }

    public boolean discover(UUID player, int motif) {
        if (motif < 0 || motif >= 23 || has(player, motif)) return false;
        // The merge ORs the new bit into any existing mask. For example, mask 5 (motifs 0 and 2)
        // plus motif 1 gives 7.
        found.merge(player.toString(), 1 << motif, (a, b) -> a | b); setDirty(); return true;
    }

    public int count(UUID player, int culture) {
        // A motif missing from MOTIFS gets index −1, which has() rejects, so it is never counted.
        return (int) PotteryCatalog.CULTURES.get(culture).stream()
                .filter(m -> has(player, PotteryCatalog.MOTIFS.indexOf(m))).count();
    }

    public boolean complete(UUID p, int c) { return c >= 0 && c < 5 && count(p, c) == PotteryCatalog.CULTURES.get(c).size(); }
    public boolean anyComplete(UUID p) { return IntStream.range(0, 5).anyMatch(c -> complete(p, c)); }
}
