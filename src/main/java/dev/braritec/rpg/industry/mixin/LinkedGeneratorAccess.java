/*
 * Lets a chunk generator's final `biomeSource` field be replaced.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkGenerator.class)
public interface LinkedGeneratorAccess {
    @Mutable
    @Accessor("biomeSource")
    void forest$linkedSource(BiomeSource value);
}
