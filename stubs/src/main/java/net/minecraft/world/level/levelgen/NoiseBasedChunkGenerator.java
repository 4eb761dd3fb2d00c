// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: the normal terrain generator, with plain terrain from its noise settings (no density functions).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /** The main End island's radius in blocks, and how far out (in blocks) the outer End's islands begin. */
    private static final int END_ISLAND_RADIUS = 80;
    private static final int OUTER_END = 1024;
    private final String settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource) {
        this(biomeSource, "minecraft:overworld");
    }

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, String settings) {
        super(biomeSource);
        this.settings = settings;
    }

    /** The noise settings' id (minecraft:overworld, minecraft:nether, minecraft:end, ...). */
    public String settings() {
        return settings;
    }

    private boolean nether() {
        return settings.endsWith(":nether");
    }

    private boolean end() {
        return settings.endsWith(":end");
    }

    @Override
    public int getSeaLevel() {
        return nether() ? 32 : end() ? 0 : 63;
    }

    /**
     * The plain terrain of a column: its lowest and highest solid block (none when the highest is below the lowest). The overworld's
     * ground rises gently (a smooth noise of the seed) from one to seven blocks over sea level, an ocean's floor lies 12 blocks
     * under it and a river's 5; the nether's floor reaches 40; the End's main
     * island is end stone from 40 to 56 within its radius, and past the outer End an island stands 48 to 56 where the seed's noise says.
     */
    private int[] column(int x, int z, Holder<Biome> biome, RandomState random, int minY) {
        if (nether()) return new int[] {minY, minY + 40};
        if (end()) {
            long distance = (long) x * x + (long) z * z;
            if (distance < (long) END_ISLAND_RADIUS * END_ISLAND_RADIUS) return new int[] {40, 56};
            if (distance > (long) OUTER_END * OUTER_END && random.noise(x, z, 5, 48) > 0.2) return new int[] {48, 56};
            return new int[] {0, -1};
        }
        String path = biome == null ? "" : biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("");
        int land = getSeaLevel() + 1 + (int) Math.round(3 * (1 + random.noise(x, z, 6, 64)));
        int top = path.contains("ocean") ? getSeaLevel() - 12 : path.contains("river") ? getSeaLevel() - 5 : land;
        return new int[] {minY, top};
    }

    private Holder<Biome> biomeAt(int x, int z, RandomState random) {
        return biomeSource.getNoiseBiome(x >> 2, getSeaLevel() >> 2, z >> 2, random.sampler());
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int[] column = column(x, z, biomeAt(x, z, random), random, level.getMinY());
        int top = column[1] < column[0] ? level.getMinY() : column[1] + 1;
        return !nether() && !end() && type != Heightmap.Types.OCEAN_FLOOR_WG && type != Heightmap.Types.OCEAN_FLOOR ? Math.max(top, getSeaLevel()) : top;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] states = new BlockState[level.getHeight()];
        int[] column = column(x, z, biomeAt(x, z, random), random, level.getMinY());
        for (int y = level.getMinY(); y <= level.getMaxY(); y++) states[y - level.getMinY()] = terrain(x, y, z, column, level.getMinY());
        return new NoiseColumn(level.getMinY(), states);
    }

    /** The block of the plain terrain at a height of a column (bedrock at the bottom, stone or deepslate, water up to sea level). */
    private BlockState terrain(int x, int y, int z, int[] column, int minY) {
        if (y >= column[0] && y <= column[1]) {
            if (y == minY && !end()) return Blocks.BEDROCK.defaultBlockState();
            if (nether()) return Blocks.NETHERRACK.defaultBlockState();
            if (end()) return Blocks.END_STONE.defaultBlockState();
            return y < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
        }
        if (!end() && !nether() && y > column[1] && y < getSeaLevel()) return Blocks.WATER.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** The noise step builds the chunk's terrain (buildTerrain). */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(WorldGenRegion region, Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        return buildTerrain(chunk, blender, randomState, structureManager, null, region, Set.of());
    }

    /**
     * Fills each column of the chunk with its plain terrain, straight into the chunk's sections, its surface laid with it: on the
     * overworld's dry ground grass over three dirt, under water four of sand (so the passes hooked at this step's return see
     * the surface, and no later step lays it again).
     */
    private CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random, StructureManager structureManager, BiomeManager biomeManager, WorldGenRegion region, Set<Holder<Biome>> featurePlacementBiomes) {
        LevelChunkSection[] sections = chunk.getSections();
        int minY = chunk.getMinY();
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = baseX + dx, z = baseZ + dz;
                int[] column = column(x, z, chunk.getNoiseBiome(x >> 2, getSeaLevel() >> 2, z >> 2), random, minY);
                int top = Math.max(column[1], getSeaLevel() - 1);
                boolean dry = column[1] >= getSeaLevel() - 1;
                for (int y = end() ? column[0] : minY; y <= top; y++) {
                    BlockState state = terrain(x, y, z, column, minY);
                    if (state.isAir()) continue;
                    if (!nether() && !end() && y <= column[1] && y > column[1] - 4 && y > minY)
                        state = !dry ? Blocks.SAND.defaultBlockState() : y == column[1] ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                    int index = chunk.getSectionIndex(y);
                    if (index >= 0 && index < sections.length) sections[index].setBlockState(dx, y & 15, dz, state, false);
                }
                if (nether()) {
                    int roof = minY + 127;
                    for (int y = roof - 8; y <= roof; y++) {
                        int index = chunk.getSectionIndex(y);
                        if (index >= 0 && index < sections.length) sections[index].setBlockState(dx, y & 15, dz, (y == roof ? Blocks.BEDROCK : Blocks.NETHERRACK).defaultBlockState(), false);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * The carving step: each chunk within the cave carver's range of this one whose biome (at its corner, at quart 0) names the
     * cave carver starts a cave, one chunk in PROBABILITY by the chunk's seeded draw, and the part of each cave that passes through
     * this chunk is cut.
     */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int x = pos.x() - CaveWorldCarver.RANGE; x <= pos.x() + CaveWorldCarver.RANGE; x++) {
            for (int z = pos.z() - CaveWorldCarver.RANGE; z <= pos.z() + CaveWorldCarver.RANGE; z++) {
                ChunkPos start = new ChunkPos(x, z);
                RandomSource draw = RandomSource.create(seed ^ start.pack() * 0x5DEECE66DL ^ 0x43617665L);
                if (draw.nextFloat() >= CaveWorldCarver.PROBABILITY) continue;
                Holder<Biome> biome = biomeSource.getNoiseBiome(start.getMinBlockX() >> 2, 0, start.getMinBlockZ() >> 2, random.sampler());
                if (biome != null && getBiomeGenerationSettings(biome).getCarvers().contains(CaveWorldCarver.ID))
                    CaveWorldCarver.carve(chunk, start, draw, getSeaLevel());
            }
        }
    }

    /** The spawn step: the creatures of the biome at the top of the chunk's corner column spawn in it, from the chunk's seeded random. */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        ChunkPos pos = region.getCenterChunk().getPos();
        Holder<Biome> biome = region.getBiome(pos.getWorldPosition().atY(region.getMaxY()));
        NaturalSpawner.spawnMobsForChunkGeneration(region, biome, pos, RandomSource.create(region.getSeed() ^ pos.pack() * 0x9E3779B97F4A7C15L));
    }
}
