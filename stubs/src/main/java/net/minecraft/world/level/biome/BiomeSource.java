// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: chooses biomes from climate, with its possible biomes.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(BiomeSource input, DynamicOps<T> ops, T prefix) {
            MapCodec<BiomeSource> codec = (MapCodec<BiomeSource>) input.codec();
            Identifier type = codec == null ? null : BuiltInRegistries.BIOME_SOURCE.getKey(codec);
            if (type == null) return DataResult.error(() -> "Unregistered biome source " + input);
            return codec.encode(input, ops, new RecordBuilder.MapBuilder<>(ops)).add("type", ops.createString(type.toString())).build(prefix);
        }

        @Override
        public <T> DataResult<Pair<BiomeSource, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T typeValue = map.get("type");
                if (typeValue == null) return DataResult.error(() -> "Missing biome source type in " + input);
                return ops.getStringValue(typeValue).flatMap(type -> {
                    MapCodec<? extends BiomeSource> codec = BuiltInRegistries.BIOME_SOURCE.getValue(Identifier.parse(type));
                    if (codec == null) return DataResult.error(() -> "Unknown biome source type " + type);
                    return codec.decode(ops, map).map(source -> Pair.of((BiomeSource) source, input));
                });
            });
        }
    };

    private Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    /**
     * Returns null here, where Minecraft declares codec abstract, so CODEC reports a source that
     * keeps this default as unregistered.
     */
    protected MapCodec<? extends BiomeSource> codec() {
        return null;
    }

    /**
     * Empty here, where Minecraft declares collectPossibleBiomes abstract.
     */
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.empty();
    }

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
        return possibleBiomes;
    }

    /** The biome at a quart position; a source that chooses through its own resolver alone answers through it. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        try {
            if (getClass().getMethod("createResolver", Climate.Sampler.class).getDeclaringClass() != BiomeSource.class)
                return createResolver(sampler).getNoiseBiome(quartX, quartY, quartZ);
        } catch (NoSuchMethodException impossible) {
            throw new IllegalStateException(impossible);
        }
        // A source that overrides neither this method nor createResolver gets null here, where
        // Minecraft declares getNoiseBiome abstract.
        return null;
    }

    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }
}
