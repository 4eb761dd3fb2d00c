// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: a raid around a village centre with its state, raiders, omen level and boss bar; it spawns its waves of raiders at the village's edge.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.levelgen.Heightmap;

public class Raid {
    private final BlockPos center;
    private final Set<Raider> raiders = new LinkedHashSet<>();
    private final Set<UUID> heroesOfTheVillage = new HashSet<>();
    private final int numGroups;
    private Status status = Status.ONGOING;
    private int groupsSpawned;
    private int raidOmenLevel;
    /** Ticks before the next wave once no raider is left: 300 before the first wave and between waves. */
    private int raidCooldownTicks = 300;
    private final ServerBossEvent raidEvent = new ServerBossEvent(Component.translatable("event.minecraft.raid"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    public Raid(BlockPos center) {
        this(center, Difficulty.NORMAL);
    }

    public Raid(BlockPos center, Difficulty difficulty) {
        this.center = center;
        this.numGroups = numGroups(difficulty);
    }

    public BlockPos getCenter() {
        return center;
    }

    public boolean isActive() {
        return status == Status.ONGOING;
    }

    public boolean isVictory() {
        return status == Status.VICTORY;
    }

    public boolean isStopped() {
        return status == Status.STOPPED;
    }

    public void stop() {
        status = Status.STOPPED;
        raidEvent.removeAllPlayers();
    }

    /** The player's Raid Omen adds its level (amplifier + 1) to the raid's, up to the highest. */
    public void absorbRaidOmen(ServerPlayer player) {
        MobEffectInstance omen = player.getEffect(MobEffects.RAID_OMEN);
        if (omen != null) raidOmenLevel = Math.min(getMaxRaidOmenLevel(), raidOmenLevel + omen.getAmplifier() + 1);
    }

    public int getRaidOmenLevel() {
        return raidOmenLevel;
    }

    public int getMaxRaidOmenLevel() {
        return 5;
    }

    public int getGroupsSpawned() {
        return groupsSpawned;
    }

    public Set<Raider> getAllRaiders() {
        return raiders;
    }

    public void joinRaid(ServerLevel level, Raider raider) {
        raiders.add(raider);
        raider.setCurrentRaid(this);
    }

    /** The raider joins the wave; one spawned for it (not recruited) is placed there, made ready for the raid (EVENT) with the wave's buffs and added to the level. */
    public void joinRaid(ServerLevel level, int wave, Raider raider, BlockPos pos, boolean recruited) {
        joinRaid(level, raider);
        raider.setWave(wave);
        raider.setCanJoinRaid(true);
        if (!recruited && pos != null) {
            raider.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            raider.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.EVENT, null);
            raider.applyRaidBuffs(level, wave, false);
            raider.setOnGround(true);
            level.addFreshEntityWithPassengers(raider);
        }
    }

    /** A raider read from its save takes its place in the raid again. */
    void addWaveMob(int wave, Raider raider) {
        raiders.add(raider);
    }

    /** The raiders of the game's waves, by wave (index 0 unused; the last entry serves the later waves), in the order a wave spawns them. */
    enum RaiderType {
        VINDICATOR(EntityTypes.VINDICATOR, new int[] {0, 0, 2, 0, 1, 4, 2, 5}),
        EVOKER(EntityTypes.EVOKER, new int[] {0, 0, 0, 0, 0, 1, 1, 2}),
        PILLAGER(EntityTypes.PILLAGER, new int[] {0, 4, 3, 3, 4, 4, 4, 2}),
        WITCH(EntityTypes.WITCH, new int[] {0, 0, 0, 0, 3, 0, 0, 1}),
        RAVAGER(EntityTypes.RAVAGER, new int[] {0, 0, 0, 1, 0, 1, 0, 2});

        final EntityType<? extends Raider> entityType;
        final int[] spawnsPerWaveBeforeBonus;

        RaiderType(EntityType<? extends Raider> entityType, int[] spawnsPerWaveBeforeBonus) {
            this.entityType = entityType;
            this.spawnsPerWaveBeforeBonus = spawnsPerWaveBeforeBonus;
        }
    }

    /** Waves on easy, normal and hard. */
    private static int numGroups(Difficulty difficulty) {
        return switch (difficulty) {
            case EASY -> 3;
            case NORMAL -> 5;
            case HARD -> 7;
            default -> 0;
        };
    }

    /** A Raid Omen above level 1 brings a bonus wave after the others. */
    private boolean hasBonusWave() {
        return raidOmenLevel > 1;
    }

    private boolean hasMoreWaves() {
        return groupsSpawned < numGroups + (hasBonusWave() ? 1 : 0);
    }

    /**
     * A wave: each kind of raider in its number for the wave (the bonus wave takes the last wave's), and now and then a few
     * more by difficulty, all at the spawn position; a ravager of the fifth wave carries a pillager, one of the seventh and
     * later an evoker or a vindicator. Then the wave counts.
     */
    private void spawnGroup(ServerLevel level, BlockPos pos) {
        int wave = groupsSpawned + 1;
        boolean bonus = groupsSpawned >= numGroups;
        Difficulty difficulty = level.getCurrentDifficultyAt(pos).getDifficulty();
        for (RaiderType type : RaiderType.values()) {
            int[] perWave = type.spawnsPerWaveBeforeBonus;
            int count = perWave[Math.min(bonus ? numGroups : wave, perWave.length - 1)] + bonusSpawns(type, level.getRandom(), wave, difficulty, bonus);
            int riders = 0;
            for (int i = 0; i < count; i++) {
                Raider raider = type.entityType.create(level, EntitySpawnReason.EVENT);
                if (raider == null) break;
                joinRaid(level, wave, raider, pos, false);
                if (type == RaiderType.RAVAGER) {
                    Raider rider = null;
                    if (wave == numGroups(Difficulty.NORMAL)) rider = EntityTypes.PILLAGER.create(level, EntitySpawnReason.EVENT);
                    else if (wave >= numGroups(Difficulty.HARD)) rider = (riders == 0 ? EntityTypes.EVOKER : EntityTypes.VINDICATOR).create(level, EntitySpawnReason.EVENT);
                    riders++;
                    if (rider != null) {
                        joinRaid(level, wave, rider, pos, false);
                        rider.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
                        rider.startRiding(raider);
                    }
                }
            }
        }
        groupsSpawned++;
    }

    /** The few more raiders a wave may bring: pillagers and vindicators by difficulty, a witch from the third wave out of easy (not the fourth), a ravager in a bonus wave out of easy. */
    private static int bonusSpawns(RaiderType type, RandomSource random, int wave, Difficulty difficulty, boolean bonusWave) {
        boolean easy = difficulty == Difficulty.EASY;
        int most = switch (type) {
            case VINDICATOR, PILLAGER -> easy ? random.nextInt(2) : difficulty == Difficulty.NORMAL ? 1 : 2;
            case WITCH -> easy || wave <= 2 || wave == 4 ? 0 : 1;
            case RAVAGER -> !easy && bonusWave ? 1 : 0;
            default -> 0;
        };
        return most > 0 ? random.nextInt(most + 1) : 0;
    }

    /** Where a wave comes in: on the ground about 32 blocks from the centre, in a random direction, outside the village where one such place is found; null where none is loaded. */
    private BlockPos findRandomSpawnPos(ServerLevel level) {
        RandomSource random = level.getRandom();
        BlockPos inVillage = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            int x = center.getX() + Mth.floor(Mth.cos(angle) * 32.0F) + random.nextInt(5);
            int z = center.getZ() + Mth.floor(Mth.sin(angle) * 32.0F) + random.nextInt(5);
            if (!level.hasChunkAt(x, z)) continue;
            BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
            if (!level.getBlockState(pos.below()).isSolid()) continue;
            if (!level.isVillage(pos)) return pos;
            if (inVillage == null) inVillage = pos;
        }
        return inVillage;
    }

    /**
     * A raid whose centre is no longer a village stops; one whose waves have all come and gone is won. The living players
     * within 96 blocks of the centre see its bar. With no raider left and a wave to come, the next wave spawns at the
     * village's edge 300 ticks later.
     */
    public void tick(ServerLevel level) {
        if (isActive() && !level.isVillage(center)) stop();
        raiders.removeIf(raider -> !raider.isAlive());
        if (isActive() && !hasMoreWaves() && raiders.isEmpty()) status = Status.VICTORY;
        if (!isActive()) return;
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && player.blockPosition().closerThan(center, 96.0)) raidEvent.addPlayer(player);
            else raidEvent.removePlayer(player);
        }
        if (!raiders.isEmpty() || !hasMoreWaves()) return;
        if (raidCooldownTicks > 0) {
            raidCooldownTicks--;
            return;
        }
        BlockPos pos = findRandomSpawnPos(level);
        if (pos == null) return;
        spawnGroup(level, pos);
        raidCooldownTicks = 300;
    }

    enum Status {
        ONGOING, VICTORY, LOSS, STOPPED
    }
}
