// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning (monsters at night, in the chunks near players; a generated chunk's creatures).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;

public class NaturalSpawner {
    /** The most monsters a level holds before natural spawning stops (vanilla's monster cap). */
    public static final int MONSTER_CAP = 70;

    /** The mobs of a category the biome at the position spawns. */
    public static WeightedList<MobSpawnSettings.SpawnerData> mobsAt(ServerLevel level, StructureManager structures, ChunkGenerator generator, MobCategory category, BlockPos pos) {
        return level.getBiome(pos).value().getMobSettings().getMobs(category);
    }

    /**
     * One monster spawn try in a chunk holding blocks, drawn from the level's random: on the solid topmost block of a random column,
     * where the air above is dark enough (raw brightness, the sky darkened by the time of day, at most 0 to 7), a mob of mobsAt's
     * weighted list that passes its spawn rules is created for a NATURAL spawn and, unless Fabric's ALLOW_LOAD refuses it, added to the
     * level, while the rules spawn_mobs and spawn_monsters are on, the difficulty isn't peaceful and the level holds fewer than MONSTER_CAP monsters.
     */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk) {
        GameRules rules = level.getGameRules();
        if (java.util.Arrays.stream(chunk.getSections()).allMatch(net.minecraft.world.level.chunk.LevelChunkSection::hasOnlyAir) || !rules.get(GameRules.SPAWN_MOBS) || !rules.get(GameRules.SPAWN_MONSTERS)
                || level.getDifficulty() == Difficulty.PEACEFUL) return;
        RandomSource random = level.getRandom();
        int x = chunk.getPos().getMinBlockX() + random.nextInt(16), z = chunk.getPos().getMinBlockZ() + random.nextInt(16);
        BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
        if (!level.getBlockState(pos.below()).isSolid() || !level.isEmptyBlock(pos) || level.getMaxLocalRawBrightness(pos) > random.nextInt(8)) return;
        int weight = 0;
        WeightedList<MobSpawnSettings.SpawnerData> mobs = mobsAt(level, level.structureManager(), null, MobCategory.MONSTER, pos);
        for (Weighted<MobSpawnSettings.SpawnerData> mob : mobs.unwrap()) weight += mob.weight();
        if (weight <= 0) return;
        int roll = random.nextInt(weight);
        EntityType<?> type = null;
        for (Weighted<MobSpawnSettings.SpawnerData> mob : mobs.unwrap()) {
            if ((roll -= mob.weight()) < 0) { type = mob.value().type(); break; }
        }
        int monsters = 0;
        for (Entity entity : level.getAllEntities()) if (entity.getType().getCategory() == MobCategory.MONSTER) monsters++;
        if (monsters >= MONSTER_CAP || !SpawnPlacements.isSpawnPositionOk(type, level, pos)
                || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, random)) return;
        if (!(type.create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return;
        mob.snapTo(x + 0.5, pos.getY(), z + 0.5, random.nextFloat() * 360.0F, 0.0F);
        if (!mob.checkSpawnObstruction(level)) return;
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
        level.addFreshEntity(mob);
    }

    /**
     * The creatures a chunk spawns as it generates: while a draw of the random falls under the biome's creature probability, a
     * group of one creature of the biome's weighted list (its group size drawn) spawns around a column of the chunk, each member on
     * the top block of a column near the last one (four tries), where it stands on a solid block with room above and no fluid, passes
     * its spawn rules and its spawn obstruction; it is made for a CHUNK_GENERATION spawn, finalized, and added to the level (Fabric's
     * ALLOW_LOAD asked first).
     */
    public static void spawnMobsForChunkGeneration(ServerLevelAccessor level, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome, ChunkPos chunkPos, RandomSource random) {
        MobSpawnSettings settings = biome.value().getMobSettings();
        WeightedList<MobSpawnSettings.SpawnerData> mobs = settings.getMobs(MobCategory.CREATURE);
        int total = 0;
        for (Weighted<MobSpawnSettings.SpawnerData> mob : mobs.unwrap()) total += mob.weight();
        if (total <= 0) return;
        int minX = chunkPos.getMinBlockX(), minZ = chunkPos.getMinBlockZ();
        while (random.nextFloat() < settings.getCreatureProbability()) {
            int roll = random.nextInt(total);
            MobSpawnSettings.SpawnerData data = null;
            for (Weighted<MobSpawnSettings.SpawnerData> mob : mobs.unwrap()) {
                if ((roll -= mob.weight()) < 0) { data = mob.value(); break; }
            }
            EntityType<?> type = data.type();
            int count = data.size().sample(random);
            int x = minX + random.nextInt(16), z = minZ + random.nextInt(16);
            net.minecraft.world.entity.SpawnGroupData group = null;
            for (int member = 0; member < count; member++) {
                for (int tries = 0; tries < 4; tries++) {
                    BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                    x = Math.clamp(x + random.nextInt(5) - random.nextInt(5), minX, minX + 15);
                    z = Math.clamp(z + random.nextInt(5) - random.nextInt(5), minZ, minZ + 15);
                    if (!level.getBlockState(pos.below()).isSolid() || level.getBlockState(pos).isSolid() || level.getBlockState(pos.above()).isSolid()
                            || !level.getFluidState(pos).isEmpty() || !SpawnPlacements.isSpawnPositionOk(type, level, pos)
                            || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.CHUNK_GENERATION, pos, random)) continue;
                    if (!(type.create(level.getLevel(), EntitySpawnReason.CHUNK_GENERATION) instanceof Mob mob)) break;
                    mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
                    if (!mob.checkSpawnObstruction(level)) continue;
                    group = mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.CHUNK_GENERATION, group);
                    level.addFreshEntity(mob);
                    break;
                }
            }
        }
    }
}
