// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: a raid around a village centre with its state and raiders.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;

public class Raid {
    private final BlockPos center;
    private final Set<Raider> raiders = new LinkedHashSet<>();
    private final Set<UUID> heroesOfTheVillage = new HashSet<>();
    private final int numGroups;
    private Status status = Status.ONGOING;
    private int groupsSpawned;
    private int raidOmenLevel;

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

    public void stop() {
        status = Status.STOPPED;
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

    public void tick(ServerLevel level) {
        if (isActive() && !level.isVillage(center)) stop();
        raiders.removeIf(raider -> !raider.isAlive());
        if (isActive() && groupsSpawned > 0 && raiders.isEmpty()) status = Status.VICTORY;
    }

    enum Status {
        ONGOING, VICTORY, LOSS, STOPPED
    }
}
