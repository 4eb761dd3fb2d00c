// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: reads block states, fluids and block entities.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * A getter that does not override this reports no block entity anywhere; in Minecraft the
     * method is abstract.
     */
    default BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = getBlockEntity(pos);
        return entity != null && entity.getType() == type ? Optional.of((T) entity) : Optional.empty();
    }

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /** Visits the blocks a segment passes through, in order from its start, until the visitor answers. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, java.util.function.BiFunction<C, BlockPos, T> visitor, java.util.function.Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(context);
        double[] start = {from.x, from.y, from.z}, delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], each = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(start[i]);
            step[i] = delta[i] > 0 ? 1 : delta[i] < 0 ? -1 : 0;
            each[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(delta[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? cell[i] + 1 - start[i] : start[i] - cell[i]) * each[i];
        }
        while (true) {
            T result = visitor.apply(context, new BlockPos(cell[0], cell[1], cell[2]));
            if (result != null) return result;
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1.0) return onMiss.apply(context);
            cell[axis] += step[axis];
            next[axis] += each[axis];
        }
    }

    /** The first block (its shape for the context) or fluid the segment hits, with the face it enters and the point on it; a miss at the end. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        return traverseBlocks(from, to, context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            if (!ctx.hits(state, fluid)) return null;
            VoxelShape shape = ctx.block() == ClipContext.Block.COLLIDER
                    ? state.getCollisionShape(this, pos, ctx.collisionContext()) : state.getShape(this, pos, ctx.collisionContext());
            // When the fluid counts, this stub clips against a whole cube in place of both shapes.
            // Minecraft clips the block and fluid shapes separately and keeps the nearer hit.
            if (shape.isEmpty() || ctx.hits(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), fluid)) shape = Shapes.block();
            return shape.clip(from, to, pos);
        }, ctx -> BlockHitResult.miss(to, net.minecraft.core.Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to)));
    }
}
