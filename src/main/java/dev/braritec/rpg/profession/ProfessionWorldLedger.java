/*
 * Per-server saved data recording which block positions were placed or manufactured, keyed by
 * dimension and packed position, with an owner string per entry: the player UUID for craftable
 * placements, "tech:" plus UUID for installations, and empty otherwise. Per-owner net and peak
 * counters make place return 1 at each new peak that is a multiple of 16. Past one million
 * positions it falls back to tainting whole chunks, and past 65,536 tainted chunks it sets
 * saturated, after which placed reports true everywhere. Every mutation calls setDirty so the
 * codec state is saved.
 */
package dev.braritec.rpg.profession;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ProfessionWorldLedger extends SavedData {
    private final Map<String, String> placed = new HashMap<>(); private final Map<String, Integer> net = new HashMap<>(); private final Map<String, Integer> peak = new HashMap<>();
    private boolean saturated; private final Set<String> tainted = new HashSet<>();
    /**
     * Tainted chunks are serialized as a list; loading rejects more than 65,536 entries.
     */
    private static final Codec<ProfessionWorldLedger> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("placed").forGetter(s -> s.placed),
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("net").forGetter(s -> s.net),
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("peak").forGetter(s -> s.peak),
            Codec.BOOL.optionalFieldOf("saturated", false).forGetter(s -> s.saturated),
            Codec.STRING.listOf().optionalFieldOf("tainted_chunks", List.of()).forGetter(s -> List.copyOf(s.tainted))
    ).apply(inst, (p, n, pk, s, t) -> { var v = new ProfessionWorldLedger(); v.placed.putAll(p); v.net.putAll(n); v.peak.putAll(pk);
        v.saturated = s; if (t.size() > 65536) throw new IllegalArgumentException("Profession world ledger bounds"); v.tainted.addAll(t); return v; }));
    private static final SavedDataType<ProfessionWorldLedger> TYPE = new SavedDataType<>(IndustryCatalog.id("profession_world_provenance"), ProfessionWorldLedger::new, CODEC, DataFixTypes.LEVEL);
    public static ProfessionWorldLedger get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Position key: dimension identifier, ":", then the packed long of the block position.
     */
    private static String key(ServerLevel level, BlockPos pos) { return level.dimension().identifier() + ":" + pos.asLong(); }
    /**
     * Arithmetic shift floors toward negative infinity: x = 37 gives chunk 2, z = -1 gives chunk
     * -1.
     */
    private static String chunk(ServerLevel level, BlockPos pos) { return level.dimension().identifier() + ":" + (pos.getX() >> 4) + ":" + (pos.getZ() >> 4); }
    /** Marks an already recorded block as an installation owned by the player. */
    public void installed(ServerPlayer player, BlockPos pos) {
        // Only positions already recorded can become installations.
        if (!placed.containsKey(key(player.level(), pos))) return;
        placed.put(key(player.level(), pos), "tech:" + player.getStringUUID());
        setDirty();
    }
    public boolean ownsInstallation(ServerPlayer player, BlockPos pos) {
        return ("tech:" + player.getStringUUID()).equals(placed.get(key(player.level(), pos)));
    }
    /** Returns whether the position is recorded as placed, lies in a tainted chunk, or the ledger is saturated. */
    public boolean placed(ServerLevel level, BlockPos pos) { return saturated || tainted.contains(chunk(level, pos)) || placed.containsKey(key(level, pos)); }
    /** Remembers a block entering the world by pathways beyond hand placement. */
    public void manufactured(ServerLevel level, BlockPos pos) {
        String key = key(level, pos);
        if (placed.containsKey(key)) return;
        // Beyond one million positions, whole chunks are tainted instead; once the tainted set is
        // full, the ledger saturates.
        if (placed.size() >= 1_000_000) {
            if (tainted.size() < 65_536) tainted.add(chunk(level, pos));
            else saturated = true;
        } else placed.put(key, "");
        setDirty();
    }
    /** Returns 1 when a building placement reaches a new peak on a multiple of 16, otherwise 0. */
    public int place(ServerPlayer player, BlockPos pos, boolean craftable) {
        String key = key(player.level(), pos);
        // A repeated position returns 0 and counts nothing.
        if (placed.containsKey(key)) return 0;
        if (placed.size() >= 1_000_000) {
            if (tainted.size() < 65_536) tainted.add(chunk(player.level(), pos));
            else saturated = true;
            // Over capacity, no owner is stored and no counter moves.
            setDirty(); return 0;
        }
        String owner = craftable ? player.getStringUUID() : "";
        placed.put(key, owner); setDirty();
        if (!craftable || saturated) return 0;
        // Net is capped at 1,000,000,000. With net and peak at 15, the next placement makes 16 >
        // 15 and 16 % 16 == 0, so it returns 1; a removal then re-placement reaches 16 again but
        // not above the peak, returning 0.
        int value = Math.min(1_000_000_000, net.getOrDefault(owner, 0) + 1), high = peak.getOrDefault(owner, 0);
        net.put(owner, value); peak.put(owner, Math.max(high, value));
        return value > high && value % 16 == 0 ? 1 : 0;
    }
    public void removed(ServerLevel level, BlockPos pos) {
        String owner = placed.remove(key(level, pos));
        if (owner != null) {
            // Only plain player owners lose a net count, floored at zero; peak is never lowered,
            // and installation entries are dropped without counting.
            if (!owner.isEmpty() && !owner.startsWith("tech:")) net.compute(owner, (id, value) -> Math.max(0, (value == null ? 0 : value) - 1));
            setDirty();
        }
    }
    private ProfessionWorldLedger() {}
}
