/*
 * Makes daylight detectors cost one unit of supply per signal update while enforcement is active.
 * An unpowered detector drops to zero output and skips vanilla's recalculation.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DaylightDetectorBlock.class)
abstract class ElectricDaylightMixin {
    @Inject(method = "updateSignalStrength", at = @At("HEAD"), cancellable = true)
    private static void forest$paidDetector(BlockState state, Level world, BlockPos pos, CallbackInfo callback) {
        // Client levels and unenforced levels keep vanilla behaviour.
        if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) return;
        // A fixed cost of 1 is asked for each update; when supplied, vanilla computes the
        // light-based power as usual.
        if (ElectricService.supplied(level, pos, 1)) return;
        // The block is rewritten only when power is not already 0, so a starved detector does not
        // trigger repeated neighbour updates every time it is checked.
        if (state.getValue(DaylightDetectorBlock.POWER) != 0)
            level.setBlock(pos, state.setValue(DaylightDetectorBlock.POWER, 0), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        callback.cancel();
    }
}
