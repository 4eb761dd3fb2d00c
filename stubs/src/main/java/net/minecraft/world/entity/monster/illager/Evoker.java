// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Evoker: an evoker.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.level.Level;

public class Evoker extends AbstractIllager {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }

    class EvokerSummonSpellGoal extends Goal {
        @Override
        public boolean canUse() {
            return getTarget() != null;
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
