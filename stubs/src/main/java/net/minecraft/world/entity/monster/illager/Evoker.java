// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Evoker: an evoker, which casts its vex summon at its target.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Evoker extends AbstractIllager {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }

    /** The evoker summons vexes against the nearest player it sees. */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new EvokerSummonSpellGoal());
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** With a target and fewer than 8 vexes around, the evoker casts (20 ticks of warmup), then waits 340 ticks before the next cast. */
    class EvokerSummonSpellGoal extends Goal {
        private int warmup;
        private int nextAttackTickCount;

        @Override
        public boolean canUse() {
            return getTarget() != null && tickCount >= nextAttackTickCount
                    && level().getEntitiesOfClass(Vex.class, getBoundingBox().inflate(16.0), Vex::isAlive).size() < 8;
        }

        @Override
        public boolean canContinueToUse() {
            return getTarget() != null && warmup > 0;
        }

        @Override
        public void start() {
            warmup = 20;
            nextAttackTickCount = tickCount + 340;
        }

        @Override
        public void tick() {
            if (--warmup == 0) performSpellCasting();
        }

        protected void performSpellCasting() {
            if (!(level() instanceof ServerLevel server)) return;
            for (int i = 0; i < 3; i++) {
                Vex vex = new Vex(EntityTypes.VEX, server);
                vex.setPos(getX(), getY() + 1.0, getZ());
                vex.setOwner(Evoker.this);
                server.addFreshEntityWithPassengers(vex);
            }
        }
    }
}
