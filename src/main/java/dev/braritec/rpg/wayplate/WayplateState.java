/*
 * Persistent server data holding every tracked plate and each player's last arrival. Plates are
 * indexed by dimension, then packed chunk key, then position, but saved as flat lists that the
 * private constructor rebuilds into the index. within scans only chunks overlapping the anchor
 * bounds: x 92 to 107 covers chunk columns 5 and 6. It keeps plates in unloaded chunks and drops
 * loaded entries whose block is gone, iterating a copy because removal edits the bucket. Every
 * mutation marks the data dirty so it gets saved.
 */
package dev.braritec.rpg.wayplate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WayplateState extends SavedData {
    /**
     * Color is the WayplateColor ordinal, and the codec accepts only 0 to 3.
     */
    public record Plate(String dimension, BlockPos pos, int color) { static final Codec<Plate> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.STRING.fieldOf("dimension").forGetter(Plate::dimension), BlockPos.CODEC.fieldOf("pos").forGetter(Plate::pos), Codec.intRange(0, 3).fieldOf("color").forGetter(Plate::color)).apply(i, Plate::new)); }
    public record Arrival(UUID player, String dimension, BlockPos pos, long until, boolean needsExit) { static final Codec<Arrival> CODEC = RecordCodecBuilder.create(i -> i.group(UUIDUtil.CODEC.fieldOf("player").forGetter(Arrival::player), Codec.STRING.fieldOf("dimension").forGetter(Arrival::dimension), BlockPos.CODEC.fieldOf("pos").forGetter(Arrival::pos), Codec.LONG.fieldOf("until").forGetter(Arrival::until), Codec.BOOL.fieldOf("needs_exit").forGetter(Arrival::needsExit)).apply(i, Arrival::new)); }
    private static final Codec<WayplateState> CODEC = RecordCodecBuilder.create(i -> i.group(Plate.CODEC.listOf().fieldOf("plates").forGetter(WayplateState::plates), Arrival.CODEC.listOf().fieldOf("arrivals").forGetter(s -> List.copyOf(s.arrivals.values()))).apply(i, WayplateState::new));
    private static final SavedDataType<WayplateState> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("braritec_rpg", "wayplates"), WayplateState::new, CODEC, DataFixTypes.LEVEL);
    private final Map<String, Map<Long, Map<BlockPos, Plate>>> index = new HashMap<>(); private final Map<UUID, Arrival> arrivals = new HashMap<>();
    /**
     * When loading, a repeated player id keeps the last arrival read.
     */
    public WayplateState() { } private WayplateState(List<Plate> plates, List<Arrival> loaded) { for (Plate p : plates) { insert(p); } for (Arrival a : loaded) { arrivals.put(a.player(), a); } }
    /**
     * With nothing saved yet, storage builds an empty instance through the no-argument
     * constructor.
     */
    public static WayplateState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    // Packs chunk coordinates into a single long key
    private static long chunk(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    /**
     * Chunk coordinates come from an arithmetic shift, so (33, -5) falls in chunk (2, -1). A plate
     * at an existing position replaces the old entry.
     */
    private void insert(Plate p) { index.computeIfAbsent(p.dimension(), k -> new HashMap<>()).computeIfAbsent(chunk(p.pos().getX() >> 4, p.pos().getZ() >> 4), k -> new HashMap<>()).put(p.pos(), p); }
    /**
     * Stores an immutable copy of the position, since the caller's position may be mutable.
     */
    public void track(String dim, BlockPos pos, WayplateColor color) { insert(new Plate(dim, pos.immutable(), color.ordinal())); setDirty(); }
    /**
     * Prunes empty buckets and dimensions, and marks dirty only when something was actually
     * removed.
     */
    public void remove(String dim, BlockPos pos) { Map<Long, Map<BlockPos, Plate>> chunks = index.get(dim); if (chunks == null) { return; } long key = chunk(pos.getX() >> 4, pos.getZ() >> 4); Map<BlockPos, Plate> bucket = chunks.get(key); if (bucket != null && bucket.remove(pos) != null) { if (bucket.isEmpty()) { chunks.remove(key); } if (chunks.isEmpty()) { index.remove(dim); } setDirty(); } }
    public List<Plate> plates() { return index.values().stream().flatMap(m -> m.values().stream()).flatMap(m -> m.values().stream()).toList(); }
    // Plates of the given color inside the anchor area; loaded entries whose block is gone are dropped
    public List<Plate> within(ServerLevel l, WayplateAccess.Anchor a, WayplateColor color) { Map<Long, Map<BlockPos, Plate>> chunks = index.get(l.dimension().identifier().toString()); if (chunks == null) { return List.of(); } ArrayList<Plate> result = new ArrayList<>(); for (int x = a.minX() >> 4; x <= a.maxX() >> 4; x++) for (int z = a.minZ() >> 4; z <= a.maxZ() >> 4; z++) { Map<BlockPos, Plate> bucket = chunks.get(chunk(x, z)); if (bucket != null) for (Plate p : List.copyOf(bucket.values())) if (p.color() == color.ordinal() && a.contains(p.pos())) { if (!l.isLoaded(p.pos()) || (l.getBlockState(p.pos()).getBlock() instanceof WayplateBlock b && b.color == color)) result.add(p); else remove(p.dimension(), p.pos()); } } return result; }
    /**
     * A new arrival replaces the old one. At t=10000 it sets until to 13000, and ready stays false
     * until the player has left the plate and the clock reaches 13000.
     */
    public Arrival arrival(UUID id) { return arrivals.get(id); } public void arrive(UUID id, String dim, BlockPos pos, long now) { arrivals.put(id, new Arrival(id, dim, pos.immutable(), now + 3000, true)); setDirty(); }
    // Ready again once the player has left the arrival plate and the cooldown has passed
    public boolean ready(UUID id, String dim, BlockPos standing, long now) { Arrival a = arrivals.get(id); if (a == null) { return true; } boolean still = a.dimension().equals(dim) && a.pos().equals(standing); if (a.needsExit() && !still) { a = new Arrival(id, a.dimension(), a.pos(), a.until(), false); arrivals.put(id, a); setDirty(); } if (!a.needsExit() && now >= a.until()) { arrivals.remove(id); setDirty(); return true; } return false; }
    /**
     * Drops all plates and arrivals in the given dimensions, marking dirty only if anything went.
     */
    public void removeDimensions(Set<String> dimensions) { boolean changed = index.keySet().removeIf(dimensions::contains); changed |= arrivals.values().removeIf(a -> dimensions.contains(a.dimension())); if (changed) { setDirty(); } }
}
