// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: looks up the biome at a block through a resolver.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final BiomeResolver source;

    public BiomeManager(BiomeResolver source) {
        this.source = source;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public Holder<Biome> getNoiseBiomeAtQuart(int x, int y, int z) {
        return source.getNoiseBiome(x, y, z);
    }
}
