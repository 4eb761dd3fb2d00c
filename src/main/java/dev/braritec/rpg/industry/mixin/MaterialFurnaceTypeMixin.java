/*
 * Widens BlockEntityType validity so that a type also accepts block states which MaterialStations
 * reports as compatible with it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.MaterialStations;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntityType.class)
abstract class MaterialFurnaceTypeMixin {
    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void forest$materialStation(BlockState state, CallbackInfoReturnable<Boolean> ci) {
        // This only ever forces true; an incompatible pairing falls through to the vanilla check.
        if (MaterialStations.typeCompatible(this, state)) ci.setReturnValue(true);
    }
}
