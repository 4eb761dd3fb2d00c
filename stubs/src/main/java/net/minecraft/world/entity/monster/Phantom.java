// Stand-in for Minecraft's net.minecraft.world.entity.monster.Phantom: a phantom.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Phantom extends Mob implements Enemy {
    /**
     * Nothing here moves this point off zero, while Minecraft's phantom aims its circling and
     * swoops at it.
     */
    private Vec3 moveTargetPoint = Vec3.ZERO;

    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }
}
