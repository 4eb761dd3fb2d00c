// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: makes chunks from a biome source, through the game's generation steps (structure starts, biomes, noise, surface, carvers, decoration, spawn).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Dynamic;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    /** How many chunks around a chunk may hold starts whose pieces reach into it (the game's structure reference range). */
    private static final int REFERENCE_RANGE = 8;
    protected final BiomeSource biomeSource;
    private Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;
    /** The starts worked out for each chunk, so a start is the same when its own chunk and its neighbours generate. */
    private final Map<Long, Map<Structure, StructureStart>> starts = new HashMap<>();

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        this.featuresPerStep = () -> FeatureSorter.buildFeaturesPerStep(new ArrayList<>(this.biomeSource.possibleBiomes()), biome -> getBiomeGenerationSettings(biome).features(), true);
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** A biome's generation settings are its own (the placed features the data pack and the biome modifications gave it). */
    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMinY();
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.getHeight()];
        java.util.Arrays.fill(column, Blocks.AIR.defaultBlockState());
        return new NoiseColumn(level.getMinY(), column);
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getMinY() {
        return -64;
    }

    public int getGenDepth() {
        return 384;
    }

    /**
     * The structure starts step: for each structure set whose placement picks this chunk, the first of its structures (by
     * weight, from the chunk's seed) whose biomes hold the chunk's middle and that starts here is kept in the chunk.
     */
    public void createStructures(RegistryAccess registryAccess, RandomState randomState, StructureManager structureManager, ChunkAccess chunk,
            StructureTemplateManager templates, long seed) {
        for (Map.Entry<Structure, StructureStart> start : startsIn(registryAccess, randomState, chunk.getPos(), templates, seed, chunk).entrySet()) {
            chunk.setStartForStructure(start.getKey(), start.getValue());
        }
    }

    /** The structure references step: every start within the reference range whose box reaches into the chunk is referenced from it. */
    public void createReferences(RegistryAccess registryAccess, RandomState randomState, ChunkAccess chunk, StructureTemplateManager templates,
            long seed, LevelHeightAccessor heights) {
        ChunkPos pos = chunk.getPos();
        for (int x = pos.x() - REFERENCE_RANGE; x <= pos.x() + REFERENCE_RANGE; x++) {
            for (int z = pos.z() - REFERENCE_RANGE; z <= pos.z() + REFERENCE_RANGE; z++) {
                ChunkPos from = new ChunkPos(x, z);
                for (Map.Entry<Structure, StructureStart> start : startsIn(registryAccess, randomState, from, templates, seed, heights).entrySet()) {
                    if (start.getValue().getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX(), pos.getMaxBlockZ()))
                        chunk.addReferenceForStructure(start.getKey(), from.pack());
                }
            }
        }
    }

    /** Remembers a start made elsewhere (the server host's structure verb), so the chunks its pieces reach place them. */
    public void keepStart(ChunkPos pos, Structure structure, StructureStart start) {
        starts.computeIfAbsent(pos.pack(), key -> new LinkedHashMap<>()).put(structure, start);
    }

    private Map<Structure, StructureStart> startsIn(RegistryAccess registryAccess, RandomState randomState, ChunkPos pos, StructureTemplateManager templates,
            long seed, LevelHeightAccessor heights) {
        Map<Structure, StructureStart> known = starts.get(pos.pack());
        if (known != null) return known;
        Map<Structure, StructureStart> found = new LinkedHashMap<>();
        starts.put(pos.pack(), found);
        var sets = registryAccess.lookupOrThrow(Registries.STRUCTURE_SET);
        for (StructureSet set : sets.stream().toList()) {
            if (set.structures().isEmpty() || !isStartChunk(set.placement(), seed, pos)) continue;
            RandomSource random = RandomSource.create(seed ^ pos.pack() * 341873128712L);
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(set.structures());
            while (!entries.isEmpty()) {
                int total = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
                int roll = random.nextInt(Math.max(1, total));
                StructureSet.StructureSelectionEntry picked = entries.get(0);
                for (StructureSet.StructureSelectionEntry entry : entries) {
                    roll -= entry.weight();
                    if (roll < 0) {
                        picked = entry;
                        break;
                    }
                }
                entries.remove(picked);
                Structure structure = picked.structure().value();
                if (!inBiomes(structure, randomState, pos)) continue;
                StructureStart start = structure.generate(new Structure.GenerationContext(registryAccess, this, biomeSource, randomState, templates,
                        RandomSource.create(seed ^ pos.pack()), seed, pos, heights));
                if (start.isValid()) {
                    found.put(structure, start);
                    break;
                }
            }
        }
        return found;
    }

    /** A random_spread placement picks one chunk in each region of spacing chunks, at least separation chunks from the next region's. */
    private static boolean isStartChunk(Dynamic<?> data, long seed, ChunkPos pos) {
        com.google.gson.JsonObject placement = net.minecraft.world.level.levelgen.WorldgenTypes.json(data);
        String type = placement.has("type") ? placement.get("type").getAsString() : "";
        if (!type.equals("minecraft:random_spread") && !type.equals("random_spread")) return false;
        int spacing = Math.max(1, placement.has("spacing") ? placement.get("spacing").getAsInt() : 32);
        int separation = Math.min(spacing - 1, Math.max(0, placement.has("separation") ? placement.get("separation").getAsInt() : 8));
        int salt = placement.has("salt") ? placement.get("salt").getAsInt() : 0;
        int regionX = Math.floorDiv(pos.x(), spacing), regionZ = Math.floorDiv(pos.z(), spacing);
        RandomSource random = RandomSource.create(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
        int range = Math.max(1, spacing - separation);
        return regionX * spacing + random.nextInt(range) == pos.x() && regionZ * spacing + random.nextInt(range) == pos.z();
    }

    /** Whether the biome at the chunk's middle is one of the structure's biomes (a tag "#ns:path" or one biome's id; none named: any). */
    private boolean inBiomes(Structure structure, RandomState randomState, ChunkPos pos) {
        String biomes = structure.settings().biomes();
        if (biomes == null || biomes.isEmpty()) return true;
        Holder<Biome> biome = biomeSource.getNoiseBiome(pos.getMiddleBlockX() >> 2, getSeaLevel() >> 2, pos.getMiddleBlockZ() >> 2, randomState.sampler());
        if (biome == null) return false;
        if (biomes.startsWith("#")) return biome.is(TagKey.create(Registries.BIOME, Identifier.parse(biomes.substring(1))));
        return biome.is(net.minecraft.resources.ResourceKey.create(Registries.BIOME, Identifier.parse(biomes)));
    }

    /** The biomes step: the chunk's biomes from the biome source, through its resolver over the world's climate. */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(biomeSource.createResolver(randomState.sampler()));
        return CompletableFuture.completedFuture(chunk);
    }

    /** The noise step: the generator's terrain (none unless the generator makes some). */
    public CompletableFuture<ChunkAccess> fillFromNoise(WorldGenRegion region, Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    /** The surface step: the top blocks of the terrain (none unless the generator makes some). */
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    /** The carving step: caves cut into the terrain (none unless the generator carves). */
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, net.minecraft.world.level.biome.BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk) {
    }

    /** The spawn step: the creatures a generated chunk starts with (none unless the generator spawns them). */
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    /**
     * The features step, step by step as the game orders them: the pieces of the starts referenced from the chunk whose structure
     * belongs to the step are placed in the chunk (StructureStart.placeInChunk), then each placed feature of the step that a biome
     * of the chunk holds is placed from the chunk's corner through its placement modifiers and filters into Feature.place.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.getPos();
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxY(), pos.getMaxBlockZ());
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (int qy = level.getMinY() >> 2; qy <= level.getMaxY() >> 2; qy += 2) {
            for (int qx = 0; qx < 4; qx++) for (int qz = 0; qz < 4; qz++) {
                Holder<Biome> biome = chunk.getNoiseBiome((pos.getMinBlockX() >> 2) + qx, qy, (pos.getMinBlockZ() >> 2) + qz);
                if (biome != null) biomes.add(biome);
            }
        }
        List<StructureStart> referenced = new ArrayList<>();
        for (Map.Entry<Structure, it.unimi.dsi.fastutil.longs.LongSet> reference : chunk.getAllReferences().entrySet()) {
            for (long from : reference.getValue()) {
                Map<Structure, StructureStart> startsThere = starts.get(from);
                StructureStart start = startsThere == null ? null : startsThere.get(reference.getKey());
                if (start != null && start.isValid() && !referenced.contains(start)) referenced.add(start);
            }
        }
        List<FeatureSorter.StepFeatureData> steps = featuresPerStep.get();
        long seed = level.getSeed();
        for (int step = 0; step < GenerationStep.Decoration.values().length; step++) {
            for (StructureStart start : referenced) {
                if (start.getStructure().step().ordinal() != step) continue;
                start.placeInChunk(level, structures, this, RandomSource.create(seed ^ pos.pack() ^ start.getChunkPos().pack() * 31L), box, pos);
            }
            if (step >= steps.size()) continue;
            List<PlacedFeature> features = steps.get(step).features();
            for (int index = 0; index < features.size(); index++) {
                PlacedFeature feature = features.get(index);
                final int stepIndex = step;
                boolean held = biomes.stream().anyMatch(biome -> {
                    List<List<Holder<PlacedFeature>>> perStep = getBiomeGenerationSettings(biome).features();
                    return stepIndex < perStep.size() && perStep.get(stepIndex).stream().anyMatch(holder -> holder.value() == feature);
                });
                if (!held) continue;
                RandomSource random = RandomSource.create(seed + pos.pack() * 6364136223846793005L + step * 10000L + index);
                feature.placeWithBiomeCheck(level, this, random, new net.minecraft.core.BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ()));
            }
        }
    }
}
