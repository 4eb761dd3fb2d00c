// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: a goal kept with its settings; the stand-in does not run it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    protected final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
