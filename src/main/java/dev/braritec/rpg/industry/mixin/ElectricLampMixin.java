/*
 * Takes over redstone lamp lighting when enforcement is on. Lamps are placed unlit. Both neighbour
 * changes and scheduled ticks go to ElectricGates.lamp, so vanilla never decides whether the lamp
 * is lit.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricGates;
import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RedstoneLampBlock.class)
abstract class ElectricLampMixin {
    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void forest$darkPlacement(BlockPlaceContext context,
            CallbackInfoReturnable<BlockState> callback) {
        // A null placement state means vanilla refused placement, so it is left as is.
        if (!(context.getLevel() instanceof ServerLevel level) || !ElectricService.enforced(level)
                || callback.getReturnValue() == null) return;
        // The lamp starts unlit whatever the placement context's power, and light comes only from
        // ElectricGates later.
        callback.setReturnValue(callback.getReturnValue().setValue(RedstoneLampBlock.LIT, false));
    }

    @Inject(method = "neighborChanged", at = @At("HEAD"), cancellable = true)
    private void forest$lampSignal(BlockState state, Level world, BlockPos pos, Block source,
            Orientation orientation, boolean moved, CallbackInfo callback) {
        // Every neighbour change on an enforced level is passed to ElectricGates.lamp, and
        // vanilla's powered check and tick scheduling are skipped.
        if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) return;
        ElectricGates.lamp(level, pos, state);
        callback.cancel();
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void forest$lampTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            CallbackInfo callback) {
        // Scheduled ticks are handled the same way, so a tick left from before enforcement cannot
        // switch the lamp through vanilla.
        if (!ElectricService.enforced(level)) return;
        ElectricGates.lamp(level, pos, state);
        callback.cancel();
    }
}
