// Stand-in for the game's built-in worldgen types that data files name (vanilla features, placement modifiers, biome sources, chunk generators, structure types), registered at bootstrap; the stand-in keeps what they read, and generating terrain stays the host's.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.flat.FlatLevelSource;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

public final class WorldgenTypes {
    /** The vanilla feature types data may name; each keeps its configuration as read. */
    private static final List<String> FEATURES = List.of("ore", "tree", "random_patch", "fossil");
    /** The vanilla placement modifiers data may name; each keeps its fields as read. */
    private static final List<String> PLACEMENTS = List.of("count", "in_square", "height_range", "biome", "rarity_filter", "heightmap");
    /** The biomes of the vanilla multi-noise presets that the stand-in knows. */
    private static final Map<String, List<Identifier>> PRESETS = Map.of(
            "minecraft:overworld", overworldBiomes(),
            "minecraft:nether", ids("nether_wastes", "crimson_forest", "warped_forest", "soul_sand_valley", "basalt_deltas"),
            "minecraft:the_end", ids("the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens"));
    private static final Map<Identifier, MapCodec<DataFeature>> FEATURE_CODECS = new LinkedHashMap<>();
    private static final Map<Identifier, MapCodec<DataPlacement>> PLACEMENT_CODECS = new LinkedHashMap<>();
    private static final MapCodec<NoiseBasedChunkGenerator> NOISE = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            Codec.STRING.optionalFieldOf("settings", "minecraft:overworld").forGetter(NoiseBasedChunkGenerator::settings))
            .apply(instance, NoiseBasedChunkGenerator::new));
    private static final Codec<FlatLevelSource.Layer> LAYER = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(FlatLevelSource.Layer::block),
            Codec.INT.fieldOf("height").forGetter(FlatLevelSource.Layer::height))
            .apply(instance, FlatLevelSource.Layer::new));
    private static final MapCodec<FlatLevelSource> FLAT = RecordCodecBuilder.<Pair<Holder<Biome>, List<FlatLevelSource.Layer>>>create(instance -> instance.group(
                    Biome.CODEC.fieldOf("biome").forGetter(Pair::getFirst),
                    LAYER.listOf().optionalFieldOf("layers", List.of()).forGetter(Pair::getSecond))
                    .apply(instance, Pair::of))
            .fieldOf("settings").xmap(settings -> new FlatLevelSource(settings.getFirst(), settings.getSecond()),
                    generator -> Pair.of(generator.biome(), generator.layers()));
    private static final MapCodec<MultiNoiseBiomeSource> MULTI_NOISE = presetSource("preset");
    /**
     * The game's the_end source picks among these biomes by distance from the origin and an
     * erosion noise; here they form a multi-noise source, each biome at a climate point spread
     * from its id.
     */
    private static final MapCodec<MultiNoiseBiomeSource> THE_END = new PresetSource(null, PRESETS.get("minecraft:the_end"));
    /**
     * The game reads fixed into its own fixed biome source; this stub makes a multi-noise source
     * holding the one biome at a single climate point.
     */
    private static final MapCodec<MultiNoiseBiomeSource> FIXED = Biome.CODEC.fieldOf("biome")
            .xmap(biome -> new MultiNoiseBiomeSource(List.of(Pair.of(Climate.target(0, 0, 0, 0, 0, 0), biome))),
                    source -> source.possibleBiomes().iterator().next());
    /** A dimension's chunk generator in data: its type picks the generator. */
    public static final Codec<ChunkGenerator> GENERATOR_CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch(WorldgenTypes::generatorCodec, codec -> codec);
    private static boolean bootstrapped;

    private WorldgenTypes() {
    }

    /** Registers the vanilla types, once, as the game's bootstrap does. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String name : FEATURES) {
            Identifier id = Identifier.withDefaultNamespace(name);
            FEATURE_CODECS.put(id, kept(map -> new DataFeature(id, map), DataFeature::config));
            Registry.register(BuiltInRegistries.FEATURE_TYPE, id, FEATURE_CODECS.get(id));
        }
        for (String name : PLACEMENTS) {
            Identifier id = Identifier.withDefaultNamespace(name);
            PLACEMENT_CODECS.put(id, kept(map -> new DataPlacement(id, map), DataPlacement::fields));
            Registry.register(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE, id, PLACEMENT_CODECS.get(id));
        }
        Registry.register(BuiltInRegistries.BIOME_SOURCE, Identifier.withDefaultNamespace("multi_noise"), MULTI_NOISE);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, Identifier.withDefaultNamespace("the_end"), THE_END);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, Identifier.withDefaultNamespace("fixed"), FIXED);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Identifier.withDefaultNamespace("noise"), NOISE);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Identifier.withDefaultNamespace("flat"), FLAT);
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("jigsaw"), JigsawStructure.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("jungle_temple"), net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, Identifier.withDefaultNamespace("desert_pyramid"), net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure.TYPE);
    }

    /** The biome ids of a vanilla multi-noise preset (empty for a preset the stand-in doesn't know). */
    public static List<Identifier> presetBiomes(String preset) {
        return PRESETS.getOrDefault(preset, List.of());
    }

    private static MapCodec<? extends ChunkGenerator> generatorCodec(ChunkGenerator generator) {
        // Any generator that isn't flat encodes as noise here, where the game dispatches on each
        // generator's own codec; no other generator type, such as debug, is registered by this
        // stub.
        return generator instanceof FlatLevelSource ? FLAT : NOISE;
    }

    /** Data kept as read, as a JSON object (empty when it isn't one). */
    public static com.google.gson.JsonObject json(Dynamic<?> data) {
        com.google.gson.JsonElement value = data.convert(com.mojang.serialization.JsonOps.INSTANCE).getValue();
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new com.google.gson.JsonObject();
    }

    private static List<Identifier> ids(String... names) {
        return java.util.Arrays.stream(names).map(Identifier::withDefaultNamespace).toList();
    }

    /** A preset biome's climate point, spread from its id (the stand-in's presets name no climate parameters). */
    private static Climate.TargetPoint point(Identifier id) {
        java.util.Random random = new java.util.Random(id.toString().hashCode());
        return Climate.target(random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, 0.0F, random.nextFloat() * 2 - 1);
    }

    private static List<Identifier> overworldBiomes() {
        List<Identifier> ids = new ArrayList<>();
        for (var field : Biomes.class.getFields()) {
            try {
                if (field.get(null) instanceof net.minecraft.resources.ResourceKey<?> key) ids.add(key.identifier());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return List.copyOf(ids);
    }

    private static MapCodec<MultiNoiseBiomeSource> presetSource(String field) {
        return new PresetSource(field, List.of());
    }

    /** A map codec that keeps the whole map it reads. */
    private static <V> MapCodec<V> kept(java.util.function.Function<Dynamic<?>, V> make, java.util.function.Function<V, Dynamic<?>> fields) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(make.apply(new Dynamic<>(ops, ops.createMap(input.entries().filter(
                        entry -> !"type".equals(ops.getStringValue(entry.getFirst()).result().orElse("")))))));
            }

            @Override
            public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                T value = fields.apply(input).convert(ops).getValue();
                ops.getMapValues(value).result().ifPresent(entries -> entries.forEach(entry -> prefix.add(entry.getFirst(), entry.getSecond())));
                return prefix;
            }
        };
    }

    /** A vanilla feature read from data: its type and configuration; placing it is the host's generation. */
    public record DataFeature(Identifier type, Dynamic<?> config) implements Feature {
        @Override
        public MapCodec<? extends Feature> codec() {
            return FEATURE_CODECS.get(type);
        }

        /**
         * An ore is a plain blob of its size around the origin, each block that a target matches taking that target's state; a
         * fossil places one of its templates there; a tree with a trunk provider stands its trunk there.
         */
        @Override
        public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
            com.google.gson.JsonObject config = json(this.config);
            if (type.getPath().equals("fossil")) {
                // A fossil is one of its templates, picked at random, placed at the origin.
                com.google.gson.JsonArray structures = config.has("fossil_structures") ? config.getAsJsonArray("fossil_structures") : new com.google.gson.JsonArray();
                if (structures.isEmpty() || level.getServer() == null) return false;
                Identifier id = Identifier.parse(structures.get(random.nextInt(structures.size())).getAsString());
                // The game's fossil feature also turns the template by a random rotation, runs its
                // processors and places the matching overlay template; this stub places the picked
                // template alone, unturned.
                return level.getServer().getStructureTemplateManager().get(id).map(template -> template.placeInWorld(level, origin, origin,
                        new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings(), random, 2)).orElse(false);
            }
            if (type.getPath().equals("tree")) {
                // A tree is a plain trunk of its trunk provider's block, its trunk placer's base height tall, up from the origin; a
                // creaking_heart decorator sets a natural heart (dormant, as by day) into the trunk between two of its logs.
                if (!config.has("trunk_provider")) return false;
                // Only the trunk is placed, from the block named by the trunk provider's state, in
                // its default state with any listed properties ignored; the game's tree feature
                // also lays foliage from its foliage placer.
                Block log = BuiltInRegistries.BLOCK.getValue(Identifier.parse(config.getAsJsonObject("trunk_provider").getAsJsonObject("state").get("Name").getAsString()));
                int height = config.has("trunk_placer") && config.getAsJsonObject("trunk_placer").has("base_height")
                        ? config.getAsJsonObject("trunk_placer").get("base_height").getAsInt() : 4;
                for (int dy = 0; dy < height; dy++) level.setBlock(origin.above(dy), log.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (com.google.gson.JsonElement decorator : config.has("decorators") ? config.getAsJsonArray("decorators") : new com.google.gson.JsonArray()) {
                    if (height >= 3 && decorator.getAsJsonObject().get("type").getAsString().equals("minecraft:creaking_heart")) {
                        level.setBlock(origin.above(height / 2), net.minecraft.world.level.block.Blocks.CREAKING_HEART.defaultBlockState()
                                .setValue(net.minecraft.world.level.block.CreakingHeartBlock.NATURAL, true)
                                .setValue(net.minecraft.world.level.block.CreakingHeartBlock.STATE, net.minecraft.world.level.block.state.properties.CreakingHeartState.DORMANT), Block.UPDATE_CLIENTS);
                    }
                }
                return height > 0;
            }
            if (!type.getPath().equals("ore")) return false;
            int size = config.has("size") ? config.get("size").getAsInt() : 0;
            boolean placed = false;
            for (int i = 0; i < size; i++) {
                // Each block of the blob is drawn from the 3×3×3 cube around the origin, whatever
                // the size; the game's ore feature spreads its blocks through a shape that grows
                // with the size.
                BlockPos pos = origin.offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1);
                net.minecraft.world.level.block.state.BlockState there = level.getBlockState(pos);
                for (com.google.gson.JsonElement entry : config.has("targets") ? config.getAsJsonArray("targets") : new com.google.gson.JsonArray()) {
                    com.google.gson.JsonObject target = entry.getAsJsonObject().getAsJsonObject("target");
                    String predicate = target.has("predicate_type") ? target.get("predicate_type").getAsString() : "";
                    boolean matches = predicate.endsWith("tag_match") ? there.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, Identifier.parse(target.get("tag").getAsString())))
                            : predicate.endsWith("block_match") && there.is(BuiltInRegistries.BLOCK.getValue(Identifier.parse(target.get("block").getAsString())));
                    if (!matches) continue;
                    Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(entry.getAsJsonObject().getAsJsonObject("state").get("Name").getAsString()));
                    placed |= level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS);
                    break;
                }
            }
            return placed;
        }
    }

    /** A vanilla placement modifier read from data: its type and fields. */
    public record DataPlacement(Identifier type, Dynamic<?> fields) implements PlacementModifier {
        @Override
        public MapCodec<? extends PlacementModifier> codec() {
            return PLACEMENT_CODECS.get(type);
        }

        /**
         * The vanilla steps, plainly: count repeats the position, in_square moves it within its chunk, height_range picks a height
         * between its bounds, heightmap puts it on the column's height, rarity_filter keeps one in chance, biome keeps it where the
         * biome there holds the feature being placed.
         */
        @Override
        public Stream<BlockPos> getPositions(net.minecraft.world.level.levelgen.placement.PlacementContext context, RandomSource random, BlockPos pos) {
            com.google.gson.JsonObject fields = json(this.fields);
            WorldGenLevel level = context.getLevel();
            return switch (type.getPath()) {
                case "count" -> {
                    // Only a plain number is read here; the game's count takes an int provider, so
                    // an object form such as a uniform range counts as 1 in this stub.
                    int count = fields.has("count") && fields.get("count").isJsonPrimitive() ? fields.get("count").getAsInt() : 1;
                    yield java.util.stream.IntStream.range(0, count).mapToObj(i -> pos);
                }
                case "in_square" -> Stream.of(pos.offset(random.nextInt(16), 0, random.nextInt(16)));
                case "height_range" -> {
                    com.google.gson.JsonObject height = fields.has("height") ? fields.getAsJsonObject("height") : new com.google.gson.JsonObject();
                    // The height provider's type is ignored: a height is drawn uniformly between
                    // its min_inclusive and max_inclusive, where the game's trapezoid or biased
                    // providers weight the heights differently.
                    int min = anchor(height.get("min_inclusive"), level), max = anchor(height.get("max_inclusive"), level);
                    yield max < min ? Stream.empty() : Stream.of(new BlockPos(pos.getX(), min + random.nextInt(max - min + 1), pos.getZ()));
                }
                case "heightmap" -> {
                    Heightmap.Types kind = Heightmap.Types.valueOf(fields.has("heightmap") ? fields.get("heightmap").getAsString() : "WORLD_SURFACE_WG");
                    int y = level.getHeight(kind, pos.getX(), pos.getZ());
                    yield y > level.getMinY() ? Stream.of(new BlockPos(pos.getX(), y, pos.getZ())) : Stream.empty();
                }
                case "rarity_filter" -> {
                    int chance = fields.has("chance") ? fields.get("chance").getAsInt() : 1;
                    yield random.nextFloat() < 1.0F / Math.max(1, chance) ? Stream.of(pos) : Stream.empty();
                }
                case "biome" -> {
                    Holder<Biome> biome = level.getBiome(pos);
                    boolean holds = biome != null && context.topFeature().isPresent() && context.generator().getBiomeGenerationSettings(biome).features().stream()
                            .anyMatch(step -> step.stream().anyMatch(feature -> feature.value() == context.topFeature().get()));
                    yield holds ? Stream.of(pos) : Stream.empty();
                }
                default -> Stream.of(pos);
            };
        }

        /** A vertical anchor: {"absolute": y}, {"above_bottom": n} or {"below_top": n}. */
        private static int anchor(com.google.gson.JsonElement anchor, WorldGenLevel level) {
            if (anchor == null || !anchor.isJsonObject()) return level.getMinY();
            com.google.gson.JsonObject value = anchor.getAsJsonObject();
            if (value.has("absolute")) return value.get("absolute").getAsInt();
            if (value.has("above_bottom")) return level.getMinY() + value.get("above_bottom").getAsInt();
            if (value.has("below_top")) return level.getMaxY() - value.get("below_top").getAsInt();
            return level.getMinY();
        }
    }

    /** A multi-noise source from a named preset (or the End's own source): the preset's biomes, found through the ops' registries. */
    private static final class PresetSource extends MapCodec<MultiNoiseBiomeSource> {
        private final String field;
        private final List<Identifier> fixed;

        PresetSource(String field, List<Identifier> fixed) {
            this.field = field;
            this.fixed = fixed;
        }

        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return field == null ? Stream.empty() : Stream.of(ops.createString(field));
        }

        @Override
        public <T> DataResult<MultiNoiseBiomeSource> decode(DynamicOps<T> ops, MapLike<T> input) {
            List<Identifier> ids = fixed;
            if (field != null) {
                T preset = input.get(field);
                // Only a preset is read; the game's multi_noise source also accepts an inline list
                // of biomes with their climate parameters.
                if (preset == null) return DataResult.error(() -> "The stand-in reads multi_noise sources by preset only");
                DataResult<String> name = ops.getStringValue(preset);
                if (name.isError()) return DataResult.error(() -> "Invalid preset " + preset);
                // A preset this stub doesn't know yields a source with no biomes, where the game
                // rejects an unknown preset.
                ids = presetBiomes(name.getOrThrow());
            }
            List<Pair<Climate.TargetPoint, Holder<Biome>>> biomes = new ArrayList<>();
            for (Identifier id : ids) {
                Biome.CODEC.parse(ops, ops.createString(id.toString())).result()
                        .ifPresent(biome -> biomes.add(Pair.of(point(id), biome)));
            }
            return DataResult.success(new MultiNoiseBiomeSource(biomes));
        }

        @Override
        public <T> RecordBuilder<T> encode(MultiNoiseBiomeSource input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return field == null ? prefix : prefix.add(ops.createString(field), ops.createString("minecraft:overworld"));
        }
    }
}
