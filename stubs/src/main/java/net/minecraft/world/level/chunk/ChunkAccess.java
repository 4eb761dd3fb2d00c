// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a chunk column with its blocks, biomes and structure starts.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter, AttachmentTarget {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> structureReferences = new LinkedHashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new java.util.HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return setBlockState(pos, state, 3);
    }

    public abstract LevelChunkSection[] getSections();

    public abstract ChunkStatus getPersistedStatus();

    /** The height of the column's topmost block that the heightmap counts (one below the bottom when there is none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y;
        }
        return getMinY() - 1;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    /**
     * Hands out the live map, where the game returns an unmodifiable view, so changes made through
     * it skip markUnsaved.
     */
    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        markUnsaved();
    }

    /**
     * Like getAllStarts, this returns the live map, where the game returns an unmodifiable view.
     */
    public Map<Structure, LongSet> getAllReferences() {
        return structureReferences;
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return structureReferences.getOrDefault(structure, new LongOpenHashSet());
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
        markUnsaved();
    }

    private static long quart(int x, int y, int z) {
        return BlockPos.asLong(x, y, z);
    }

    /** The biome at a quart position; a height outside the chunk's counts as its nearest, as the game clamps it. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // Reads a map keyed by the packed quart, not the sections, so a quart that was never
        // filled gives null. Also, x and z are not masked to the chunk (x & 3) as the game does.
        return biomes.get(quart(quartX, Math.clamp(quartY, getMinY() >> 2, getMaxY() >> 2), quartZ));
    }

    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int minQuartX = chunkPos.getMinBlockX() >> 2;
        int minQuartZ = chunkPos.getMinBlockZ() >> 2;
        for (int qy = getMinY() >> 2; qy <= getMaxY() >> 2; qy++) {
            for (int qz = minQuartZ; qz < minQuartZ + 4; qz++) {
                for (int qx = minQuartX; qx < minQuartX + 4; qx++) {
                    Holder<Biome> biome = resolver.getNoiseBiome(qx, qy, qz);
                    if (biome == null) continue;
                    biomes.put(quart(qx, qy, qz), biome);
                    // Each section keeps the biomes of its quarts too (its palette answers what it may hold).
                    int section = getSectionIndex(qy << 2);
                    if (section >= 0 && section < getSections().length) getSections()[section].getBiomes().set(qx & 3, qy & 3, qz & 3, biome);
                }
            }
        }
        markUnsaved();
    }
}
