// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: a chunk being generated, keeping its own sections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ProtoChunk extends ChunkAccess {
    private final LevelChunkSection[] sections;
    private ChunkStatus status = ChunkStatus.EMPTY;
    private final java.util.Map<BlockPos, net.minecraft.nbt.CompoundTag> blockEntityNbts = new java.util.LinkedHashMap<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor, PalettedContainerFactory factory) {
        super(pos, heightAccessor);
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(factory);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        // Outside the height this stub gives plain air, where Minecraft gives void air.
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = getSectionIndex(pos.getY());
        // Minecraft returns void air here, not plain air.
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        // Unlike Minecraft, only the section changes here: no heightmaps, light sources or block
        // entities follow the block.
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        markUnsaved();
        return old;
    }

    @Override
    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    /** The saved data of a block entity of this chunk (with its x, y, z), loaded when the chunk becomes a level chunk. */
    public void setBlockEntityNbt(net.minecraft.nbt.CompoundTag tag) {
        blockEntityNbts.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
    }

    public java.util.Map<BlockPos, net.minecraft.nbt.CompoundTag> getBlockEntityNbts() {
        return blockEntityNbts;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }
}
