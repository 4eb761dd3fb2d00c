// Stand-in for Minecraft's net.minecraft.world.level.block.DragonEggBlock: the dragon egg.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class DragonEggBlock extends FallingBlock {
    public DragonEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        teleport(state, level, pos);
        return InteractionResult.SUCCESS;
    }

    /** The egg moves to a random empty spot within 15 blocks across and 7 up or down. */
    private void teleport(BlockState state, Level level, BlockPos pos) {
        net.minecraft.util.RandomSource random = level.getRandom();
        for (int i = 0; i < 1000; i++) {
            BlockPos to = pos.offset(random.nextInt(16) - random.nextInt(16), random.nextInt(8) - random.nextInt(8), random.nextInt(16) - random.nextInt(16));
            if (!level.getBlockState(to).isAir() || to.getY() < level.getMinY() || to.getY() > level.getMaxY()) continue;
            // On the client this stub simply stops, unlike Minecraft, which draws portal particles
            // along the egg's path.
            if (!level.isClientSide()) {
                level.setBlock(to, state, Block.UPDATE_CLIENTS);
                level.removeBlock(pos, false);
            }
            return;
        }
    }
}
