// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: the ends and rules of a ray through the blocks.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Block block() {
        return block;
    }

    public Fluid fluid() {
        return fluid;
    }

    public CollisionContext collisionContext() {
        return collisionContext;
    }

    boolean hits(BlockState state, FluidState fluidState) {
        if (!state.isAir() && (block != Block.COLLIDER || state.blocksMotion())) return true;
        if (fluidState == null || fluidState.isEmpty()) return false;
        // WATER matches only the still-water type in this stub; Minecraft's WATER mode accepts any
        // fluid in the water tag, flowing water included.
        return fluid == Fluid.ANY || fluid == Fluid.SOURCE_ONLY && fluidState.isSource()
                || fluid == Fluid.WATER && fluidState.getType() == net.minecraft.world.level.material.Fluids.WATER;
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
