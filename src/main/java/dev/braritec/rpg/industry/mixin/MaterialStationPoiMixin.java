/*
 * Makes station block states resolve to the point of interest of their base state, so
 * point-of-interest lookups treat a station like the block it is based on.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.MaterialStations;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PoiTypes.class)
abstract class MaterialStationPoiMixin {
    @Inject(method = "forState", at = @At("HEAD"), cancellable = true)
    private static void forest$familySite(BlockState state, CallbackInfoReturnable<Optional<Holder<PoiType>>> ci) {
        BlockState base = MaterialStations.poiBase(state);
        // The lookup is repeated with the base state, so the result is whatever vanilla assigns to
        // it, which may be empty.
        if (base != null) ci.setReturnValue(PoiTypes.forState(base));
    }

    @Inject(method = "hasPoi", at = @At("HEAD"), cancellable = true)
    private static void forest$familySection(BlockState state, CallbackInfoReturnable<Boolean> ci) {
        // Any state that has a base is reported as having a point of interest, without checking
        // whether its base has one.
        if (MaterialStations.poiBase(state) != null) ci.setReturnValue(true);
    }
}
