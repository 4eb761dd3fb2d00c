/*
 * Builds a walled watchtower compound as a single structure piece: a cobblestone foundation under
 * a mossy stone floor, a low perimeter wall, a two-storey stone tower with stairs and battlements,
 * an open outbuilding and two loot chests. The bounding box is 25 wide, 25 tall and 21 deep, with
 * local y 7 at the floor height passed in, so local y 0 to 6 form the foundation. postProcess runs
 * once for each chunk the box overlaps, and every write is clipped to that chunk, so the layout
 * must come out the same on every call. The stored layout version decides whether the extra
 * exterior details are drawn.
 */
package dev.braritec.rpg.worldgen;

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
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public final class WayfarerWatchtowerPiece extends StructurePiece {
    /**
     * Pieces built by the public constructor get layout 2; reloaded pieces keep what the save
     * holds, so chunks generated after a reload match those already built.
     */
    private final int layoutVersion;
    public static final StructurePieceType TYPE = (context, tag) -> new WayfarerWatchtowerPiece(tag);
    private static final ResourceKey<LootTable> SUPPLIES = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("braritec_rpg", "chests/wayfarer_watchtower"));

    public WayfarerWatchtowerPiece(int x, int floorY, int z) {
        // With SOUTH orientation, local coordinates are plain offsets from (x, floorY - 7, z), so
        // local (0, 7, 0) lands on (x, floorY, z).
        super(TYPE, 0, new BoundingBox(x, floorY - 7, z, x + 24, floorY + 17, z + 20));
        this.layoutVersion = 2;
        setOrientation(Direction.SOUTH);
    }

    private WayfarerWatchtowerPiece(CompoundTag tag) {
        super(TYPE, tag);
        // Tags without the key read as layout 1, which skips the version 2 details.
        this.layoutVersion = tag.getIntOr("ForestTowerVersion", 1);
    }

    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("ForestTowerVersion", layoutVersion);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
        BlockState stone = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();

        // Foundation and low old walls.
        box(level, chunk, 0, 0, 0, 24, 6, 20, cobble);
        for (int x = 0; x <= 24; x++) for (int z = 0; z <= 20; z++)
            placeBlock(level, (x * 17 + z * 31) % 7 == 0 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState() : stone, x, 7, z, chunk);
        box(level, chunk, 0, 8, 0, 24, 9, 0, cobble);
        box(level, chunk, 0, 8, 20, 24, 9, 20, cobble);
        box(level, chunk, 0, 8, 0, 0, 9, 20, cobble);
        box(level, chunk, 24, 8, 0, 24, 9, 20, cobble);
        // Cuts a three-wide gateway in the north wall.
        box(level, chunk, 11, 8, 0, 13, 9, 0, Blocks.AIR.defaultBlockState());

        // Tower shell with two floors, a door and window openings.
        box(level, chunk, 3, 8, 4, 11, 22, 12, stone);
        // Hollowing leaves one-block walls; this and the other air boxes also clear any terrain
        // inside the tower.
        box(level, chunk, 4, 8, 5, 10, 22, 11, Blocks.AIR.defaultBlockState());
        box(level, chunk, 4, 14, 5, 10, 14, 11, planks);
        box(level, chunk, 3, 21, 4, 11, 21, 12, planks);
        // Doorway in the tower's south wall.
        box(level, chunk, 7, 8, 12, 8, 10, 12, Blocks.AIR.defaultBlockState());
        for (int y : new int[]{10, 17}) {
            box(level, chunk, 6, y, 4, 7, y + 1, 4, Blocks.AIR.defaultBlockState());
            box(level, chunk, 11, y, 7, 11, y + 1, 8, Blocks.AIR.defaultBlockState());
        }
        // Two interior stairs, each with useful headroom.
        for (int i = 0; i <= 6; i++) {
            // The first flight climbs north from (4, 8, 11) to (4, 14, 5), ending level with the
            // upper floor; its headroom air cuts the opening through that floor.
            int y = 8 + i, z = 11 - i;
            box(level, chunk, 4, y + 1, z, 4, y + 2, z, Blocks.AIR.defaultBlockState());
            placeBlock(level, Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), 4, y, z, chunk);
            // The second flight climbs south from (9, 15, 5) to (9, 21, 11), and its headroom air
            // at steps 4 and 5 opens a hatch in the roof planks.
            y = 15 + i; z = 5 + i;
            box(level, chunk, 9, y + 1, z, 9, y + 2, z, Blocks.AIR.defaultBlockState());
            placeBlock(level, Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH), 9, y, z, chunk);
        }
        // Stone on every other block of the top edge forms the battlements.
        for (int x = 3; x <= 11; x += 2) { placeBlock(level, stone, x, 23, 4, chunk); placeBlock(level, stone, x, 23, 12, chunk); }
        for (int z = 6; z <= 10; z += 2) { placeBlock(level, stone, 3, 23, z, chunk); placeBlock(level, stone, 11, 23, z, chunk); }

        // Outbuilding with a small crafting table.
        for (int x : new int[]{17, 22}) for (int z : new int[]{5, 13}) box(level, chunk, x, 8, z, x, 11, z, Blocks.OAK_LOG.defaultBlockState());
        box(level, chunk, 17, 12, 5, 22, 12, 13, planks);
        placeBlock(level, Blocks.CAMPFIRE.defaultBlockState(), 18, 8, 16, chunk);
        placeBlock(level, Blocks.CRAFTING_TABLE.defaultBlockState(), 17, 8, 8, chunk);
        placeBlock(level, Blocks.LANTERN.defaultBlockState(), 10, 22, 11, chunk);

        if (layoutVersion >= 2) {
            // Extra exterior details added in layout version 2.
            for (int z : new int[]{5, 12}) box(level, chunk, 14, 8, z, 16, 9, z, stone);
            for (int x : new int[]{18, 22}) box(level, chunk, x, 8, 17, x, 10, 17, cobble);
            box(level, chunk, 13, 9, 14, 16, 9, 16, planks);
            box(level, chunk, 13, 8, 13, 16, 8, 13, planks);
            for (int x = 13; x <= 16; x++) placeBlock(level, Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), x, 8, 17, chunk);
            // Runs after the platform boxes so the three layers above the platform are left open.
            box(level, chunk, 13, 10, 14, 16, 12, 16, Blocks.AIR.defaultBlockState());
            // Low exterior stone wall.
            box(level, chunk, 8, 8, 2, 10, 9, 2, stone);
        }

        // The first chest stands on the upper floor, beneath the second flight; the second is
        // inside the outbuilding.
        createChest(level, chunk, random, 9, 15, 10, SUPPLIES);
        createChest(level, chunk, random, 20, 8, 8, SUPPLIES);
    }

    private void box(WorldGenLevel level, BoundingBox chunk, int x1, int y1, int z1, int x2, int y2, int z2, BlockState block) {
        // Uses the same block for edge and interior, and passes false so no position in the box is
        // skipped.
        generateBox(level, chunk, x1, y1, z1, x2, y2, z2, block, block, false);
    }
}
