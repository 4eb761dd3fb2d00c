/*
 * Applies the dispenser's energy rule to droppers. Under enforcement, a drop needs the faced chunk
 * loaded and then runs through inventoryAction at the configured dispenserAction cost.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DropperBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(DropperBlock.class)
abstract class ElectricDropperMixin {
    @WrapMethod(method = "dispenseFrom")
    private void forest$dropperEnergy(ServerLevel level, BlockState state, BlockPos pos,
            Operation<Void> operation) {
        if (!ElectricService.enforced(level)) {
            operation.call(level, state, pos);
            return;
        }
        // An unloaded target chunk silently cancels the drop without charging energy.
        if (!level.hasChunkAt(pos.relative(state.getValue(DropperBlock.FACING)))) return;
        ElectricService.inventoryAction(level, pos, ElectricService.config().dispenserAction(), () -> {
            operation.call(level, state, pos);
        });
    }
}
