// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SerializableChunkData: a chunk's saved form (position, status, its sections' blocks as a palette and indices, block entities, structure data).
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
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class SerializableChunkData {
    private final ChunkPos chunkPos;
    private final ChunkStatus chunkStatus;
    private final CompoundTag structureData;
    private final ListTag blocks;
    private final ListTag blockEntities;

    public SerializableChunkData(ChunkPos chunkPos, ChunkStatus chunkStatus, CompoundTag structureData) {
        this(chunkPos, chunkStatus, structureData, new ListTag(), new ListTag());
    }

    private SerializableChunkData(ChunkPos chunkPos, ChunkStatus chunkStatus, CompoundTag structureData, ListTag blocks, ListTag blockEntities) {
        this.chunkPos = chunkPos;
        this.chunkStatus = chunkStatus;
        this.structureData = structureData;
        this.blocks = blocks;
        this.blockEntities = blockEntities;
    }

    /**
     * The chunk's saved form: its sections other than those of air alone, each as its Y, a palette of its block states and
     * the palette index of each of its 4096 blocks (y, z, x order), and its block entities' data.
     */
    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        ListTag blocks = new ListTag();
        ChunkPos pos = chunk.getPos();
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            java.util.Map<BlockState, Integer> palette = new java.util.LinkedHashMap<>();
            int[] data = new int[4096];
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                data[(y << 8) | (z << 4) | x] = palette.computeIfAbsent(sections[i].getBlockState(x, y, z), state -> palette.size());
            ListTag states = new ListTag();
            for (BlockState state : palette.keySet()) states.add(BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow());
            CompoundTag section = new CompoundTag();
            section.putInt("Y", chunk.getSectionYFromSectionIndex(i));
            section.put("palette", states);
            section.putIntArray("data", data);
            blocks.add(section);
        }
        ListTag blockEntities = new ListTag();
        if (chunk instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk) {
            for (net.minecraft.world.level.block.entity.BlockEntity blockEntity : levelChunk.getBlockEntities().values())
                blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        } else if (chunk instanceof ProtoChunk proto) {
            for (CompoundTag tag : proto.getBlockEntityNbts().values()) blockEntities.add(tag.copy());
        }
        // Structure data is saved as an empty compound, unlike Minecraft, which packs the chunk's
        // structure starts and references here.
        return new SerializableChunkData(pos, chunk.getPersistedStatus(), new CompoundTag(), blocks, blockEntities);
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

    /**
     * No DataVersion is written, unlike Minecraft, whose saved chunks carry one so that older
     * saves can be upgraded.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x());
        tag.putInt("zPos", chunkPos.z());
        tag.putString("Status", chunkStatus.getName());
        tag.put("structures", structureData);
        tag.put("blocks", blocks);
        tag.put("block_entities", blockEntities);
        return tag;
    }

    public static SerializableChunkData parse(LevelHeightAccessor level, PalettedContainerFactory factory, CompoundTag tag) {
        ChunkPos pos = new ChunkPos(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0));
        ChunkStatus status = ChunkStatus.byName(tag.getStringOr("Status", "full"));
        return new SerializableChunkData(pos, status, tag.getCompoundOrEmpty("structures"), tag.getListOrEmpty("blocks"), tag.getListOrEmpty("block_entities"));
    }

    /** The chunk read back: a proto chunk with the saved blocks and block entity data; a full one as the level chunk made from it, seen as a proto chunk. */
    public ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo info, ChunkPos pos) {
        // The poi manager, storage info and saved structure data go unused, unlike Minecraft,
        // which restores the chunk's structures and checks its points of interest against the
        // blocks.
        ProtoChunk chunk = new ProtoChunk(pos, level, level.palettedContainerFactory());
        chunk.setPersistedStatus(chunkStatus);
        for (Tag entry : blocks) {
            if (!(entry instanceof CompoundTag section)) continue;
            java.util.List<BlockState> palette = new java.util.ArrayList<>();
            for (Tag state : section.getListOrEmpty("palette")) palette.add(BlockState.CODEC.parse(NbtOps.INSTANCE, state).result().orElse(null));
            int[] data = section.getIntArray("data").orElse(new int[0]);
            int baseY = section.getIntOr("Y", 0) << 4;
            for (int index = 0; index < data.length; index++) {
                BlockState state = data[index] < palette.size() ? palette.get(data[index]) : null;
                if (state == null || state.isAir()) continue;
                chunk.setBlockState(new BlockPos(pos.getMinBlockX() + (index & 15), baseY + (index >> 8), pos.getMinBlockZ() + ((index >> 4) & 15)), state, 0);
            }
        }
        for (Tag entry : blockEntities) if (entry instanceof CompoundTag blockEntity) chunk.setBlockEntityNbt(blockEntity.copy());
        if (chunkStatus == ChunkStatus.FULL) return new ImposterProtoChunk(new LevelChunk(level, chunk), false);
        return chunk;
    }
}
