// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece: the vanilla temple piece.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public class JungleTemplePiece extends ScatteredFeaturePiece {
    private boolean placedMainChest;
    private boolean placedHiddenChest;
    private boolean placedTrap1;
    private boolean placedTrap2;

    public JungleTemplePiece(RandomSource random, int x, int z) {
        super(StructurePieceType.JUNGLE_PYRAMID_PIECE, x, 64, z, 12, 10, 15, Direction.Plane.HORIZONTAL.getRandomDirection(random));
    }

    public JungleTemplePiece(CompoundTag tag) {
        super(StructurePieceType.JUNGLE_PYRAMID_PIECE, tag);
        this.placedMainChest = tag.getBooleanOr("placedMainChest", false);
        this.placedHiddenChest = tag.getBooleanOr("placedHiddenChest", false);
        this.placedTrap1 = tag.getBooleanOr("placedTrap1", false);
        this.placedTrap2 = tag.getBooleanOr("placedTrap2", false);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.putBoolean("placedMainChest", placedMainChest);
        tag.putBoolean("placedHiddenChest", placedHiddenChest);
        tag.putBoolean("placedTrap1", placedTrap1);
        tag.putBoolean("placedTrap2", placedTrap2);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // The temple stands on the ground where it is first placed.
        if (!updateAverageGroundHeight(level, chunkBox, 0)) return;
        buildBody(level, chunkBox, Blocks.MOSSY_COBBLESTONE.defaultBlockState());
        ResourceKey<LootTable> loot = ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/jungle_temple"));
        if (!placedMainChest) placedMainChest = createChest(level, chunkBox, random, 8, 1, 3, loot);
        if (!placedHiddenChest) placedHiddenChest = createChest(level, chunkBox, random, 9, 1, 10, loot);
        if (!placedTrap1) {
            // This dispenser gets no loot table, where the game stocks each trap dispenser from a
            // dispenser loot table. The flag only records that the spot lay inside the chunk box.
            placeBlock(level, Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.SOUTH), 3, 1, 2, chunkBox);
            placedTrap1 = chunkBox.isInside(getWorldPos(3, 1, 2));
        }
        if (!placedTrap2) {
            placeBlock(level, Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.WEST), 9, 1, 3, chunkBox);
            placedTrap2 = chunkBox.isInside(getWorldPos(9, 1, 3));
        }
    }
}
