// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: a shulker attached to a face.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Shulker extends Monster {
    private Direction attachFace = Direction.DOWN;
    private int peekAmount;

    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    public Direction getAttachFace() {
        return attachFace;
    }

    protected boolean teleportSomewhere() {
        BlockPos target = blockPosition().offset(getRandom().nextInt(17) - 8, getRandom().nextInt(17) - 8, getRandom().nextInt(17) - 8);
        // Needs only an air block, unlike Minecraft, which also needs a face to attach to.
        if (!level().getBlockState(target).isAir()) return false;
        teleportTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
        return true;
    }

    private void setRawPeekAmount(int amount) {
        this.peekAmount = amount;
    }
}
