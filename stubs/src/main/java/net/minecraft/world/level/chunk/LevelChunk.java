// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded chunk that reads and writes its level's block map.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesIn(chunkPos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = level.getBlockState(pos);
        return level.setBlock(pos, state, flags) ? old : null;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    @Override
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        PalettedContainerFactory factory = level.palettedContainerFactory();
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(factory);
        for (BlockPos pos : level.blockPositionsIn(chunkPos)) {
            int index = getSectionIndex(pos.getY());
            if (index >= 0 && index < sections.length)
                sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, level.getBlockState(pos), false);
        }
        return sections;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
