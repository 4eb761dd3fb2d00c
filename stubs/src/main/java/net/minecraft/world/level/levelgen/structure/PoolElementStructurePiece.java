// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a jigsaw piece placed from a pool element (its template where one ships; the start piece of a stand-in structure builds a plain shell of rooms).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

public class PoolElementStructurePiece extends StructurePiece {
    /** A shell room's width and depth (walls shared with its neighbours), and its height from floor to roof. */
    public static final int ROOM = 7;
    public static final int ROOM_HEIGHT = 7;
    protected final StructurePoolElement element;
    protected BlockPos position;
    protected final Rotation rotation;
    private final int rooms;
    private final int room;

    public PoolElementStructurePiece(StructurePieceType type, StructurePoolElement element, BlockPos position, Rotation rotation, BoundingBox box) {
        this(type, element, position, rotation, box, 0, ROOM);
    }

    /** A start piece whose placing builds a shell of rooms by rooms, each room wide (walls included), around its position (none when 0). */
    public PoolElementStructurePiece(StructurePieceType type, StructurePoolElement element, BlockPos position, Rotation rotation, BoundingBox box, int rooms, int room) {
        super(type, 0, box);
        this.element = element;
        this.position = position;
        this.rotation = rotation;
        this.rooms = rooms;
        this.room = room;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    /** The corner (floor level) of the shell's first room, so that the middle room is centred on the position. */
    public static BlockPos shellCorner(BlockPos position, int rooms, int room) {
        int half = (rooms * (room - 1) + 1) / 2;
        return new BlockPos(position.getX() - half, position.getY() - 1, position.getZ() - half);
    }

    /**
     * Places the part of the piece in the chunk: the element's template where one ships; a start piece builds its shell of rooms
     * (a floor, walls, a roof, an open doorway two high in each wall between rooms and one out of the first row), with a bell
     * in the middle room and a bed in each corner room of a village (a shipwreck is of planks with a chest there, a monument of
     * prismarine with a sea lantern, a ruin has gravel there).
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        if (element instanceof SinglePoolElement single && level.getServer() != null) {
            level.getServer().getStructureTemplateManager().get(single.getTemplateLocation()).ifPresent(template ->
                    template.placeInWorld(level, position, position, new StructurePlaceSettings().setRotation(rotation).setBoundingBox(chunkBox), random, 2));
        }
        if (rooms <= 0) return;
        String pool = element instanceof SinglePoolElement single ? single.getTemplateLocation().getPath() : "";
        // The game's shipwrecks are wooden and its monuments prismarine (what the ocean archive's clues read).
        BlockState wall = (pool.startsWith("end_city") ? Blocks.PURPUR_BLOCK : pool.startsWith("bastion") ? Blocks.BLACKSTONE
                : pool.startsWith("shipwreck") ? Blocks.OAK_PLANKS : pool.startsWith("monument") ? Blocks.PRISMARINE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState();
        BlockPos corner = shellCorner(position, rooms, room);
        int span = rooms * (room - 1) + 1;
        for (int dx = 0; dx < span; dx++) {
            for (int dz = 0; dz < span; dz++) {
                boolean wallX = dx % (room - 1) == 0, wallZ = dz % (room - 1) == 0;
                int middleX = dx % (room - 1) == (room - 1) / 2 ? 1 : 0, middleZ = dz % (room - 1) == (room - 1) / 2 ? 1 : 0;
                for (int dy = 0; dy < ROOM_HEIGHT; dy++) {
                    BlockPos pos = corner.offset(dx, dy, dz);
                    if (!chunkBox.isInside(pos)) continue;
                    boolean solid = dy == 0 || dy == ROOM_HEIGHT - 1 || wallX || wallZ;
                    // A doorway: the middle of a wall, two blocks high over the floor, between two rooms (or out of the first row).
                    boolean doorway = dy >= 1 && dy <= 2 && ((wallX && middleZ == 1 && dx > 0 && dx < span - 1) || (wallZ && middleX == 1 && dz < span - 1 && (dz > 0 || dx < room)));
                    level.setBlock(pos, solid && !doorway ? wall : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        int centre = (room - 1) / 2;
        // The middle room holds the structure's own feature: a village's bell, a shipwreck's chest, a monument's sea lantern, a ruin's gravel.
        Block feature = pool.startsWith("village") ? Blocks.BELL : pool.startsWith("shipwreck") ? Blocks.CHEST : pool.startsWith("monument") ? Blocks.SEA_LANTERN
                : pool.startsWith("underwater_ruin") ? Blocks.GRAVEL : null;
        if (feature != null) place(level, chunkBox, corner.offset((rooms / 2) * (room - 1) + centre, 1, (rooms / 2) * (room - 1) + centre), feature.defaultBlockState());
        if (!pool.startsWith("village")) return;
        for (int rx : new int[] {0, rooms - 1}) for (int rz : new int[] {0, rooms - 1}) {
            if (rooms > 1 && rx == rooms / 2 && rz == rooms / 2) continue;
            BlockPos head = corner.offset(rx * (room - 1) + 2, 1, rz * (room - 1) + 2);
            BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(AbstractBedBlock.FACING, Direction.SOUTH);
            place(level, chunkBox, head, bed.setValue(AbstractBedBlock.PART, BedPart.HEAD));
            place(level, chunkBox, head.north(), bed.setValue(AbstractBedBlock.PART, BedPart.FOOT));
        }
    }

    private static void place(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state) {
        if (chunkBox.isInside(pos)) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }
}
