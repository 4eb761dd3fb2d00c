// Stand-in for Minecraft's net.minecraft.world.level.chunk.ImposterProtoChunk: a loaded chunk seen as a proto chunk.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), wrapped.getLevel(), wrapped.getLevel().palettedContainerFactory());
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return wrapped.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return wrapped.getBlockEntity(pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return allowWrites ? wrapped.setBlockState(pos, state, flags) : null;
    }

    @Override
    public LevelChunkSection[] getSections() {
        return wrapped.getSections();
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return wrapped.getPersistedStatus();
    }

    @Override
    public Map<Structure, StructureStart> getAllStarts() {
        return wrapped.getAllStarts();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return wrapped.getNoiseBiome(x, y, z);
    }
}
