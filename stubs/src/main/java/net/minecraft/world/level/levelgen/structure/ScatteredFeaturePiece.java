// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece: a single-piece structure such as a temple.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class ScatteredFeaturePiece extends StructurePiece {
    protected final int width;
    protected final int height;
    protected final int depth;
    protected int heightPosition = -1;

    protected ScatteredFeaturePiece(StructurePieceType type, int x, int y, int z, int width, int height, int depth, Direction orientation) {
        super(type, 0, new BoundingBox(x, y, z, x + width - 1, y + height - 1, z + depth - 1));
        this.width = width;
        this.height = height;
        this.depth = depth;
        setOrientation(orientation);
    }

    protected ScatteredFeaturePiece(StructurePieceType type, CompoundTag tag) {
        super(type, tag);
        this.width = tag.getIntOr("Width", 0);
        this.height = tag.getIntOr("Height", 0);
        this.depth = tag.getIntOr("Depth", 0);
        this.heightPosition = tag.getIntOr("HPos", -1);
    }

    /** The temple's body: a hollow box of its stone (floor, walls, roof) with a doorway two high in the middle of its front wall. */
    protected void buildBody(WorldGenLevel level, BoundingBox chunkBox, BlockState stone) {
        generateBox(level, chunkBox, 0, 0, 0, width - 1, height - 1, depth - 1, stone, Blocks.AIR.defaultBlockState(), false);
        for (int y = 1; y <= 2; y++) placeBlock(level, Blocks.AIR.defaultBlockState(), width / 2, y, 0, chunkBox);
    }

    /**
     * Sets the piece on the ground, once: its height becomes the mean ground height (the first free block) of its columns within the
     * chunk's box, plus the offset, and its box moves there. False while none of its columns is in the box.
     */
    protected boolean updateAverageGroundHeight(LevelAccessor level, BoundingBox chunkBox, int offset) {
        if (heightPosition >= 0) return true;
        int total = 0, columns = 0;
        for (int x = boundingBox.minX(); x <= boundingBox.maxX(); x++) {
            for (int z = boundingBox.minZ(); z <= boundingBox.maxZ(); z++) {
                if (x < chunkBox.minX() || x > chunkBox.maxX() || z < chunkBox.minZ() || z > chunkBox.maxZ()) continue;
                total += level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                columns++;
            }
        }
        if (columns == 0) return false;
        heightPosition = total / columns;
        boundingBox.move(0, heightPosition - boundingBox.minY() + offset, 0);
        return true;
    }
}
