// Stand-in for Minecraft's net.minecraft.world.entity.monster.creaking.Creaking: a creaking.
package net.minecraft.world.entity.monster.creaking;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Creaking extends Monster {
    private boolean active;
    private boolean tearingDown;
    private boolean canMove = true;

    public Creaking(EntityType<? extends Creaking> type, Level level) {
        super(type, level);
    }

    /**
     * In this stub a creaking is never active, unlike Minecraft's.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Never true in this stub.
     */
    public boolean isTearingDown() {
        return tearingDown;
    }

    /**
     * Always true in this stub, while Minecraft's creaking freezes when watched.
     */
    public boolean canMove() {
        return canMove;
    }
}
