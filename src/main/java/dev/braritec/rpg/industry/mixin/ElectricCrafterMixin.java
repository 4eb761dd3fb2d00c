/*
 * Makes crafter activations pay energy when the electric system is enforced for the level. They
 * are charged at the same configured dispenserAction rate used for dispensers and droppers.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CrafterBlock.class)
abstract class ElectricCrafterMixin {
    @WrapMethod(method = "dispenseFrom")
    private void forest$crafterEnergy(BlockState state, ServerLevel level, BlockPos pos,
            Operation<Void> operation) {
        // With enforcement off, the vanilla dispense runs unconditionally.
        if (!ElectricService.enforced(level)) {
            operation.call(state, level, pos);
            return;
        }
        // The vanilla dispense is handed to inventoryAction as a callback, so it runs only if
        // ElectricService decides to run it.
        ElectricService.inventoryAction(level, pos, ElectricService.config().dispenserAction(), () -> {
            operation.call(state, level, pos);
        });
    }
}
