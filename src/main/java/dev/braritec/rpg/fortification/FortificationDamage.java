/*
 * Keeps accumulated explosion damage for single fortification blocks in server saved data, keyed
 * by dimension and position. Each entry stores the block id and the time of the last hit. damage
 * treats an entry as gone once the block there has a different id or REPAIR_MILLIS have passed
 * since the last hit, and it deletes such entries as it finds them. hit adds damage up to the
 * block's halfUnits, and repair takes it away. snapshot and restore copy the whole map to and from
 * NBT. get always uses the server's data storage, so one instance serves every dimension, which is
 * why keys carry the dimension string.
 */
package dev.braritec.rpg.fortification;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class FortificationDamage extends SavedData {
    /**
     * 600,000 ms, or ten minutes, after the last hit.
     */
    public static final long REPAIR_MILLIS = 600_000;
    public record Entry(String dimension, BlockPos pos, String block, int damage, long time) {
    /**
     * A saved damage value outside 0 to 100,000 fails to decode.
     */
    public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
        BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
        Codec.STRING.fieldOf("block").forGetter(Entry::block),
        Codec.intRange(0, 100_000).fieldOf("damage").forGetter(Entry::damage),
        Codec.LONG.fieldOf("time").forGetter(Entry::time)).apply(i, Entry::new));
    }

    /**
     * Saved as one "damage" list of entries; on load, keys are rebuilt from each entry's own
     * dimension and pos, so a duplicate key in the list leaves the last one.
     */
    public static final Codec<FortificationDamage> CODEC = Entry.CODEC.listOf().fieldOf("damage").codec()
        .xmap(FortificationDamage::new, s -> List.copyOf(s.entries.values()));
    private static final SavedDataType<FortificationDamage> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("braritec_rpg", "fortification_damage"),
        FortificationDamage::new,
        CODEC,
        DataFixTypes.LEVEL);
    private record Key(String dimension, BlockPos pos) {}
    private final Map<Key, Entry> entries = new HashMap<>();

    public FortificationDamage() {}
    private FortificationDamage(List<Entry> values) { for (Entry e : values) entries.put(new Key(e.dimension, e.pos), e); }

    public static FortificationDamage get(ServerLevel level) {
        // The first call creates an empty instance through the no-argument constructor.
        return level.getServer().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * The position is made immutable because callers may pass mutable positions, which would break
     * a hash key if they changed later.
     */
    private static Key key(ServerLevel l, BlockPos p) { return new Key(l.dimension().identifier().toString(), p.immutable()); }
    public int damage(ServerLevel l, BlockPos p, BlockState s) {
        Key key = key(l, p); Entry e = entries.get(key);
        if (e == null) return 0;
        // The block is compared by registry id string, so replacing the block at a damaged spot
        // resets its damage to 0.
        if (!e.block.equals(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString())
                || System.currentTimeMillis() - e.time >= REPAIR_MILLIS) {
            entries.remove(key); setDirty(); return 0;
        }
        return e.damage;
    }
    public int hit(ServerLevel l, BlockPos p, BlockState s, int units) {
        // Negative units count as 0 and the total is capped at halfUnits; for example, with
        // halfUnits 10, existing damage 8 and units 5, the total is 10.
        int total = Math.min(FortificationRules.halfUnits(s), damage(l, p, s) + Math.max(0, units));
        // Once the map holds 131,072 entries, expired entries are purged before anything is added.
        long now = System.currentTimeMillis(); if (entries.size() >= 131_072) entries.values().removeIf(e -> now - e.time >= REPAIR_MILLIS);
        // If the map is still full and this position has no entry, nothing is stored and 0 is
        // returned.
        if (entries.size() >= 131_072 && !entries.containsKey(key(l, p))) return 0;
        // Every hit stamps the time as now, so each hit restarts the repair countdown.
        entries.put(key(l, p), new Entry(l.dimension().identifier().toString(), p.immutable(), BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString(), total, now));
        setDirty(); return total;
    }
    public void clear(ServerLevel l, BlockPos p) { if (entries.remove(key(l, p)) != null) setDirty(); }
    public long impactAge(ServerLevel l, BlockPos p, BlockState s) {
        // The damage call also removes a stale entry, so when it returns nonzero the get below
        // finds a live entry; with no damage the age is Long.MAX_VALUE.
        if (damage(l, p, s) == 0) return Long.MAX_VALUE;
        return Math.max(0L, System.currentTimeMillis() - entries.get(key(l, p)).time);
    }
    /**
     * Repair keeps the entry's original time, so repairing does not delay expiry; for example,
     * with damage 6, units 4 leaves 2 and returns 4, while units 9 removes the entry and returns
     * 6.
     */
    public int repair(ServerLevel l, BlockPos p, BlockState s, int units) {
        int old = damage(l, p, s);
        if (old == 0) return 0;
        int restored = Math.min(old, Math.max(0, units));
        Entry entry = entries.get(key(l, p));
        if (old == restored) entries.remove(key(l, p));
        else entries.put(key(l, p), new Entry(entry.dimension, entry.pos, entry.block, old - restored, entry.time));
        setDirty();
        return restored;
    }
    /**
     * Encodes through the raw NBT ops and throws if encoding fails.
     */
    public CompoundTag snapshot() { return (CompoundTag) CODEC.encodeStart((DynamicOps) NbtOps.INSTANCE, this).getOrThrow(); }
    public void restore(CompoundTag value) {
        // Parsing runs before the clear, so input that fails to parse throws and leaves the
        // current entries untouched.
        FortificationDamage other = (FortificationDamage) CODEC.parse((DynamicOps) NbtOps.INSTANCE, value).getOrThrow(); entries.clear();
        entries.putAll(other.entries); setDirty();
    }
    public void removeDimensions(Set<String> dimensions) {
        // Drops every entry whose dimension string is in the set, and marks the data dirty only if
        // something was removed.
        if (entries.values().removeIf(e -> dimensions.contains(e.dimension()))) setDirty();
    }
}
