// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.AbstractCubeMob: a cube mob with its size.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public abstract class AbstractCubeMob extends Mob implements Enemy {
    private int size = 1;

    protected AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) {
        super(type, level);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, size);
        if (resetHealth) setHealth(getMaxHealth());
    }
}
