/*
 * Changes how mob heads sense power and adds a server tick for animated heads. The neighbor-signal
 * reads made during placement and neighbor updates are replaced by
 * ElectricSecondaryConsumers.headSignal. On server levels, getTicker for animated heads is wrapped
 * so that ElectricSecondaryConsumers.headTick runs after any vanilla ticker.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.electric.ElectricSecondaryConsumers;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractSkullBlock.class)
abstract class ElectricSkullMixin {
    /**
     * Both placement and neighbor updates read hasNeighborSignal. The vanilla answer and the block
     * itself are handed to headSignal, whose boolean is used in place of it.
     */
    @WrapOperation(method = {"getStateForPlacement", "neighborChanged"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;hasNeighborSignal(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean forest$headSupply(Level level, BlockPos pos, Operation<Boolean> original) {
        return ElectricSecondaryConsumers.headSignal(level, pos, original.call(level, pos), (AbstractSkullBlock) (Object) this);
    }

    @WrapMethod(method = "getTicker")
    private <T extends BlockEntity> BlockEntityTicker<T> forest$headTicker(Level world, BlockState state,
            BlockEntityType<T> type, Operation<BlockEntityTicker<T>> original) {
        BlockEntityTicker<T> ticker = original.call(world, state, type);
        // Client levels and heads that animatedHead rejects get the vanilla ticker unchanged,
        // which can be null.
        if (!(world instanceof ServerLevel) || !ElectricSecondaryConsumers.animatedHead(state.getBlock())) {
            return ticker;
        }
        // Animated heads on a server always get a ticker, even when vanilla returned none, so
        // headTick runs every tick.
        return (level, pos, current, entity) -> {
            // The vanilla ticker, when there is one, runs before headTick.
            if (ticker != null) {
                ticker.tick(level, pos, current, entity);
            }
            // headTick runs only when this tick is on a server level and the entity is a
            // SkullBlockEntity.
            if (level instanceof ServerLevel server && entity instanceof SkullBlockEntity) {
                ElectricSecondaryConsumers.headTick(server, pos, current);
            }
        };
    }
}
