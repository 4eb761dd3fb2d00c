/*
 * Finds the LivingSitePiece whose bounding box contains a block position, without loading any
 * chunk. It collects valid LivingSiteStructure starts, both those stored in the position's chunk
 * and those reached through that chunk's references. It then picks the containing piece with the
 * lowest template position. The pending flag tells the caller the answer may change later, because
 * a needed chunk was not loaded or the reference limit was hit.
 */
package dev.braritec.rpg.industry.living;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class LivingSiteObservation {
    public record Reading(LivingSitePiece piece, boolean pending) {
    }

    public static Reading at(ServerLevel level, BlockPos pos) {
        // getChunkNow returns null for chunks that are not loaded. The shift by 4 floors block
        // coordinates to chunk coordinates, so x = -1 gives chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return new Reading(null, true);
        }
        ArrayList<StructureStart> starts = new ArrayList<>();
        boolean pending = false;
        int visited = 0;
        for (var entry : chunk.getAllStarts().entrySet()) {
            if (entry.getKey() instanceof LivingSiteStructure
                && entry.getValue() != null
                && entry.getValue().isValid()) {
                starts.add(entry.getValue());
            }
        }
        for (var entry : chunk.getAllReferences().entrySet()) {
            if (!(entry.getKey() instanceof LivingSiteStructure)) {
                continue;
            }
            // A structure with more than 32 references is not walked at all; the result is
            // reported as pending.
            if (entry.getValue().size() > 32) {
                return new Reading(null, true);
            }
            ArrayList<Long> references = new ArrayList<>();
            for (long reference : entry.getValue()) {
                references.add(reference);
            }
            // Sorting makes the visit order repeatable, so when the shared limit of 32 cuts the
            // walk short, the same references are skipped on every call.
            references.sort(Long::compare);
            for (long reference : references) {
                // visited counts across all structures, so no more than 32 referenced chunks are
                // looked up in total.
                if (++visited > 32) {
                    return new Reading(null, true);
                }
                // Each reference is a packed chunk position; it is unpacked back into its x and z.
                ChunkPos at = new ChunkPos(ChunkPos.getX(reference), ChunkPos.getZ(reference));
                LevelChunk loaded = level.getChunkSource().getChunkNow(at.x(), at.z());
                if (loaded == null) {
                    pending = true;
                    continue;
                }
                StructureStart start = loaded.getAllStarts().get(entry.getKey());
                // The contains check skips a start that was already found in the position's own
                // chunk.
                if (start != null && start.isValid() && !starts.contains(start)) {
                    starts.add(start);
                }
            }
        }
        // Overlapping pieces are ordered by packed template position, so the same piece is chosen
        // on every call.
        List<LivingSitePiece> pieces = starts.stream()
            .flatMap(s -> s.getPieces().stream())
            .filter(p -> p instanceof LivingSitePiece && p.getBoundingBox().isInside(pos))
            .map(p -> (LivingSitePiece)p)
            .sorted(Comparator.comparingLong(p -> p.templatePosition().asLong()))
            .toList();
        // pending is reported only when no piece was found. A found piece is returned as final
        // even if some references were left unread.
        return new Reading(pieces.isEmpty() ? null : pieces.getFirst(), pending && pieces.isEmpty());
    }

    private LivingSiteObservation() {
    }
}
