// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: a feature type with its configuration (in the stand-in the decoded feature holds its configuration).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFileCodec;

/**
 * Unlike the game's record of a feature type and a separate config, this stub holds one feature
 * object carrying both.
 */
public record ConfiguredFeature(Feature feature) {
    /** {"type": feature type, "config": {...}}: the type's registered codec reads the config. */
    public static final Codec<ConfiguredFeature> DIRECT_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(ConfiguredFeature input, DynamicOps<T> ops, T prefix) {
            MapCodec<Feature> codec = (MapCodec<Feature>) input.feature().codec();
            Identifier type = BuiltInRegistries.FEATURE_TYPE.getKey(codec);
            if (type == null) return DataResult.error(() -> "Unregistered feature " + input.feature());
            return codec.codec().encodeStart(ops, input.feature()).flatMap(config -> new RecordBuilder.MapBuilder<>(ops)
                    .add(ops.createString("type"), ops.createString(type.toString())).add(ops.createString("config"), config).build(prefix));
        }

        @Override
        public <T> DataResult<Pair<ConfiguredFeature, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T type = map.get("type");
                if (type == null) return DataResult.error(() -> "Missing feature type in " + input);
                return BuiltInRegistries.FEATURE_TYPE.byNameCodec().parse(ops, type).flatMap(codec -> {
                    T config = map.get("config");
                    // A missing config reads as an empty map here; the game's codec fails on it.
                    return codec.codec().parse(ops, config == null ? ops.emptyMap() : config)
                            .map(feature -> Pair.of(new ConfiguredFeature(feature), input));
                });
            });
        }
    };
    public static final Codec<Holder<ConfiguredFeature>> CODEC = RegistryFileCodec.create(Registries.CONFIGURED_FEATURE, DIRECT_CODEC);
}
