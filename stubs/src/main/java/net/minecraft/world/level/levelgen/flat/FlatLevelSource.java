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

    public record Layer(net.minecraft.world.level.block.Block block, int height) {
    }
}
