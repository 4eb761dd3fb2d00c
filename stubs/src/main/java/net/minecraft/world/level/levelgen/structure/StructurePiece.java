// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: one placed part of a structure with its box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Unlike Minecraft's, this class has no mirror or rotation, so pieces are placed without turning.
 */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected BoundingBox boundingBox;
    protected int genDepth;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getIntOr("GD", 0), new BoundingBox(tag.getIntOr("x0", 0), tag.getIntOr("y0", 0), tag.getIntOr("z0", 0), tag.getIntOr("x1", 0), tag.getIntOr("y1", 0), tag.getIntOr("z1", 0)));
    }

    /**
     * Unlike Minecraft's, the tag has no piece type id and no orientation, so a reloaded piece
     * comes back with a null orientation.
     */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("GD", genDepth);
        tag.putInt("x0", boundingBox.minX());
        tag.putInt("y0", boundingBox.minY());
        tag.putInt("z0", boundingBox.minZ());
        tag.putInt("x1", boundingBox.maxX());
        tag.putInt("y1", boundingBox.maxY());
        tag.putInt("z1", boundingBox.maxZ());
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
    }

    /**
     * Does nothing in this stub, whereas in Minecraft it is abstract.
     */
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePieceType getType() {
        return type;
    }

    public int getGenDepth() {
        return genDepth;
    }

    public Direction getOrientation() {
        return orientation;
    }

    /**
     * Only stores the direction, whereas Minecraft also sets the piece's mirror and rotation from
     * it.
     */
    public void setOrientation(Direction orientation) {
        this.orientation = orientation;
    }

    /**
     * Gives a plain offset from the box's low corner and ignores orientation, whereas Minecraft
     * rotates and mirrors local x and z by it.
     */
    protected BlockPos.MutableBlockPos getWorldPos(int x, int y, int z) {
        return new BlockPos.MutableBlockPos(boundingBox.minX() + x, boundingBox.minY() + y, boundingBox.minZ() + z);
    }

    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox chunkBox) {
        BlockPos pos = getWorldPos(x, y, z);
        if (chunkBox.isInside(pos)) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    protected boolean createChest(WorldGenLevel level, BoundingBox chunkBox, RandomSource random, int x, int y, int z, ResourceKey<LootTable> lootTable) {
        BlockPos pos = getWorldPos(x, y, z);
        if (!chunkBox.isInside(pos) || level.getBlockState(pos).is(Blocks.CHEST)) return false;
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) chest.setLootTable(lootTable, random.nextLong());
        return true;
    }

    protected void generateBox(WorldGenLevel level, BoundingBox chunkBox, int x1, int y1, int z1, int x2, int y2, int z2, BlockState edge, BlockState inside, boolean skipAir) {
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    BlockPos pos = getWorldPos(x, y, z);
                    if (skipAir && level.getBlockState(pos).isAir()) continue;
                    boolean border = y == y1 || y == y2 || x == x1 || x == x2 || z == z1 || z == z2;
                    placeBlock(level, border ? edge : inside, x, y, z, chunkBox);
                }
            }
        }
    }
}
