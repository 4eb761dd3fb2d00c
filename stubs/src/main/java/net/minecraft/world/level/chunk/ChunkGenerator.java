// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: makes chunks from a biome source.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;
    private final Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        this.featuresPerStep = () -> FeatureSorter.buildFeaturesPerStep(new ArrayList<>(this.biomeSource.possibleBiomes()), biome -> getBiomeGenerationSettings(biome).features(), true);
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** A biome's generation settings are its own (the placed features the data pack and the biome modifications gave it). */
    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMinY();
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.getHeight()];
        java.util.Arrays.fill(column, Blocks.AIR.defaultBlockState());
        return new NoiseColumn(level.getMinY(), column);
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getMinY() {
        return -64;
    }

    public int getGenDepth() {
        return 384;
    }

    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }
}
