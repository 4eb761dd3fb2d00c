// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SerializableChunkData: a chunk's saved form (position, status, blocks, structure data).
package net.minecraft.world.level.chunk.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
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

    public static SerializableChunkData parse(LevelHeightAccessor level, PalettedContainerFactory factory, CompoundTag tag) {
        ChunkPos pos = new ChunkPos(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0));
        return new SerializableChunkData(pos, ChunkStatus.FULL, tag.getCompoundOrEmpty("structures"), tag.getListOrEmpty("blocks"));
    }

    public ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo info, ChunkPos pos) {
        ProtoChunk chunk = new ProtoChunk(pos, level, level.palettedContainerFactory());
        chunk.setPersistedStatus(chunkStatus);
        for (Tag entry : blocks) {
            if (!(entry instanceof CompoundTag block)) continue;
            BlockPos at = BlockPos.of(block.getLongOr("pos", 0L));
            Tag state = block.get("state");
            if (state != null) BlockState.CODEC.parse(NbtOps.INSTANCE, state).result().ifPresent(parsed -> chunk.setBlockState(at, parsed, 0));
        }
        return chunk;
    }
}
