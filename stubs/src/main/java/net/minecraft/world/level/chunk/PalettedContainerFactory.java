// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerFactory: makes the block and biome containers of a section.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PalettedContainerFactory {
    private final Holder<Biome> defaultBiome;

    public PalettedContainerFactory(Holder<Biome> defaultBiome) {
        this.defaultBiome = defaultBiome;
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(16, Blocks.AIR.defaultBlockState());
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(4, defaultBiome);
    }

    public Holder<Biome> defaultBiome() {
        return defaultBiome;
    }
}
