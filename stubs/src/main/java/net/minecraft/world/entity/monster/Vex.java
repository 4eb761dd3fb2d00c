// Stand-in for Minecraft's net.minecraft.world.entity.monster.Vex: a vex with its owner and limited life.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private Mob owner;
    private boolean charging;
    private int limitedLifeTicks = -1;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    /** A vex flies: gravity doesn't pull it. */
    @Override
    protected double getGravity() {
        return 0.0;
    }

    public Mob getOwner() {
        return owner;
    }

    public void setOwner(Mob value) {
        this.owner = value;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setIsCharging(boolean value) {
        this.charging = value;
    }

    public void setLimitedLife(int ticks) {
        this.limitedLifeTicks = ticks;
    }
}
