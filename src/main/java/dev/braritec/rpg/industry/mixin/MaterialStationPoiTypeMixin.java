/*
 * Keeps points of interest valid on station blocks by testing the station's base state against the
 * type's matching states instead of the station state itself.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.MaterialStations;

import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PoiType.class)
abstract class MaterialStationPoiTypeMixin {
    @Inject(method = "is", at = @At("HEAD"), cancellable = true)
    private void forest$familyStillValid(BlockState state, CallbackInfoReturnable<Boolean> ci) {
        BlockState base = MaterialStations.poiBase(state);
        // States without a base fall through to the vanilla test.
        if (base != null) {
            ci.setReturnValue(((PoiType)(Object)this).matchingStates().contains(base));
        }
    }
}
