// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: a shulker attached to a face.
package net.minecraft.world.entity.monster;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Shulker extends Monster {
    private Direction attachFace = Direction.DOWN;

    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    public Direction getAttachFace() {
        return attachFace;
    }
}
