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

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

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

    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, java.util.function.BiFunction<C, BlockPos, T> visitor, java.util.function.Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(context);
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 4.0));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.lerp(to, i / (double) steps));
            if (pos.equals(last)) continue;
            last = pos;
            T result = visitor.apply(context, pos);
            if (result != null) return result;
        }
        return onMiss.apply(context);
    }

    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length * 4.0));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.lerp(to, i / (double) steps);
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            if (context.hits(state, getFluidState(pos))) {
                return new BlockHitResult(at, net.minecraft.core.Direction.getNearest(from.x - at.x, from.y - at.y, from.z - at.z), pos, false);
            }
        }
        return BlockHitResult.miss(to, net.minecraft.core.Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to));
    }
}
