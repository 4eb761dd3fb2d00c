/*
 * Records, per world, which outer-End chunks were assigned to the regional Voronoi field and which
 * of those have been decorated. Both are kept as bits in 32 by 32 chunk blocks, keyed by the
 * packed block coordinate. ecosystem reads these marks to choose between EndRegionField and
 * EndEcosystem.select; nothing here clears a mark, so a marked chunk always resolves through the
 * field. markNew has to succeed for a chunk before markDecorated can record it. Both maps are
 * saved as lists of long words sorted by key.
 */
package dev.braritec.rpg.endgame;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Tracks which outer-End chunks use the regional field and which of them have been decorated. */
public final class EndRegionState extends SavedData {
    public record Cell(int x, int z, List<Long> words) {
        public static final Codec<Cell> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("x").forGetter(Cell::x),
                Codec.INT.fieldOf("z").forGetter(Cell::z),
                Codec.LONG.listOf(0, 16).fieldOf("words").forGetter(Cell::words))
                .apply(i, Cell::new));
        public Cell {
            // The list is copied before the size check. Sixteen words hold the 1024 bits of one 32
            // by 32 block, and the codec enforces the same bound.
            words = List.copyOf(words);
            if (words.size() > 16) {
                throw new IllegalArgumentException("Region mask too large");
            }
        }
    }

    public static final Codec<EndRegionState> CODEC = RecordCodecBuilder.create(i -> i.group(
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("generation_version", EndRegionField.VERSION)
                    .forGetter(s -> s.version),
            Cell.CODEC.listOf().optionalFieldOf("regional_chunks", List.of())
                    .forGetter(s -> cells(s.masks)),
            Cell.CODEC.listOf().optionalFieldOf("decorated_chunks", List.of())
                    .forGetter(s -> cells(s.decorated)))
            .apply(i, EndRegionState::new));
    private static final SavedDataType<EndRegionState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "end_regions"), EndRegionState::new,
            CODEC, DataFixTypes.LEVEL);

    private final int version;
    private final Map<Long, BitSet> masks = new HashMap<>();
    private final Map<Long, BitSet> decorated = new HashMap<>();

    public EndRegionState() {
        this(EndRegionField.VERSION, List.of(), List.of());
    }

    private EndRegionState(int version, List<Cell> cells, List<Cell> decoratedCells) {
        // Each cell's x and z are block coordinates, not chunk coordinates, and its words rebuild
        // that block's BitSet.
        this.version = version;
        cells.forEach(c -> masks.put(ChunkPos.pack(c.x(), c.z()),
                BitSet.valueOf(c.words().stream().mapToLong(Long::longValue).toArray())));
        decoratedCells.forEach(c -> decorated.put(ChunkPos.pack(c.x(), c.z()),
                BitSet.valueOf(c.words().stream().mapToLong(Long::longValue).toArray())));
    }

    public static EndRegionState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public int version() {
        return version;
    }

    public boolean regional(ChunkPos position) {
        var bits = masks.get(key(position));
        return bits != null && bits.get(index(position));
    }

    /**
     * Marks an outer-End chunk as regional. Returns true only the first time the chunk is marked.
     */
    public boolean markNew(ChunkPos pos) {
        // Chunks that EndEcosystem.isOuterEnd refuses are never marked.
        if (version != EndRegionField.VERSION || !EndEcosystem.isOuterEnd(pos)) return false;
        var bits = masks.computeIfAbsent(key(pos), ignored -> new BitSet(1024));
        // A repeated call returns before setDirty, so only a real change triggers a save.
        if (bits.get(index(pos))) return false;
        bits.set(index(pos));
        setDirty();
        return true;
    }

    public EndEcosystem ecosystem(long seed, ChunkPos position) {
        return regional(position) ? EndRegionField.select(seed, position)
                : EndEcosystem.select(seed, position);
    }

    public static EndEcosystem ecosystem(ServerLevel level, ChunkPos position) {
        return get(level.getServer()).ecosystem(level.getSeed(), position);
    }

    /** Marks a regional chunk as decorated. Returns true only the first time the chunk is marked. */
    public boolean markDecorated(ChunkPos pos) {
        if (version != EndRegionField.VERSION || !regional(pos)) return false;
        var bits = decorated.computeIfAbsent(key(pos), ignored -> new BitSet(1024));
        if (bits.get(index(pos))) return false;
        bits.set(index(pos));
        setDirty();
        return true;
    }

    private static List<Cell> cells(Map<Long, BitSet> source) {
        // Sorting by packed key gives the same saved order regardless of HashMap iteration.
        // toLongArray drops trailing zero words, so stored lists can be shorter than 16.
        return source.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(e -> {
            var pos = ChunkPos.unpack(e.getKey());
            return new Cell(pos.x(), pos.z(), Arrays.stream(e.getValue().toLongArray()).boxed().toList());
        }).toList();
    }

    private static long key(ChunkPos p) {
        // Example: chunk (-1, 33) falls in block (-1, 1) because floorDiv rounds toward negative
        // infinity, and index gives 31 + 32 × 1 = 63 within that block's 1024 bits.
        return ChunkPos.pack(Math.floorDiv(p.x(), 32), Math.floorDiv(p.z(), 32));
    }

    private static int index(ChunkPos p) {
        return Math.floorMod(p.x(), 32) + 32 * Math.floorMod(p.z(), 32);
    }
}
