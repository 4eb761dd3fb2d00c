/*
 * Flowing fluids may spread into a block only when FluidProtectionService.allowsFlow (the city
 * crossing, then the beacon claims and territory rules) accepts the move from the block the fluid
 * comes from into the target.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.territory.FluidProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FlowingFluid.class)
abstract class CityFluidMixin {
    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true)
    private void forest$boundary(LevelAccessor accessor, BlockPos to, BlockState state, Direction dir, FluidState fluid, CallbackInfo ci) {
        // The source is the target stepped back against the flow, so spreading east into (10,64,5)
        // checks the move from (9,64,5). Level accessors that are not a ServerLevel are never
        // blocked.
        if (!FluidProtectionService.allowsFlow(accessor, to.relative(dir.getOpposite()), to))
            ci.cancel();
    }
}
