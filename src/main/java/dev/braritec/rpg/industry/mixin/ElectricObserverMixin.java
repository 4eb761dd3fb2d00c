/*
 * Charges a cost of 1 through ElectricService.action each time an observer starts a pulse in an
 * enforced level.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ObserverBlock.class)
abstract class ElectricObserverMixin {
    @WrapMethod(method = "tick")
    private void forest$paidObserverPulse(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            Operation<Void> original) {
        // A tick on a powered observer is the vanilla turn-off half of the pulse, so it runs
        // unpaid.
        if (!ElectricService.enforced(level) || state.getValue(ObserverBlock.POWERED)) {
            original.call(state, level, pos, random);
            return;
        }
        // Success means the observer ended up powered. The result is ignored, so nothing changes
        // the state afterwards.
        ElectricService.action(level, pos, 1, () -> {
            original.call(state, level, pos, random);
            return level.getBlockState(pos).getValue(ObserverBlock.POWERED);
        });
    }
}
