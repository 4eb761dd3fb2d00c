// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece: the vanilla temple piece.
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
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public class DesertPyramidPiece extends ScatteredFeaturePiece {
    private final boolean[] hasPlacedChest = new boolean[4];

    public DesertPyramidPiece(RandomSource random, int x, int z) {
        super(StructurePieceType.DESERT_PYRAMID_PIECE, x, 64, z, 21, 15, 21, Direction.Plane.HORIZONTAL.getRandomDirection(random));
    }

    public DesertPyramidPiece(CompoundTag tag) {
        super(StructurePieceType.DESERT_PYRAMID_PIECE, tag);
        for (int i = 0; i < hasPlacedChest.length; i++) hasPlacedChest[i] = tag.getBooleanOr("hasPlacedChest" + i, false);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        for (int i = 0; i < hasPlacedChest.length; i++) tag.putBoolean("hasPlacedChest" + i, hasPlacedChest[i]);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // The temple stands on the ground where it is first placed.
        if (!updateAverageGroundHeight(level, chunkBox, 0)) return;
        // Unlike Minecraft's pyramid with its towers, stairs, hidden chamber and trap, this builds
        // only a hollow sandstone box, and the four chests stand on its floor at local x and z of
        // 9 or 11.
        buildBody(level, chunkBox, Blocks.SANDSTONE.defaultBlockState());
        ResourceKey<LootTable> loot = ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/desert_pyramid"));
        for (int i = 0; i < hasPlacedChest.length; i++) {
            if (!hasPlacedChest[i]) hasPlacedChest[i] = createChest(level, chunkBox, random, width / 2 - 1 + i % 2 * 2, 1, depth / 2 - 1 + i / 2 * 2, loot);
        }
    }
}
