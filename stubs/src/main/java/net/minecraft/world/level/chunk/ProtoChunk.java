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

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor, PalettedContainerFactory factory) {
        super(pos, heightAccessor);
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(factory);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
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

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }
}
