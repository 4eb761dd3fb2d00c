// Stand-in for Minecraft's net.minecraft.world.item.context.DirectionalPlaceContext: a placement facing a given direction, with no player.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class DirectionalPlaceContext extends BlockPlaceContext {
    private final Direction direction;

    public DirectionalPlaceContext(Level level, BlockPos pos, Direction direction, ItemStack stack, Direction face) {
        super(level, null, InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atBottomCenterOf(pos), face, pos, false));
        this.direction = direction;
    }

    @Override
    public BlockPos getClickedPos() {
        return getHitResult().getBlockPos();
    }

    @Override
    public boolean canPlace() {
        // This stub calls the context-free canBeReplaced(), whereas Minecraft passes this context
        // so the block can judge by the item being placed.
        return getLevel().getBlockState(getHitResult().getBlockPos()).canBeReplaced();
    }

    @Override
    public boolean replacingClickedOnBlock() {
        return canPlace();
    }


    @Override
    public Direction getHorizontalDirection() {
        return direction.getAxis() == Direction.Axis.Y ? Direction.NORTH : direction;
    }
}
