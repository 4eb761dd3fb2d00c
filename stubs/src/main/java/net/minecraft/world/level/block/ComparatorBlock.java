// Stand-in for Minecraft's net.minecraft.world.level.block.ComparatorBlock: the comparator.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ComparatorBlock extends DiodeBlock {
    public ComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected int getInputSignal(Level level, BlockPos pos, BlockState state) {
        int signal = super.getInputSignal(level, pos, state);
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing);
        BlockState source = level.getBlockState(behind);
        if (source.hasAnalogOutputSignal()) return source.getAnalogOutputSignal(level, behind, facing.getOpposite());
        // Vanilla looks through a solid block behind to the block or item frame one further back;
        // this stub only checks a frame directly behind.
        ItemFrame frame = getItemFrame(level, facing, behind);
        return frame == null ? signal : Math.max(signal, frame.getAnalogOutput());
    }

    private ItemFrame getItemFrame(Level level, Direction facing, BlockPos pos) {
        List<ItemFrame> frames = level.getEntitiesOfClass(ItemFrame.class, new AABB(pos), frame -> frame.getDirection() == facing);
        return frames.size() == 1 ? frames.get(0) : null;
    }
}
