// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raider: a mob that can join a raid.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public abstract class Raider extends Monster {
    private Raid raid;
    private boolean patrolLeader;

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

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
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
