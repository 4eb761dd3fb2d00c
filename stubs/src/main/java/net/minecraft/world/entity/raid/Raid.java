// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: a raid around a village centre with its state, raiders, omen level and boss bar.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class Raid {
    private final BlockPos center;
    private final Set<Raider> raiders = new LinkedHashSet<>();
    private final Set<UUID> heroesOfTheVillage = new HashSet<>();
    private final int numGroups;
    private Status status = Status.ONGOING;
    private int groupsSpawned;
    private int raidOmenLevel;
    private final ServerBossEvent raidEvent = new ServerBossEvent(Component.translatable("event.minecraft.raid"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    public Raid(BlockPos center) {
        this(center, Difficulty.NORMAL);
    }

    public Raid(BlockPos center, Difficulty difficulty) {
        this.center = center;
        this.numGroups = switch (difficulty) {
            case EASY -> 3;
            case NORMAL -> 5;
            case HARD -> 7;
            default -> 0;
        };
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

    public void joinRaid(ServerLevel level, Raider raider) {
        raiders.add(raider);
        raider.setCurrentRaid(this);
    }

    public void joinRaid(ServerLevel level, int wave, Raider raider, BlockPos pos, boolean recruited) {
        joinRaid(level, raider);
        if (!recruited) {
            raider.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            level.addFreshEntityWithPassengers(raider);
        }
    }

    private void spawnGroup(ServerLevel level, BlockPos pos) {
        groupsSpawned++;
    }

    /** A raid whose centre is no longer a village stops; the living players within 96 blocks of the centre see its bar. */
    public void tick(ServerLevel level) {
        if (isActive() && !level.isVillage(center)) stop();
        raiders.removeIf(raider -> !raider.isAlive());
        if (isActive() && groupsSpawned > 0 && raiders.isEmpty()) status = Status.VICTORY;
        if (!isActive()) return;
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && player.blockPosition().closerThan(center, 96.0)) raidEvent.addPlayer(player);
            else raidEvent.removePlayer(player);
        }
    }

    enum Status {
        ONGOING, VICTORY, LOSS, STOPPED
    }
}
