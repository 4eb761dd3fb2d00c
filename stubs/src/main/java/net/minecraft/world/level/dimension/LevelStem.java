// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem: a dimension's type and chunk generator.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldgenTypes;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    /** A dimension file: its dimension type (by id or inline) and its generator. */
    public static final Codec<LevelStem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            DimensionType.CODEC.fieldOf("type").forGetter(LevelStem::type),
            WorldgenTypes.GENERATOR_CODEC.fieldOf("generator").forGetter(LevelStem::generator))
            .apply(instance, LevelStem::new));
}
