// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a chunk that keeps its level's blocks in its sections (every block the level sets goes through setBlockState; a client's chunk is filled from a chunk packet).
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded;
    private LevelChunkSection[] sections;
    private ChunkStatus status = ChunkStatus.FULL;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
        this.sections = new LevelChunkSection[getSectionsCount()];
        PalettedContainerFactory factory = level.palettedContainerFactory();
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(factory);
    }

    /**
     * A chunk read back from its saved data: the proto chunk's blocks go into its sections as they are (nothing
     * is placed or told), its block entities are loaded from their saved data, and its structure starts and references
     * are kept.
     */
    public LevelChunk(ServerLevel level, ProtoChunk proto) {
        this(level, proto.getPos());
        LevelChunkSection[] protoSections = proto.getSections();
        java.util.Map<BlockState, Boolean> poiStates = new java.util.HashMap<>();
        for (int i = 0; i < protoSections.length; i++) {
            if (protoSections[i].hasOnlyAir()) continue;
            int baseY = level.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState state = protoSections[i].getBlockState(x, y, z);
                if (state.isAir()) continue;
                BlockPos at = new BlockPos(chunkPos.getMinBlockX() + x, baseY + y, chunkPos.getMinBlockZ() + z);
                storeBlockState(at, state);
                // What the level keeps beside its blocks (its points of interest) follows them, as for a block set: asked
                // only of the states that are points of interest, each state asked once.
                if (poiStates.computeIfAbsent(state, net.minecraft.world.entity.ai.village.poi.PoiTypes::hasPoi))
                    level.onBlockStateChange(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), state);
            }
        }
        for (net.minecraft.nbt.CompoundTag tag : proto.getBlockEntityNbts().values()) {
            BlockPos at = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
            BlockEntity loaded = BlockEntity.loadStatic(at, proto.getBlockState(at), tag, level.registryAccess());
            if (loaded != null) level.setBlockEntity(loaded);
        }
        getAllStarts().putAll(proto.getAllStarts());
        getAllReferences().putAll(proto.getAllReferences());
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesIn(chunkPos);
    }

    /**
     * Writes the block into its section; the block entity follows the block (removed with a different block, made by a new
     * entity block); in a loaded chunk on the server the old block tells its neighbours it is gone and the new one is placed
     * (a chunk being generated takes its blocks without).
     * Hands back the block that was there, or null when the state was already there.
     */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return null;
        storeBlockState(key, state);
        markUnsaved();
        BlockEntity existing = level.getBlockEntity(key);
        if (existing != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            level.removeBlockEntity(key);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(key, state);
            if (created != null) level.setBlockEntity(created);
        }
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!level.isClientSide() && loaded) {
            if (old.getBlock() != state.getBlock() && level instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, key, moved);
            state.onPlace(level, key, old, moved);
        }
        return old;
    }

    /** The last generation step the chunk has been through (full once it is made). */
    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    @Override
    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** Keeps a block in its section, with no update (outside the level's height nothing is kept). */
    public void storeBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index >= 0 && index < sections.length) sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
    }

    /** The positions of the chunk's blocks other than air. */
    public java.util.Set<BlockPos> blockPositions() {
        java.util.Set<BlockPos> found = new java.util.HashSet<>();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            int baseY = getMinY() + (i << 4);
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                if (!sections[i].getBlockState(x, y, z).isAir()) found.add(new BlockPos(chunkPos.getMinBlockX() + x, baseY + y, chunkPos.getMinBlockZ() + z));
            }
        }
        return found;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * On the client, the chunk takes what a chunk packet carries: its block entities go, each section is read from the
     * packet's bytes in order, then each block entity sent is made for its block and loads the data sent with it.
     */
    public void replaceWithPacketData(net.minecraft.network.FriendlyByteBuf buffer, Map<net.minecraft.world.level.levelgen.Heightmap.Types, long[]> heightmaps,
            java.util.function.Consumer<net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        for (BlockPos at : java.util.List.copyOf(getBlockEntities().keySet())) level.removeBlockEntity(at);
        for (LevelChunkSection section : sections) section.read(buffer);
        blockEntities.accept((pos, type, tag) -> {
            BlockState state = getBlockState(pos);
            BlockEntity made = state.getBlock() instanceof EntityBlock entityBlock ? entityBlock.newBlockEntity(pos, state) : null;
            if (made == null || made.getType() != type) return;
            level.setBlockEntity(made);
            if (tag != null && !tag.isEmpty()) made.loadWithComponents(tag, level.registryAccess());
        });
    }
}
