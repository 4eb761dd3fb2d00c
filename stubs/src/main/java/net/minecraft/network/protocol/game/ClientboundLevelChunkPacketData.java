// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: the chunk part of a chunk packet (heightmaps, section bytes, block entities).
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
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
        this.blockEntitiesData = new ArrayList<>();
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
}
