// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raider: a mob that can join a raid, in a wave; one that may join raids joins a raid it comes near, a raider of a raid makes for its centre, and its save keeps its raid.
package net.minecraft.world.entity.raid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Raider extends Monster {
    private Raid raid;
    private boolean patrolLeader;
    private int wave;
    private boolean canJoinRaid;

    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public Raid getCurrentRaid() {
        return raid;
    }

    public void setCurrentRaid(Raid value) {
        this.raid = value;
    }

    public boolean hasActiveRaid() {
        return raid != null && raid.isActive();
    }

    public boolean isPatrolLeader() {
        return patrolLeader;
    }

    public int getWave() {
        return wave;
    }

    public void setWave(int wave) {
        this.wave = wave;
    }

    public boolean canJoinRaid() {
        return canJoinRaid;
    }

    public void setCanJoinRaid(boolean canJoinRaid) {
        this.canJoinRaid = canJoinRaid;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        goalSelector.addGoal(3, new PathfindToRaidGoal());
    }

    /** A raid's buffs for its wave; the raider kinds give theirs. */
    public void applyRaidBuffs(ServerLevel level, int wave, boolean unused) {
    }

    /** A raider may join raids, unless it is a witch born in the wild. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData spawnData) {
        setCanJoinRaid(getType() != EntityTypes.WITCH || reason != EntitySpawnReason.NATURAL);
        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    /** Every 20 ticks a raider that may join raids and has none joins the raid it is in, for that raid's current wave. */
    @Override
    public void aiStep() {
        if (level() instanceof ServerLevel server && isAlive() && canJoinRaid && raid == null && server.getGameTime() % 20L == 0L) {
            Raid nearby = server.getRaidAt(blockPosition());
            if (nearby != null && Raids.canJoinRaid(this)) nearby.joinRaid(server, nearby.getGroupsSpawned(), this, null, true);
        }
        super.aiStep();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Wave", wave);
        output.putBoolean("CanJoinRaid", canJoinRaid);
        if (raid != null && level() instanceof ServerLevel server) {
            int id = server.getRaids().getId(raid);
            if (id >= 0) output.putInt("RaidId", id);
        }
    }

    /** Its wave, whether it may join raids, and the raid it was in, which it takes its place in again. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        wave = input.getIntOr("Wave", 0);
        canJoinRaid = input.getBooleanOr("CanJoinRaid", false);
        if (level() instanceof ServerLevel server) input.getInt("RaidId").ifPresent(id -> {
            raid = server.getRaids().get(id);
            if (raid != null) raid.addWaveMob(wave, this);
        });
    }

    /** A raider of an active raid, riding nothing and with no target, makes for its raid's centre, the village. */
    class PathfindToRaidGoal extends Goal {
        @Override
        public boolean canUse() {
            return hasActiveRaid() && getTarget() == null && !isPassenger();
        }

        @Override
        public void tick() {
            if (getNavigation().isDone()) getNavigation().moveTo(raid.getCenter().getX() + 0.5, raid.getCenter().getY(), raid.getCenter().getZ() + 0.5, 1.0);
        }
    }

    public class HoldGroundAttackGoal extends Goal {
        private final float hostileRadiusSqr;

        public HoldGroundAttackGoal(AbstractIllager mob, float radius) {
            this.hostileRadiusSqr = radius * radius;
        }

        @Override
        public boolean canUse() {
            return hasActiveRaid() && getTarget() != null && distanceToSqr(getTarget()) <= hostileRadiusSqr;
        }
    }
}
