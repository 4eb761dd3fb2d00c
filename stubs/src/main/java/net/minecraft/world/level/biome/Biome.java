// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's temperature and whether it has precipitation.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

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
}
