// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.WalkTarget: a place a brain wants to walk to, with speed and distance.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final BlockPos target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(BlockPos target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    public WalkTarget(Vec3 target, float speedModifier, int closeEnoughDist) {
        this(BlockPos.containing(target.x, target.y, target.z), speedModifier, closeEnoughDist);
    }

    public BlockPos getTarget() {
        return target;
    }
}
