// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.AbstractCubeMob: a cube mob with its size.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * A hostile mob with a size kept at 1 or more, moved by its own move control, that hurts a target
 * only while alive and on the server.
 */
public abstract class AbstractCubeMob extends Mob implements Enemy {
    private int size = 1;

    protected AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) {
        super(type, level);
        this.moveControl = new CubeMobMoveControl(this);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, size);
        if (resetHealth) setHealth(getMaxHealth());
    }

    protected void dealDamage(LivingEntity target) {
        if (isAlive() && level() instanceof ServerLevel server) doHurtTarget(server, target);
    }

    static class CubeMobMoveControl extends MoveControl<AbstractCubeMob> {
        CubeMobMoveControl(AbstractCubeMob mob) {
            super(mob);
        }

        @Override
        public void tick() {
            super.tick();
        }
    }
}
