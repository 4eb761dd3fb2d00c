// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SerializableChunkData: a chunk's saved form (position, status, blocks, structure data).
package net.minecraft.world.level.chunk.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class SerializableChunkData {
    private final ChunkPos chunkPos;
    private final ChunkStatus chunkStatus;
    private final CompoundTag structureData;
    private final ListTag blocks;

    public SerializableChunkData(ChunkPos chunkPos, ChunkStatus chunkStatus, CompoundTag structureData) {
        this(chunkPos, chunkStatus, structureData, new ListTag());
    }

    private SerializableChunkData(ChunkPos chunkPos, ChunkStatus chunkStatus, CompoundTag structureData, ListTag blocks) {
        this.chunkPos = chunkPos;
        this.chunkStatus = chunkStatus;
        this.structureData = structureData;
        this.blocks = blocks;
    }

    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        ListTag blocks = new ListTag();
        ChunkPos pos = chunk.getPos();
        for (int y = chunk.getMinY(); y <= chunk.getMaxY(); y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos at = new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
                    BlockState state = chunk.getBlockState(at);
                    if (state.isAir()) continue;
                    CompoundTag entry = new CompoundTag();
                    entry.putLong("pos", at.asLong());
                    BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).result().ifPresent(encoded -> entry.put("state", encoded));
                    blocks.add(entry);
                }
            }
        }
        return new SerializableChunkData(pos, chunk.getPersistedStatus(), new CompoundTag(), blocks);
    }

    public ChunkPos chunkPos() {
        return chunkPos;
    }

    public ChunkStatus chunkStatus() {
        return chunkStatus;
    }

    public CompoundTag structureData() {
        return structureData;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x());
        tag.putInt("zPos", chunkPos.z());
        tag.putString("Status", chunkStatus.getName());
        tag.put("structures", structureData);
        tag.put("blocks", blocks);
        return tag;
    }
}
