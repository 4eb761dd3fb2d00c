// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning (monsters at night, in the chunks near players).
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
}
