// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's temperature, whether it has precipitation, its carvers, its placed features per generation step and the mobs it spawns.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;

public class Biome {
    /**
     * A biome file of a data pack: precipitation, temperature, the carvers it names, the placed features of each step, the mobs it
     * spawns and the chance a generated chunk spawns its creatures (the rest of the file is the client's look).
     */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            Codec.STRING.listOf().optionalFieldOf("carvers", List.of()).forGetter(biome -> biome.generationSettings.carvers()),
            PlacedFeature.CODEC.listOf().listOf().optionalFieldOf("features", List.of()).forGetter(biome -> biome.generationSettings.features()),
            Codec.unboundedMap(Codec.STRING, Spawner.CODEC.listOf()).optionalFieldOf("spawners", java.util.Map.of()).forGetter(biome -> biome.spawners),
            Codec.FLOAT.optionalFieldOf("creature_spawn_probability", MobSpawnSettings.DEFAULT_CREATURE_PROBABILITY).forGetter(biome -> biome.creatureProbability))
            .apply(instance, (precipitation, temperature, carvers, features, spawners, creatureProbability) -> {
                Biome biome = new Biome(precipitation, temperature, BiomeGenerationSettings.of(features, carvers));
                biome.spawners = spawners;
                biome.creatureProbability = creatureProbability;
                return biome;
            }));
    /** A mob a biome file spawns: its entity type's id, weight and group size (the type is looked up once spawning asks, after the types are registered). */
    private record Spawner(String type, int weight, int minCount, int maxCount) {
        static final Codec<Spawner> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("type").forGetter(Spawner::type), Codec.INT.fieldOf("weight").forGetter(Spawner::weight),
                Codec.INT.optionalFieldOf("minCount", 1).forGetter(Spawner::minCount), Codec.INT.optionalFieldOf("maxCount", 1).forGetter(Spawner::maxCount))
                .apply(instance, Spawner::new));
    }
    private static final Codec<Holder<Biome>> REFERENCE = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);
    /** A biome by id: the loaded biome when the ops know the registries and hold it, otherwise a holder of that id. */
    public static final Codec<Holder<Biome>> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Holder<Biome> input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input.unwrapKey().map(key -> key.identifier().toString()).orElse("")));
        }

        @Override
        public <T> DataResult<Pair<Holder<Biome>, T>> decode(DynamicOps<T> ops, T input) {
            if (ops instanceof RegistryOps<T>) {
                DataResult<Pair<Holder<Biome>, T>> loaded = REFERENCE.decode(ops, input);
                if (loaded.isSuccess()) return loaded;
            }
            return ops.getStringValue(input).map(id -> Pair.of(
                    new Holder.Reference<>(ResourceKey.create(Registries.BIOME, Identifier.parse(id)), new Biome()), ops.empty()));
        }
    };

    private final boolean hasPrecipitation;
    private final float baseTemperature;
    private final BiomeGenerationSettings generationSettings;
    private MobSpawnSettings mobSettings = MobSpawnSettings.EMPTY;
    private java.util.Map<String, List<Spawner>> spawners = java.util.Map.of();
    private float creatureProbability = MobSpawnSettings.DEFAULT_CREATURE_PROBABILITY;

    /** The plain biome the stand-in gives a level, whose monster at night is the zombie. */
    public Biome() {
        this(true, 0.8F);
        this.mobSettings = new MobSpawnSettings(java.util.Map.of(net.minecraft.world.entity.MobCategory.MONSTER, net.minecraft.util.random.WeightedList.of(List.of(
                new net.minecraft.util.random.Weighted<>(new MobSpawnSettings.SpawnerData(net.minecraft.world.entity.EntityTypes.ZOMBIE,
                        net.minecraft.util.valueproviders.ConstantInt.of(1)), 100)))));
    }

    public Biome(boolean hasPrecipitation, float baseTemperature) {
        this(hasPrecipitation, baseTemperature, BiomeGenerationSettings.of(List.of()));
    }

    public Biome(boolean hasPrecipitation, float baseTemperature, BiomeGenerationSettings generationSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.baseTemperature = baseTemperature;
        this.generationSettings = generationSettings;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public MobSpawnSettings getMobSettings() {
        if (!spawners.isEmpty() && mobSettings == MobSpawnSettings.EMPTY) {
            java.util.Map<net.minecraft.world.entity.MobCategory, net.minecraft.util.random.WeightedList<MobSpawnSettings.SpawnerData>> mobs = new java.util.EnumMap<>(net.minecraft.world.entity.MobCategory.class);
            for (var entry : spawners.entrySet()) {
                net.minecraft.world.entity.MobCategory category = net.minecraft.world.entity.MobCategory.valueOf(entry.getKey().toUpperCase(java.util.Locale.ROOT));
                mobs.put(category, net.minecraft.util.random.WeightedList.of(entry.getValue().stream().map(spawner -> new net.minecraft.util.random.Weighted<>(
                        new MobSpawnSettings.SpawnerData(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(spawner.type())),
                                net.minecraft.util.valueproviders.UniformInt.of(spawner.minCount(), Math.max(spawner.minCount(), spawner.maxCount()))), spawner.weight())).toList()));
            }
            mobSettings = new MobSpawnSettings(mobs, creatureProbability);
        }
        return mobSettings;
    }

    public enum Precipitation { NONE, RAIN, SNOW }

    /** Snow may settle at the position: the biome has precipitation, is cold (below 0.15), and the spot is air where snow survives. */
    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        return hasPrecipitation && baseTemperature < 0.15F && level.getBlockState(pos).isAir()
                && Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }
}
