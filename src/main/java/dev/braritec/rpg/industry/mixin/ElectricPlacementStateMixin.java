/*
 * Lets ElectricGates rewrite the state that doors, trapdoors and fence gates are placed with, but
 * only on server levels where the electric rules are enforced.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricGates;
import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({DoorBlock.class, TrapDoorBlock.class, FenceGateBlock.class})
abstract class ElectricPlacementStateMixin {
    // Injecting at RETURN lets vanilla compute its state first, and cancellable is needed to
    // replace that return value.
    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void forest$unpoweredPlacement(BlockPlaceContext context, CallbackInfoReturnable<BlockState> ci) {
        if (!(context.getLevel() instanceof ServerLevel level) || !ElectricService.enforced(level)) {
            return;
        }
        // The vanilla result is passed on exactly as it was returned.
        ci.setReturnValue(ElectricGates.placement(level, ci.getReturnValue()));
    }
}
