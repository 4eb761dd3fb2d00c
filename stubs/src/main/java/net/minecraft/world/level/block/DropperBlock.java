// Stand-in for Minecraft's net.minecraft.world.level.block.DropperBlock: the dropper.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class DropperBlock extends DispenserBlock {
    public DropperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityTypes.DROPPER.create(pos, state);
    }

    @Override
    protected void dispenseFrom(ServerLevel level, BlockState state, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof DispenserBlockEntity dropper)) return;
        // Takes the first filled slot and drops one item ahead; Minecraft picks a random slot and
        // fills a facing container first.
        for (int slot = 0; slot < dropper.getContainerSize(); slot++) {
            ItemStack stack = dropper.getItem(slot);
            if (stack.isEmpty()) continue;
            popResource(level, pos.relative(state.getValue(FACING)), stack.split(1));
            dropper.setChanged();
            return;
        }
    }
}
