// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: the chunk part of a chunk packet (heightmaps, section bytes, block entities with their update data).
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientboundLevelChunkPacketData {
    private final Map<Heightmap.Types, long[]> heightmaps;
    private final byte[] buffer;
    private final List<?> blockEntitiesData;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        this.heightmaps = new HashMap<>();
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        try {
            for (LevelChunkSection section : chunk.getSections()) section.write(out);
            this.buffer = new byte[out.readableBytes()];
            out.getBytes(out.readerIndex(), this.buffer);
        } finally {
            out.release();
        }
        List<BlockEntityInfo> infos = new ArrayList<>();
        // Each block entity of the chunk goes with it: where it is, its type and the data it sends clients.
        for (BlockEntity blockEntity : chunk.getBlockEntities().values())
            infos.add(new BlockEntityInfo(blockEntity.getBlockPos(), blockEntity.getType(), blockEntity.getUpdateTag(chunk.getLevel().registryAccess())));
        this.blockEntitiesData = infos;
    }

    public ClientboundLevelChunkPacketData(Map<Heightmap.Types, long[]> heightmaps, byte[] buffer, List<?> blockEntitiesData) {
        this.heightmaps = heightmaps;
        this.buffer = buffer;
        this.blockEntitiesData = blockEntitiesData;
    }

    public Map<Heightmap.Types, long[]> getHeightmaps() {
        return heightmaps;
    }

    public FriendlyByteBuf getReadBuffer() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
    }

    /** Hands each block entity the chunk carries to the client's chunk, which makes and loads it. */
    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> {
            for (Object data : blockEntitiesData) {
                BlockEntityInfo info = (BlockEntityInfo) data;
                output.accept(info.pos(), info.type(), info.tag());
            }
        };
    }

    /** A block entity sent with its chunk. */
    public record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
