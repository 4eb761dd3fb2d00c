// Stand-in for Minecraft's net.minecraft.world.entity.ambient.Bat: a bat that rests upside down.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Bat extends Mob {
    private boolean resting;

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    public boolean isResting() {
        return resting;
    }

    public void setResting(boolean value) {
        this.resting = value;
    }
}
