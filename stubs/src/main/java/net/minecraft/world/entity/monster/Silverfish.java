// Stand-in for Minecraft's net.minecraft.world.entity.monster.Silverfish: a silverfish.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

public class Silverfish extends Monster {
    public Silverfish(EntityType<? extends Silverfish> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Being hurt wakes no nearby silverfish here, unlike Minecraft, which calls them out of
        // infested blocks.
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
    }

    @Override
    public void tick() {
        super.tick();
    }

    static class SilverfishMergeWithStoneGoal extends Goal {
        private final Silverfish silverfish;

        SilverfishMergeWithStoneGoal(Silverfish silverfish) {
            this.silverfish = silverfish;
        }

        @Override
        public boolean canUse() {
            return silverfish.getTarget() == null;
        }
    }
}
