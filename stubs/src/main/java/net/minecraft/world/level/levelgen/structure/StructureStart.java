// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: a started structure with its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private int references;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            BoundingBox box = null;
            for (StructurePiece piece : pieces) {
                BoundingBox pieceBox = piece.getBoundingBox();
                box = box == null ? new BoundingBox(pieceBox.minX(), pieceBox.minY(), pieceBox.minZ(), pieceBox.maxX(), pieceBox.maxY(), pieceBox.maxZ()) : box.encapsulate(pieceBox);
            }
            // Without pieces this gives a one-block box at the chunk's corner, where Minecraft
            // throws instead.
            cachedBoundingBox = box == null ? new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(), chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ()) : box;
        }
        return cachedBoundingBox;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public int getReferences() {
        return references;
    }

    public void addReference() {
        references++;
    }

    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        if (pieces.isEmpty()) return;
        // The pivot is the first piece's low corner, whereas Minecraft uses its box's centre in x
        // and z at its lowest y.
        BlockPos pivot = new BlockPos(pieces.get(0).getBoundingBox().minX(), pieces.get(0).getBoundingBox().minY(), pieces.get(0).getBoundingBox().minZ());
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) piece.postProcess(level, structureManager, generator, random, box, chunkPos, pivot);
        }
    }
}
