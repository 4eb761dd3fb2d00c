// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: finds the structure starts of a level's chunks.
package net.minecraft.world.level;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelReader level;

    public StructureManager(LevelReader level) {
        this.level = level;
    }

    private Holder<Structure> holder(Structure structure) {
        // With no registry access this hands the predicate a direct holder without a key, whereas
        // Minecraft always looks the structure up in its registry.
        net.minecraft.core.Registry<Structure> registry = level.registryAccess() == null ? null : level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        if (registry != null) return registry.wrapAsHolder(structure);
        return Holder.direct(structure);
    }

    /** The starts of pos's chunk, then those of other chunks whose pieces reach it, found through the chunk's references. */
    private java.util.List<Map.Entry<Structure, StructureStart>> starts(BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        // A missing chunk yields no starts here, whereas Minecraft's structure manager loads the
        // chunk to the status it needs.
        if (chunk == null) return java.util.List.of();
        java.util.List<Map.Entry<Structure, StructureStart>> starts = new java.util.ArrayList<>(chunk.getAllStarts().entrySet());
        for (Map.Entry<Structure, it.unimi.dsi.fastutil.longs.LongSet> reference : chunk.getAllReferences().entrySet()) {
            for (long from : reference.getValue()) {
                if (from == chunk.getPos().pack()) continue;
                ChunkAccess origin = level.getChunk(net.minecraft.world.level.ChunkPos.getX(from), net.minecraft.world.level.ChunkPos.getZ(from));
                StructureStart start = origin == null ? null : origin.getStartForStructure(reference.getKey());
                if (start != null) starts.add(Map.entry(reference.getKey(), start));
            }
        }
        return starts;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        for (Map.Entry<Structure, StructureStart> entry : starts(pos)) {
            StructureStart start = entry.getValue();
            if (!start.isValid() || !predicate.test(holder(entry.getKey()))) continue;
            for (StructurePiece piece : start.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    /** The structures the position's chunk references, each with the chunks of their starts. */
    public Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllStructuresAt(BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Map.of() : chunk.getAllReferences();
    }

    /** The start of the structure, in pos's chunk or referenced from it, whose box holds pos. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (Map.Entry<Structure, StructureStart> entry : starts(pos)) {
            StructureStart start = entry.getValue();
            if (entry.getKey() == structure && start.isValid() && start.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }
}
