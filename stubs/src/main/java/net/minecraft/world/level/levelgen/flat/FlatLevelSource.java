// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelSource: the flat (superflat or void) chunk generator: one biome over layers of blocks.
package net.minecraft.world.level.levelgen.flat;

import java.util.Arrays;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class FlatLevelSource extends ChunkGenerator {
    private final Holder<Biome> biome;
    private final List<Layer> layers;

    public FlatLevelSource(Holder<Biome> biome, List<Layer> layers) {
        super(new MultiNoiseBiomeSource(List.of(com.mojang.datafixers.util.Pair.of(Climate.target(0, 0, 0, 0, 0, 0), biome))));
        this.biome = biome;
        this.layers = List.copyOf(layers);
    }

    public Holder<Biome> biome() {
        return biome;
    }

    public List<Layer> layers() {
        return layers;
    }

    /** The top of the layers, or the bottom of the level when there are none (a void world). */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Sums all layer heights for every heightmap type and block, uncapped; the game returns
        // the top of the highest layer that heightmap counts.
        return level.getMinY() + layers.stream().mapToInt(Layer::height).sum();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        int y = 0;
        for (Layer layer : layers) for (int i = 0; i < layer.height() && y < column.length; i++) column[y++] = layer.block().defaultBlockState();
        return new NoiseColumn(level.getMinY(), column);
    }

    /** The noise step lays the layers from the bottom of each column, straight into the chunk's sections. */
    @Override
    public java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> fillFromNoise(net.minecraft.server.level.WorldGenRegion region,
            net.minecraft.world.level.levelgen.blending.Blender blender, RandomState randomState, net.minecraft.world.level.StructureManager structureManager,
            net.minecraft.world.level.chunk.ChunkAccess chunk) {
        // Writes straight into sections and updates no heightmaps, which the game's fill does.
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
        int y = chunk.getMinY();
        for (Layer layer : layers) {
            for (int i = 0; i < layer.height(); i++, y++) {
                int index = chunk.getSectionIndex(y);
                if (index < 0 || index >= sections.length) continue;
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) sections[index].setBlockState(x, y & 15, z, layer.block().defaultBlockState(), false);
            }
        }
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }

    /** A flat world names no structures (no structure overrides), so none start in it. */
    @Override
    public void createStructures(net.minecraft.core.RegistryAccess registryAccess, RandomState randomState, net.minecraft.world.level.StructureManager structureManager,
            net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates, long seed) {
    }

    /**
     * Both structure steps are empty here, so no chunk gets starts or references; the game's flat
     * generator places the structures its settings allow.
     */
    @Override
    public void createReferences(net.minecraft.core.RegistryAccess registryAccess, RandomState randomState, net.minecraft.world.level.chunk.ChunkAccess chunk,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates, long seed, LevelHeightAccessor heights) {
    }

    public record Layer(net.minecraft.world.level.block.Block block, int height) {
    }
}
