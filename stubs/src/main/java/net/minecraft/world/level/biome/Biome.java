// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's temperature and whether it has precipitation.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;

public class Biome {
    public static final Codec<Holder<Biome>> CODEC = Codec.STRING.xmap(
            id -> new Holder.Reference<>(ResourceKey.create(Registries.BIOME, Identifier.parse(id)), new Biome()),
            holder -> holder.unwrapKey().map(key -> key.identifier().toString()).orElse(""));

    private final boolean hasPrecipitation;
    private final float baseTemperature;

    public Biome() {
        this(true, 0.8F);
    }

    public Biome(boolean hasPrecipitation, float baseTemperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.baseTemperature = baseTemperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public enum Precipitation { NONE, RAIN, SNOW }

    /** Snow may settle at the position: the biome has precipitation, is cold (below 0.15), and the spot is air where snow survives. */
    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        return hasPrecipitation && baseTemperature < 0.15F && level.getBlockState(pos).isAir()
                && Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }
}
