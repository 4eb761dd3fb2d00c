// Stand-in for Minecraft's net.minecraft.world.level.block.BrewingStandBlock: the brewing stand; using it opens its menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlock extends BaseEntityBlock {
    public BrewingStandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        // Unlike vanilla, this stub opens the menu without awarding the player a brewing-stand
        // interaction statistic.
        if (!level.isClientSide() && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BrewingStandBlockEntity stand) serverPlayer.openMenu(stand);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityTypes.BREWING_STAND.create(pos, state);
    }

    /** On the server, the stand brews each tick. */
    @Override
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(Level level, BlockState state,
            net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return level.isClientSide() ? null : (tickLevel, pos, tickState, entity) -> {
            if (entity instanceof net.minecraft.world.level.block.entity.BrewingStandBlockEntity stand)
                net.minecraft.world.level.block.entity.BrewingStandBlockEntity.serverTick((net.minecraft.server.level.ServerLevel) tickLevel, pos, tickState, stand);
        };
    }
}
