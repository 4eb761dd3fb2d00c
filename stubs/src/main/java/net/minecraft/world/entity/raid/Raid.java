// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: a raid around a village centre with its state and raiders.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class Raid {
    private final BlockPos center;
    private final Set<Raider> raiders = new LinkedHashSet<>();
    private Status status = Status.ONGOING;
    private int groupsSpawned;
    private int raidOmenLevel;

    public Raid(BlockPos center) {
        this.center = center;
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

    private void spawnGroup(ServerLevel level, BlockPos pos) {
        groupsSpawned++;
    }

    public void tick(ServerLevel level) {
        raiders.removeIf(raider -> !raider.isAlive());
        if (isActive() && groupsSpawned > 0 && raiders.isEmpty()) status = Status.VICTORY;
    }

    enum Status {
        ONGOING, VICTORY, LOSS, STOPPED
    }
}
